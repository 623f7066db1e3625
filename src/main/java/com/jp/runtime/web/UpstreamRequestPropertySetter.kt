package com.jp.runtime.web

import java.net.HttpURLConnection

internal class UpstreamRequestPropertySetter(
    private val receiver: HttpURLConnection,
) : (String, String) -> Unit {
    /**
     * setRequestProperty replaces any earlier value for the same key.
     */
    override fun invoke(key: String, value: String) {
        receiver.setRequestProperty(key, value)
    }
}
