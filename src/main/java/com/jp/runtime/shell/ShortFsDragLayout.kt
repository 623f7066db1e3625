/*
 * Holds vertical offsets for the front and standby views, plus standby visibility.
 */
package com.jp.runtime.shell

data class ShortFsDragLayout(val frontOffsetY: Float, val standbyOffsetY: Float, val standbyVisible: Boolean)
