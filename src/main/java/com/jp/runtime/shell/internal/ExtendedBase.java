/*
 * Adds nothing to BaseElement; it is an abstract subtype for other classes to extend.
 */
package com.jp.runtime.shell.internal;

public abstract class ExtendedBase extends BaseElement {
}
