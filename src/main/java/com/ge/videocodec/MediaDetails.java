package com.ge.videocodec;

import java.util.List;

/**
 * Wrapper class that wraps all details of the prepared Media.
 * Such details would be rotation, video resolution and duration.
 */
@SuppressWarnings("all")
public class MediaDetails {
    /**
     * Plain public data holder filled in by whoever prepares the media.
     */
    public int videoWidth;
    public int videoHeight;
    public int rotation;
    public long duration;
    public List<Long> timeStamps;
    public int frameDelay;
}
