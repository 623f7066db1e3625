/*
 * Function that ignores its argument and always returns null.
 */
package com.jp.runtime.shell

val PlayerCastItemsNoKey: (Any?) -> Nothing? = { null }
