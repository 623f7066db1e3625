package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

/** Composable content with a receiver scope, as the lowered splash code holds it. */
public interface DrawerCardContent extends Function3<Object, Composer, Integer, Object> {
}
