/*
 * Value type that holds one packed color, set to a default by the no-argument constructor;
 * equality and hashing use only that color.
 */
package com.jp.runtime.shell.internal;

public final class RippleConfiguration {
  public final long color;

  public RippleConfiguration() {
    this.color = ColorHelper.DEFAULT_COLOR;
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof RippleConfiguration)) {
      return false;
    }
    RippleConfiguration rippleConfiguration = (RippleConfiguration) object;
    return PackedValues.areEqual(this.color, rippleConfiguration.color);
  }

  @Override
  public final int hashCode() {
    // The color's hash is multiplied by 31.
    return HashCombiner.hash(this.color) * 31;
  }

  @Override
  public final String toString() {
    // rippleAlpha is always printed as null, since the class has no such field.
    return "RippleConfiguration(color=" + ColorHelper.colorToString(this.color) + ", rippleAlpha=null)";
  }
}
