/*
 * Binds a track to a session host, calling host.attach as soon as it is constructed; only target
 * can change afterwards.
 */
package com.jp.runtime.shell.internal;

public final class SourceAttachment {

    public final SessionHost host;

    public TrackInfo target;

    public SourceAttachment(SessionHost sessionHost, TrackInfo trackInfo) {
        this.host = sessionHost;
        this.target = trackInfo;
        sessionHost.attach(trackInfo);
    }
}
