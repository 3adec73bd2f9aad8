package com.garvozo.alarming.notification.sip.content;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.peers.media.SoundManager;

public class PeersScriptDirector extends AbstractByteStreamingScriptDirector implements SoundManager {
    final Object monitor = new Object();
    byte[] data;
    boolean stopped = false;

    public PeersScriptDirector() {
        super();

        setRequiredFormat(new AudioFormat(8000f, 16, 1, true, false));
    }

    public PeersScriptDirector(Script script, AudioFormat requiredFormat) {
        super(script, requiredFormat);
    }

    @Override
    public byte[] readData() {
        try {
            synchronized (monitor) {
                while (data == null && !stopped) {
                    monitor.wait();
                }

                byte[] ret = data;
                data = null;
                monitor.notifyAll();
                return ret;
            }
        } catch (InterruptedException e) {
            return new byte[0];
        }
    }

    @Override
    protected boolean blockingPlayback() {
        return false;
    }

    @Override
    protected void playBytes(byte[] inData, int len) throws Exception {
        synchronized (monitor) {
            while (data != null && !stopped) {
                monitor.wait();
            }

            data = new byte[len];
            System.arraycopy(inData, 0, data, 0, len);
            monitor.notifyAll();
        }
    }

    @Override
    public int writeData(byte[] buffer, int offset, int length) {
        // incoming audio is discarded
        return length;
    }

    @Override
    public void openAndStartLines() {
        stopped = false;
    }

    @Override
    public void closeLines() {
        synchronized (monitor) {
            stopped = true;
            monitor.notify();
        }
    }
}
