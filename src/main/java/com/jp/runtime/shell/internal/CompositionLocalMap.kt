package com.jp.runtime.shell.internal

/** The composition locals at the current place, as the splash status code passes them to a node. */
class CompositionLocalMap(@JvmField val map: androidx.compose.runtime.CompositionLocalMap)

/** The same, under the name the overlay code uses. */
class LocalValues(@JvmField val map: androidx.compose.runtime.CompositionLocalMap)
