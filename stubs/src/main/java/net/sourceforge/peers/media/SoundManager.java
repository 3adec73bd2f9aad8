// Stand-in for the peers SIP library (net.sourceforge.peers fork): audio source and sink of a call.
package net.sourceforge.peers.media;

public interface SoundManager {

    void openAndStartLines();

    void closeLines();

    /**
     * Next block of signed 16-bit little-endian PCM, 8000 Hz, mono; blocks until one is available.
     * Returns null once the lines are closed.
     */
    byte[] readData();

    int writeData(byte[] buffer, int offset, int length);
}
