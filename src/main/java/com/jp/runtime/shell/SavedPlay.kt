package com.jp.runtime.shell

/**
 * 保存进度的结果。
 *
 * - [kind]：这次保存落成了哪一种。
 * - [soapAccepted]：soap 事件这次是否被接受。
 * */
private data class SavedPlay(
  val kind: SavedKind,
  val soapAccepted: Boolean,
)
