package com.garvozo.alarming.notification.sip.content;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.peers.media.SoundManager;

/**
 * A top-level {@link ScriptDirector} dedicated to delivering each phrase in a script to the open sound media streams
 * of the peers framework. Each block handed out through {@link #readData()} is paced to its playback time. We are
 * responsible for wrangling the conversion of input audio streams to the required format, which by default is 8kHz,
 * 16bit, mono. This sender script director therefore implements {@link net.sourceforge.peers.media.SoundManager} as well.
 */
public class PeersScriptDirector
    extends AbstractByteStreamingScriptDirector
    implements SoundManager{

    /**
     * Single-slot handoff: a non-null data means one block is waiting for readData, so playBytes
     * and readData alternate through this monitor.
     */
    Object monitor = new Object();
    byte[] data;
    boolean stopped = false;


    public PeersScriptDirector(){
        super();
        // Signed, little-endian PCM at 8000 Hz, 16 bits, mono, so one second of audio is 16000
        // bytes.
        setRequiredFormat(new AudioFormat(8000, 16, 1, true, false));
    }

    public PeersScriptDirector(Script script, AudioFormat requiredFormat) {
        super(script, requiredFormat);
    }

    //sound manager implementation
    @Override
    public byte[] readData() {
        try {
            byte[] ret;
            synchronized (monitor) {
                while (data == null && ! stopped) {
                    monitor.wait();
                }
                ret = data;
                // Clearing the slot and notifying lets a producer waiting in playBytes hand over
                // the next block.
                data = null;
                monitor.notifyAll();
            }
            // Null when the lines were closed with no block pending.
            return ret;
        }
        catch (InterruptedException e) { // interruption
            return null;
        }
    }

    @Override
    protected boolean blockingPlayback() {
        return false;
    }

    @Override
    protected void playBytes(byte[] inData,int len) throws Exception {
        synchronized (monitor) {
            // Once stopped, this no longer waits and replaces any unread block.
            while (data != null && ! stopped) {  //producer has to wait until data has been picked up
                monitor.wait();
            }
            data = new byte[len];
            System.arraycopy(inData, 0, data, 0, len);  //copy because the caller reuses its buffer
            monitor.notifyAll();
        }
    }

    @Override
    public int writeData(byte[] buffer, int offset, int length) {
        // The bytes are discarded.
        return length; // Simulate successful writing. We are a virtual sound card of sorts
    }

    @Override
    public void openAndStartLines() {
        // no lines to open; just reset the stopped flag
        stopped = false;
    }

    @Override
    public void closeLines() {
        synchronized (monitor){
            // Set under the monitor so a waiting readData wakes and sees it.
            stopped = true;
            monitor.notify();
        }
    }
}
