/*
 * Groups a color state list, a configuration and a theme into one key; only the theme's hash code
 * is kept, and a null theme is stored as 0.
 */
package com.jp.runtime.shell.internal;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ResourcesCacheKey {
  public final ColorStateList colorStateList;
  public final Configuration configuration;
  public final int themeHash;

  public ResourcesCacheKey(ColorStateList colorStateList, Configuration configuration, Resources.Theme theme) {
    this.colorStateList = colorStateList;
    this.configuration = configuration;
    this.themeHash = theme == null ? 0 : theme.hashCode();
  }
}
