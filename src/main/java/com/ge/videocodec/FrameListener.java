package com.ge.videocodec;

/**
 * Callbacks for the frame loading process.
 */
@SuppressWarnings("all")
public interface FrameListener {

    /**
     * Called once the Media is prepared and all the details are obtained
     * for the Video.
     *
     * @param details: Details about the video.
     */
    void onMediaPrepared(MediaDetails details);

    /**
     * Called for each frame that is returned to the surface.
     *
     * @param frame: the Frame details.
     */
    void onFrameReceived(VideoFrame frame);

    /**
     * @param error: Error details during the frame loading process
     */
    void onError(ErrorMessage error);


    /**
     * Called with the frame that results from a seek, separate from onFrameReceived.
     */
    void onSeek(VideoFrame frame);

}
