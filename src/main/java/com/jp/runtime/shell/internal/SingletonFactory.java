/*
 * Stateless factory with no members of its own, shared through INSTANCE.
 */
package com.jp.runtime.shell.internal;

public final class SingletonFactory implements InstanceFactory {
  public static final SingletonFactory INSTANCE = new SingletonFactory();
}
