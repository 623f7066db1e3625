/*
 * Declares a source giving a media Format, raw bytes, and metadata written into a builder.
 */
package com.jp.runtime.shell.internal;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;

public interface FrameSource {

    Format getMetadata();

    void setOutput(MediaMetadata.Builder output);

    byte[] getBytes();
}
