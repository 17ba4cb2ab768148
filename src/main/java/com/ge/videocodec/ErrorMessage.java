/*
 * Holds one failure report, a reason code from the constants below plus free text, as passed to
 * FrameListener.onError.
 */
package com.ge.videocodec;

/**
 * Descriptor for holding an error message
 */
@SuppressWarnings("all")
public class ErrorMessage {

    public static final int ERROR_SET_MEDIA = 1;
    public static final int ERROR_MEDIA_DETAILS = 2;
    public static final int ERROR_SEEK_FRAME = 3;
    public static final int ERROR_PLAY_FRAME = 4;

    public int reason;
    public String message;
}
