/*
 * Lists the three outcomes None, AdvanceNext and Finish, in declaration order, with a shared
 * entries list.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OutroAction {
   None,
   AdvanceNext,
   Finish;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
