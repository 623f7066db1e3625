package com.jp.runtime.web

import java.io.IOException

/** A playback-access request that went out but whose response was lost; it must not be retried. */
class PlaybackAccessResponseLost(cause: Throwable? = null) :
    IOException("playback_access_response_lost", cause)
