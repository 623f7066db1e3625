/*
 * Single-method contract that builds a period handle from a period id and a start position.
 */
package com.jp.runtime.shell.internal;

public interface MediaPeriodFactory {
   PeriodHandle createPeriod(PeriodId id, long positionUs);
}
