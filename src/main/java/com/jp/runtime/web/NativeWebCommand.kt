package com.jp.runtime.web

import org.json.JSONObject

/** Native execution command */
internal data class NativeWebCommand(
    val method: String,
    val params: JSONObject,
)
