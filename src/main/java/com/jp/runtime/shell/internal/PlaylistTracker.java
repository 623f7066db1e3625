/*
 * Keeps one playlist bundle per pathway URI of a variant and handles exclusion. Excluding a URI
 * stamps its bundle with an expiry time, then moves the variant to another pathway whose exclusion
 * has run out, handing over the active flag and moving the coordinator's primary if needed. If no
 * pathway is free and the excluded URI is the primary, or there is no primary, the tracker scans
 * the coordinator's variants for the first one that is not excluded and loads it as the new
 * primary. Every lookup needs the URI to be a key in the map already.
 */
package com.jp.runtime.shell.internal;

import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class PlaylistTracker {
   public final VariantPathways variant;
   public final HashMap bundles;
   public final PlaylistCoordinator coordinator;

   public PlaylistTracker(PlaylistCoordinator coordinator, VariantPathways variant) {
      this.coordinator = coordinator;
      this.variant = variant;
      HashMap map = new HashMap();
      // The map is keyed by URI, not pathway id; a listed pathway with a null URI fails here.
      Iterator pathwayIds = FrozenSet.copyOf(variant.urisByPathway.keySet()).unmodifiableIterator();
      while (pathwayIds.hasNext()) {
         String pathwayId = (String) pathwayIds.next();
         Uri uri = (Uri) variant.urisByPathway.get(pathwayId);
         Objects.requireNonNull(uri);
         map.put(uri, new PlaylistBundle(this.coordinator, uri, pathwayId));
      }
      this.bundles = map;
   }

   public final boolean excludePlaylist(Uri uri, long exclusionDurationMs) {
      HashMap map = this.bundles;
      PlaylistBundle bundle = (PlaylistBundle) InternalUtils.requireEntry(map, uri, uri);
      Objects.requireNonNull(bundle);
      // Elapsed-realtime based, so wall-clock changes do not shift the window; e.g. now 10000 and
      // a duration of 60000 exclude until 70000.
      bundle.excludeUntilMs = SystemClock.elapsedRealtime() + exclusionDurationMs;
      long nowMs = SystemClock.elapsedRealtime();
      PlaylistCoordinator coordinator = this.coordinator;
      Iterator it = map.values().iterator();
      while (true) {
         if (!it.hasNext()) {
            Uri primaryUri = coordinator.primaryUri;
            // With no free pathway, the fallback runs only when there is no primary or the
            // excluded URI is the primary; otherwise the current primary stays and true is
            // returned.
            if (primaryUri == null || uri.equals(primaryUri)) {
               MediaMetadataDefaults variants = coordinator.variants;
               long nowMs2 = SystemClock.elapsedRealtime();
               int switched = 0;
               int index = 0;
               while (true) {
                  if (index >= variants.size()) {
                     break;
                  }
                  Uri candidateUri = ((VariantPathways) variants.get(index)).currentUri();
                  PlaylistTracker tracker = (PlaylistTracker) coordinator.trackers.get(candidateUri);
                  Objects.requireNonNull(tracker);
                  // Variants are tried in list order through each one's current URI; the first
                  // that is not excluded now becomes primary and is loaded through the
                  // coordinator's resolved URI.
                  if (!tracker.isExcluded(candidateUri, nowMs2)) {
                     coordinator.primaryUri = candidateUri;
                     Uri loadUri = coordinator.resolveLoadUri(candidateUri);
                     PlaylistBundle candidateBundle = (PlaylistBundle) InternalUtils.requireEntry(tracker.bundles, candidateUri, candidateUri);
                     Objects.requireNonNull(candidateBundle);
                     candidateBundle.load(loadUri);
                     switched = 1;
                     break;
                  }
                  index++;
               }
               // false means every variant's current URI is still excluded.
               return switched != 0;
            }
            return true;
         }
         PlaylistBundle other = (PlaylistBundle) it.next();
         // Takes the first bundle on a different pathway whose exclusion has already ended.
         if (!other.pathwayId.equals(this.variant.currentPathwayId) && nowMs > other.excludeUntilMs) {
            Uri previousUri = this.variant.currentUri();
            VariantPathways variant = this.variant;
            String pathwayId = other.pathwayId;
            Checks.checkArgument(variant.urisByPathway.containsKey(pathwayId));
            variant.currentPathwayId = pathwayId;
            // The coordinator's primary moves only if this variant's old URI was the primary.
            if (previousUri.equals(coordinator.primaryUri)) {
               coordinator.switchPrimary(other.uri);
            }
            PlaylistBundle previous = (PlaylistBundle) map.get(previousUri);
            Objects.requireNonNull(previous);
            // The active flag moves from the old pathway's bundle to the new one.
            other.active = previous.active;
            previous.active = false;
            return true;
         }
      }
   }

   public final PlaylistSnapshot getSnapshot(Uri uri) {
      PlaylistBundle bundle = (PlaylistBundle) InternalUtils.requireEntry(this.bundles, uri, uri);
      Objects.requireNonNull(bundle);
      return bundle.snapshot;
   }

   public final boolean isExcluded(Uri uri, long nowMs) {
      PlaylistBundle bundle = (PlaylistBundle) InternalUtils.requireEntry(this.bundles, uri, uri);
      Objects.requireNonNull(bundle);
      // Inclusive: at exactly excludeUntilMs the URI still counts as excluded, in line with the
      // strict greater-than test used when a pathway is chosen.
      return nowMs <= bundle.excludeUntilMs;
   }

   public final void reload(boolean z, Uri uri) {
      PlaylistBundle bundle = (PlaylistBundle) InternalUtils.requireEntry(this.bundles, uri, uri);
      Objects.requireNonNull(bundle);
      // true loads the bundle's refresh URI, false its plain URI.
      bundle.load(z ? bundle.refreshUri() : bundle.uri);
   }
}
