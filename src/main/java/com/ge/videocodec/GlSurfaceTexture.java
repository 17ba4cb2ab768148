/*
 * Creates one external OES texture and wraps it in a SurfaceTexture whose buffers are fixed to the
 * video size. It then exposes a Surface on that SurfaceTexture, so a codec can render frames that
 * GL samples from the texture.
 */
package com.ge.videocodec;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * The decoder's output in BUFFER_TEXTURE mode: an external GL texture, a SurfaceTexture on it sized
 * to the video, and the Surface the codec renders into.
 */
public class GlSurfaceTexture {
    private final int[] mTexture = new int[1];
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    /**
     * glGenTextures and the bind act on the calling thread's current GL context, so the
     * constructor needs one.
     */
    public GlSurfaceTexture(int width, int height) {
        GLES20.glGenTextures(1, mTexture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture[0]);
        mSurfaceTexture = new SurfaceTexture(mTexture[0]);
        mSurfaceTexture.setDefaultBufferSize(width, height);
        mSurface = new Surface(mSurfaceTexture);
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Releases in reverse order of creation: first the Surface, then the SurfaceTexture built on
     * the texture, then the texture name itself.
     */
    public void release() {
        mSurface.release();
        mSurfaceTexture.release();
        GLES20.glDeleteTextures(1, mTexture, 0);
    }
}
