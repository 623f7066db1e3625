package com.jp.bootstrap.internal

/** A download of a prefix page with the episode index it sorts by. */
data class RankedEntry(val contentId: String, val episodeIndex: Int, val completed: Boolean)
