/*
 * Decides whether an audio format passes the channel-count check. A format always passes unless
 * channel constraints are on and the factory has not opted out. Then formats with an unknown count
 * or at most two channels pass. Above two channels, the four listed codec types pass outright
 * unless API 32 or later reports a supported spatializer; in that case they, like every other
 * type, pass only if the spatializer is available, enabled and can spatialize the format.
 */
package com.jp.runtime.shell.internal;

import android.os.Build;

public final class AudioCapabilityFilter implements ObjectPredicate {
   public final MediaDecoderFactory factory;
   public final TrackSelectionParams parameters;

   public AudioCapabilityFilter(MediaDecoderFactory target, TrackSelectionParams handler) {
      this.factory = target;
      this.parameters = handler;
   }

   @Override
   public final boolean apply(Object obj) {
      TrackFormat format = (TrackFormat) obj;
      if (this.parameters.constrainChannelCount) {
         MediaDecoderFactory mediaDecoderFactory = this.factory;
         Boolean bool = mediaDecoderFactory.skipChannelCheck;
         if (bool == null || !bool.booleanValue()) {
            // -1 marks an unknown count, which passes like stereo; e.g. a 6-channel AC-3 track on
            // API 30 passes in the first switch, while 6-channel AAC on API 30 skips both checks
            // and returns false.
            if (format.channelCount != -1 && format.channelCount > 2) {
               String str = format.sampleMimeType;
               if (str != null) {
                  int mimeKind = -1;
                  switch (str) {
                     case "audio/eac3-joc":
                        mimeKind = 0;
                        break;
                     case "audio/ac3":
                        mimeKind = 1;
                        break;
                     case "audio/ac4":
                        mimeKind = 2;
                        break;
                     case "audio/eac3":
                        mimeKind = 3;
                        break;
                     default:
                        break;
                  }
                  switch (mimeKind) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                        if (Build.VERSION.SDK_INT >= 32) {
                           SpatializerWrapper spatializer = mediaDecoderFactory.spatializer;
                           if (spatializer != null && spatializer.supported) {
                              break;
                           }
                        }
                        return true;
                     default:
                        break;
                  }
               }
               if (Build.VERSION.SDK_INT >= 32) {
                  SpatializerWrapper spatializer2 = mediaDecoderFactory.spatializer;
                  if (spatializer2 != null && spatializer2.supported && spatializer2.isAvailable() && mediaDecoderFactory.spatializer.isEnabled() && mediaDecoderFactory.spatializer.canSpatialize(mediaDecoderFactory.audioAttributes, format)) {
                     return true;
                  }
               }
               return false;
            }
         }
      }
      return true;
   }
}
