/*
 * One device service; CastDlnaDevice.service returns copies with absolute controlUrl and scpdUrl.
 */
package com.jp.runtime.shell

data class CastDlnaService(
    val serviceType: String,
    val serviceId: String,
    val controlUrl: String,
    val scpdUrl: String? = null
)
