/*
 * Lists the three outcomes None, AdvanceNext and Finish, in declaration order, with a shared
 * entries list.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.EnumValueList;
import com.jp.bootstrap.internal.EnumValueLists;

public enum OutroAction {
   None,
   AdvanceNext,
   Finish;

   private static final EnumValueList $ENTRIES = EnumValueLists.of(values());

   public static EnumValueList getEntries() {
      return $ENTRIES;
   }
}
