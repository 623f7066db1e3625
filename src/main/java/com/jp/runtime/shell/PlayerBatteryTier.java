/*
 * Lists three battery levels from NORMAL to CRITICAL, in declaration order, with a shared entries
 * list.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlayerBatteryTier {
   NORMAL,
   LOW,
   CRITICAL;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
