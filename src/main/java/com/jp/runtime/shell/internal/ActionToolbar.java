/*
 * Abstract contract for a toolbar whose title, subtitle, custom view and menu are supplied by
 * subclasses; the two fields are plain state that this class never reads.
 */
package com.jp.runtime.shell.internal;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class ActionToolbar {
   /**
    * Free slot for caller data; nothing in this class uses it.
    */
   public Object tag;
   public boolean titleOptionalHint;

   public abstract void finish();

   public abstract View getCustomView();

   public abstract Menu getMenu();

   public abstract MenuInflater getMenuInflater();

   public abstract CharSequence getSubtitle();

   public abstract CharSequence getTitle();

   public abstract void invalidate();

   public abstract boolean isTitleOptional();

   public abstract void setCustomView(View view);

   public abstract void setSubtitleResource(int i);

   public abstract void setSubtitle(CharSequence charSequence);

   public abstract void setTitleResource(int i);

   public abstract void setTitle(CharSequence charSequence);

   public abstract void setTitleOptionalHint(boolean z);
}
