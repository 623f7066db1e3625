/*
 * Adds no members to Executor; it only gives executors a type of this package's own.
 */
package com.jp.runtime.shell.internal;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
}
