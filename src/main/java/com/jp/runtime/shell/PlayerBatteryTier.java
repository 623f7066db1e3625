/*
 * Lists three battery levels from NORMAL to CRITICAL, in declaration order, with a shared entries
 * list.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.EnumValueList;
import com.jp.bootstrap.internal.EnumValueLists;

public enum PlayerBatteryTier {
   NORMAL,
   LOW,
   CRITICAL;

   private static final EnumValueList $ENTRIES = EnumValueLists.of(values());

   public static EnumValueList getEntries() {
      return $ENTRIES;
   }
}
