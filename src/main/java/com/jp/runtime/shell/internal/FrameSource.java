package com.jp.runtime.shell.internal;

/**
 * Mp4Timestamp implements this interface and returns null from both getters.
 */
public interface FrameSource {

    StreamFormat getMetadata();

    void setOutput(OutputSink output);

    byte[] getBytes();
}
