/*
 * Immutable value object for a media entry, made of an id plus clipping, local, live, metadata and
 * empty-value parts. Loading the class runs a static initializer that sets ZERO and creates
 * several default factory and configuration objects. equals compares all six fields. hashCode
 * folds five of them, so any two items that compare equal still hash alike. localConfiguration is
 * the one field that both methods explicitly allow to be null.
 */
package com.jp.runtime.shell.internal;

import j$.util.Objects;

import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public static final int ZERO;
    public final String id;
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;
    public final MediaMetadata mediaMetadata;
    public final ClippingProperties clippingProperties;
    public final EmptyValue emptyValue;

    static {
        ZERO = 0;
        DefaultDataSourceFactory2 dataSourceFactory = new DefaultDataSourceFactory2();
        new TrackNoop();
        List list = Collections.EMPTY_LIST;
        DefaultMediaTimeline timeline = MediaMetadataDefaults.DEFAULT_TIMELINE;
        EmptyTrackList emptyTrackList = EmptyTrackList.INSTANCE;
        ExtractorsFactory extractorsFactory = new ExtractorsFactory();
        EmptyValue emptyValue = EmptyValue.INSTANCE;
        new ClippingProperties(dataSourceFactory);
        new LiveConfiguration(extractorsFactory);
        MediaMetadata mediaMetadata = MediaMetadata.DEFAULT;
        InternalUtils.checkInts(0, 1, 2, 3, 4);
        TimeUtils.decrementNonZero(5);
    }

    public MediaItem(String id, ClippingProperties clippingProperties, LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration, MediaMetadata mediaMetadata, EmptyValue emptyValue) {
        this.id = id;
        this.localConfiguration = localConfiguration;
        this.liveConfiguration = liveConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.clippingProperties = clippingProperties;
        this.emptyValue = emptyValue;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof MediaItem)) {
                return false;
            }
            MediaItem other = (MediaItem) obj;
            // id, localConfiguration, mediaMetadata and emptyValue are compared with null-tolerant
            // Objects.equals. clippingProperties and liveConfiguration are dereferenced directly,
            // so a null value in this object throws NullPointerException.
            return Objects.equals(this.id, other.id) && this.clippingProperties.equals(other.clippingProperties) && Objects.equals(this.localConfiguration, other.localConfiguration) && this.liveConfiguration.equals(other.liveConfiguration) && Objects.equals(this.mediaMetadata, other.mediaMetadata) && Objects.equals(this.emptyValue, other.emptyValue);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Builds the hash with a 31-multiplier fold: each step adds the next field's hash and
        // multiplies by 31. A null localConfiguration adds 0, but a null id, liveConfiguration,
        // clippingProperties or mediaMetadata throws. For example, with every field hash equal to
        // 1, the steps give 31, 992, 30783, 954304 and then 29583455.
        int hashCode = this.id.hashCode() * 31;
        LocalConfiguration localConfiguration = this.localConfiguration;
        int hashCode2 = (hashCode + (localConfiguration != null ? localConfiguration.hashCode() : 0)) * 31;
        int hashCode3 = (this.liveConfiguration.hashCode() + hashCode2) * 31;
        int hashCode4 = (this.clippingProperties.hashCode() + hashCode3) * 31;
        int hashCode5 = (this.mediaMetadata.hashCode() + hashCode4) * 31;
        // emptyValue adds nothing to the hash; it is only null-checked
        this.emptyValue.getClass();
        return hashCode5;
    }
}
