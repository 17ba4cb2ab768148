/*
 * Holds one decoded frame in package-private fields that the codec fills and the listener reads.
 */
package com.ge.videocodec;

public class VideoFrame {
    /**
     * Frame info
     */
    byte [] data;
    int index;
    long time;
    boolean endOfStream;
    int colorFormat;
    long timeTaken;

    /**
     * Constructor
     */
    public VideoFrame() {
        clear();
    }

    /**
     * Method for clear
     */
    public void clear() {
        index = -1;
        data = null;
        time = -1;
        endOfStream = false;
        colorFormat = -1;
    }

    @Override
    public String toString() {
        // Prints the data array reference, not its contents.
        return "CineFrame{" +
                "buffer=" + index +
                ", data=" + data +
                ", Time=" +time +
                ", endOfStream=" + endOfStream +
                '}';
    }
}
