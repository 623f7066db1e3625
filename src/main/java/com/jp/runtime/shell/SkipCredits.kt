/*
 * Stateless decisions for skipping credits: decideOutroAction maps a playback position to an outro
 * action, and introSeekMs returns an intro seek target or null.
 */
package com.jp.runtime.shell

/**
 * 片尾决定：按位置算出动作。函数本身**无状态**——[outroConsumed] 由调用端维护。
 *
 * - 未启用或 [outroConsumed] → [OutroAction.None]
 * - 时长 < [minDurationMs]（默认 10 分钟）、[outroWindowMs] <= 0 或位置为负 → [OutroAction.None]
 * - 距结尾还多于 [outroWindowMs] → [OutroAction.None]
 *
 * @return [AdvanceNext]（有下一集）/
 *         [Finish]（没有下一集）/
 *         [None]（啥也不做）
 * */
fun decideOutroAction(
  enabled: Boolean,
  positionMs: Long,
  durationMs: Long,
  outroWindowMs: Long,
  hasNext: Boolean,
  outroConsumed: Boolean,
  minDurationMs: Long = 600_000L, // 挂片尾钩的最短时长
): OutroAction =
  when {
    !enabled || outroConsumed -> OutroAction.None
    durationMs < minDurationMs || outroWindowMs <= 0 || positionMs < 0 -> OutroAction.None
    // Example: duration 1,200,000, position 1,150,000 and window 60,000 leave 50,000 remaining,
    // which is within the window, so an action is chosen.
    durationMs - positionMs > outroWindowMs -> OutroAction.None
    hasNext -> OutroAction.AdvanceNext
    else -> OutroAction.Finish
  }

/**
 * 按片头决定一个 seek 目标 ms：位置落在片头终点之前，且 [furthestMs] 还没到片头终点时跳到 [introEndMs]。
 *
 * @return 要 seek 到的 ms，否则 null（不 seek）。
 * */
fun introSeekMs(
  enabled: Boolean,
  positionMs: Long,
  introEndMs: Long,
  furthestMs: Long,
  durationMs: Long = Long.MAX_VALUE, // 默认不检查时长
): Long? =
  when {
    !enabled || introEndMs <= 0 -> null
    durationMs <= introEndMs -> null // 时长不超过片头终点时不跳
    // Once the furthest position reaches the intro end, seeking back into the intro does not
    // trigger another jump.
    furthestMs >= introEndMs -> null // 已经看到过片头终点就不再跳
    // Example: introEndMs 90,000, position 5,000 and furthest 5,000 give 90,000. A negative
    // position gives null.
    positionMs in 0..<introEndMs -> introEndMs
    else -> null
  }
