/*
 * Bundles the enhancement request flag, its availability and a setter callback; canToggle is
 * derived from the two flags.
 */
package com.jp.runtime.shell

internal data class FilmEnhancementSetting(
    /** 用户是否请求开启。 */
    val requested: Boolean,
    /** 设备/会话是否支持增强。 */
    val available: Boolean,
    /** 修改请求开启的回调。 */
    val setEnabled: (Boolean) -> Unit
) {
    /** 设置行按钮可用条件：已开启功能 或 设备可开启。 */
    val canToggle: Boolean get() = requested || available
}
