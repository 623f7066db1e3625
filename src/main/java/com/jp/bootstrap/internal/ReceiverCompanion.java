package com.jp.bootstrap.internal;

/** Companion of RuntimeUpdateReceiver; its constants are on the receiver. */
public final class ReceiverCompanion {
}
