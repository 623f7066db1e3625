package com.jp.bootstrap.internal;

import kotlin.NoWhenBranchMatchedException;

/** A when without a matching branch. */
public final class UnexpectedState extends NoWhenBranchMatchedException {
}
