package com.jp.runtime.shell.internal;

import android.content.Context;
import android.opengl.GLSurfaceView;

public final class VideoSurfaceView extends GLSurfaceView implements lt2 {
    public static final int renderMode;
    public final FrameRenderer renderer = new FrameRenderer(this);

    static {
        renderMode = 0;
    }

    /**
     * Keeps the GLES 2 context across pause. Render mode 0 is RENDERMODE_WHEN_DIRTY, so frames
     * draw only on requestRender.
     */
    public VideoSurfaceView(Context context) {
        super(context, null);
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(0);
    }

    @Deprecated
    public lt2 getVideoDecoderOutputBufferRenderer() {
        return this;
    }

    public void setOutputBuffer(DecoderFrame frame) {
        FrameRenderer renderer = this.renderer;
        // A render is requested only when the slot was empty. A frame that was still pending is
        // never drawn, so it is released back to the decoder and reported instead.
        DecoderFrame replaced = renderer.pendingFrame.getAndSet(frame);
        if (replaced == null) {
            renderer.view.requestRender();
            return;
        }
        replaced.release();
        FrameReplacement.report();
    }
}
