/*
 * Holds video and audio long arrays plus the next cursor value.
 */
package com.jp.runtime.download

internal data class PlacedTracks(val video: LongArray, val audio: LongArray, val nextCursor: Long)
