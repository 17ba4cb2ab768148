package com.ge.videocodec;

/**
 * Interface to allow the client to report its pause state to the decoder.
 */
@SuppressWarnings("all")
public interface IFrameHandler {

    /**
     * @return the current pause state.
     */
    boolean getPauseState();
}
