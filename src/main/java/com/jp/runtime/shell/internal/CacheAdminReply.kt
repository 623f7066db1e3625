package com.jp.runtime.shell.internal

import com.jp.runtime.shell.StreamingMediaRuntime
import org.json.JSONObject

/** The outcome of a cache clear: the download admin's reply and the streaming cache's result. */
internal data class CacheAdminReply(val first: JSONObject, val second: StreamingMediaRuntime.CacheClearResult)
