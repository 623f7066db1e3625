/*
 * Holds battery charge as a fraction plus a charging flag; percent rounds, so 0.876 gives 88.
 */
package com.jp.runtime.shell

import kotlin.math.roundToInt

data class PlayerBatteryStatus(
    val fraction: Double,
    val charging: Boolean
) {
    val percent: Int get() = (fraction * 100.0).roundToInt()
}
