/*
 * Keeps per-episode skip state and turns each playback tick into an optional seek target.
 * seekTarget is called once per tick and passes the work to introSeekMs and decideOutroAction.
 * Between calls it keeps the furthest position seen, the last settings and whether the outro has
 * already fired.
 */
package com.jp.runtime.shell

import kotlin.math.max

/**
 * 每集跳片头/片尾的状态：看到过的最远位置、上次的设置和片尾是否已跳过。
 *
 * @param initialFurthestMs 初始的最远位置，负数按 0 处理。
 * */
internal class SkipCreditsSession(initialFurthestMs: Long) {
  private var furthestMs: Long = if (initialFurthestMs < 0) 0L else initialFurthestMs
  private var settings: SkipSettings? = null
  private var outroConsumed = false

  /**
   * 给一个 tick 算出 seek 目标位置。设置变化时片尾可以再跳一次；每套设置片尾只跳一次 (outroConsumed)。
   *
   * @return 要 seekTo 的 ms；没有动作时 null。
   * */
  fun seekTarget(
    enabled: Boolean,
    positionMs: Long,
    durationMs: Long,
    introEndMs: Long,
    outroWindowMs: Long,
  ): Long? {
    // settings 变化 → 清 outroConsumed
    val current = SkipSettings(enabled, introEndMs, outroWindowMs)
    // settings starts null, so the first call always stores its settings. Any later change to
    // enabled, intro end or outro window lets the outro fire again.
    if (current != settings) {
      settings = current
      outroConsumed = false
    }

    // furthestMs never decreases, so seeking backwards keeps the mark.
    furthestMs = max(furthestMs, positionMs)

    introSeekMs(enabled, positionMs, introEndMs, furthestMs, durationMs)?.let {
      // This pushes furthestMs to at least introEndMs, which stops the intro jump from repeating.
      furthestMs = max(furthestMs, it) // 跳过之后记为已看到片头终点
      return it
    }
    // 片尾：hasNext 固定为 false，只在 Finish 时跳
    return when (
      decideOutroAction(
        enabled = enabled,
        positionMs = positionMs,
        durationMs = durationMs,
        outroWindowMs = outroWindowMs,
        hasNext = false,
        outroConsumed = outroConsumed,
      )
    ) {
      // Example: duration 1,800,000 seeks to 1,799,600. Marking the outro as consumed stops later
      // ticks in the window from seeking again.
      OutroAction.Finish -> {
        outroConsumed = true
        // 提前 400ms，不小于 0
        max(durationMs - 400, 0L)
      }
      else -> null
    }
  }
}

/** The skip settings a session last saw; a change lets the outro fire again. */
private data class SkipSettings(val enabled: Boolean, val introEndMs: Long, val outroWindowMs: Long)
