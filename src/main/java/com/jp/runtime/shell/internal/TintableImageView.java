/*
 * An ImageView that keeps support tint settings for its background and for its image drawable in
 * two helper objects. The constructor checks the context, installs view tinting, and then loads
 * each helper from the layout attributes. The tint setters store a list or mode and reapply the
 * tint. The bitmap, drawable, resource and URI overrides also reapply it after the image changes.
 * mHasLevel records an explicit setImageLevel call, after which setImageDrawable no longer carries
 * a new drawable's own level across.
 */
package com.jp.runtime.shell.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  public final BackgroundTintHelper mBackgroundTintHelper;
  public boolean mHasLevel = false;
  public final ImageTintHelper mImageTintHelper;

  public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(checkContext(context), attrs, defStyleAttr);
    ViewTintInstaller.install(this, getContext());

    mBackgroundTintHelper = new BackgroundTintHelper(this);
    mBackgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);

    mImageTintHelper = new ImageTintHelper(this);
    mImageTintHelper.loadFromAttributes(attrs, defStyleAttr);
  }

  // Runs the context check before the superclass constructor receives the context.
  private static Context checkContext(Context context) {
    ContextChecks.check(context);
    return context;
  }

  @Override
  public final void drawableStateChanged() {
    super.drawableStateChanged();
    // These null checks matter because the superclass constructor can invoke overridden methods
    // before this constructor assigns the final helper fields, and those fields are still null at
    // that point.
    if (mBackgroundTintHelper != null) {
      mBackgroundTintHelper.applyBackgroundTint();
    }

    if (mImageTintHelper != null) {
      mImageTintHelper.applyTint();
    }
  }

  /**
   * Applies a tint to the background drawable.
   *
   * @param tint Tint to apply
   */
  public void setSupportBackgroundTintList(ColorStateList tint) {
    if (mBackgroundTintHelper == null) {
      return;
    }
    mBackgroundTintHelper.setTintList(tint);
  }

  /**
   * Return the tint applied to the background drawable, if specified.
   *
   * @return the tint applied to the background drawable, if specified.
   * @see #setSupportBackgroundTintList
   */
  public ColorStateList getSupportBackgroundTintList() {
    if (mBackgroundTintHelper != null) {
      return mBackgroundTintHelper.getTintList();
    }
    return null;
  }

  /**
   * Specifies the blending mode used to apply the tint specified by {@link
   * #setSupportBackgroundTintList(ColorStateList)} to the background drawable.
   *
   * @param tintMode the blending mode used to apply the tint
   * @see #getSupportBackgroundTintMode()
   */
  public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
    if (mBackgroundTintHelper == null) return;
    mBackgroundTintHelper.setTintMode(tintMode);
  }

  public PorterDuff.Mode getSupportBackgroundTintMode() {
    if (mBackgroundTintHelper != null) {
      return mBackgroundTintHelper.getTintMode();
    }
    return null;
  }

  public void setSupportImageTintList(ColorStateList tint) {
    if (mImageTintHelper == null) {
      return;
    }
    // The TintInfo is created lazily by the first image tint setter. Until then the image tint
    // getters return null.
    TintInfo tintInfo = (TintInfo) mImageTintHelper.tintInfo;
    if (tintInfo == null) {
      tintInfo = new TintInfo();
      mImageTintHelper.tintInfo = tintInfo;
    }
    tintInfo.tintList = tint;
    tintInfo.hasTintList = true;
    mImageTintHelper.applyTint();
  }

  public ColorStateList getSupportImageTintList() {
    if (mImageTintHelper != null) {
      TintInfo tintInfo = (TintInfo) mImageTintHelper.tintInfo;
      if (tintInfo != null) {
        return tintInfo.tintList;
      }
    }
    return null;
  }

  public void setSupportImageTintMode(PorterDuff.Mode tintMode) {
    if (mImageTintHelper == null) {
      return;
    }
    TintInfo tintInfo = (TintInfo) mImageTintHelper.tintInfo;
    if (tintInfo == null) {
      tintInfo = new TintInfo();
      mImageTintHelper.tintInfo = tintInfo;
    }
    tintInfo.tintMode = tintMode;
    tintInfo.hasTintMode = true;
    mImageTintHelper.applyTint();
  }

  public PorterDuff.Mode getSupportImageTintMode() {
    if (mImageTintHelper != null) {
      TintInfo tintInfo = (TintInfo) mImageTintHelper.tintInfo;
      if (tintInfo != null) {
        return tintInfo.tintMode;
      }
    }
    return null;
  }

  @Override
  public final boolean hasOverlappingRendering() {
    // A RippleDrawable background makes the view report no overlapping rendering, and any other
    // background leaves the decision to the superclass.
    final Drawable background = ((ImageView) mImageTintHelper.view).getBackground();
    return !(background instanceof RippleDrawable) && super.hasOverlappingRendering();
  }

  @Override
  public void setBackgroundDrawable(Drawable background) {
    super.setBackgroundDrawable(background);
    if (mBackgroundTintHelper != null) {
      mBackgroundTintHelper.onSetBackgroundDrawable();
    }
  }

  @Override
  public void setBackgroundResource(int resId) {
    super.setBackgroundResource(resId);
    if (mBackgroundTintHelper != null) {
      mBackgroundTintHelper.onSetBackgroundResource(resId);
    }
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    if (mImageTintHelper != null) {
      mImageTintHelper.applyTint();
    }
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // Unless a level was set explicitly, the incoming drawable's own level is saved before the
    // superclass installs the drawable and is then reapplied to the drawable the view holds.
    // ImageView applies its own stored level to a new drawable, so without this step a drawable
    // arriving at level 3 could lose that level.
    if (mImageTintHelper != null && drawable != null && !mHasLevel) {
      mImageTintHelper.level = drawable.getLevel();
    }

    super.setImageDrawable(drawable);
    if (mImageTintHelper != null) {
      mImageTintHelper.applyTint();

      if (!mHasLevel && ((ImageView) mImageTintHelper.view).getDrawable() != null) {
        ((ImageView) mImageTintHelper.view).getDrawable().setLevel(mImageTintHelper.level);
      }
    }
  }

  @Override
  public void setImageLevel(int level) {
    super.setImageLevel(level);
    // From this point on, setImageDrawable stops restoring each new drawable's own level.
    mHasLevel = true;
  }

  @Override
  public void setImageResource(int resId) {
    // This override does not call the superclass. The drawable is loaded through ArrayUtils2,
    // passed to DrawableTintHelper.mutate when it is non-null, and set on the helper's view
    // through setImageDrawable, which runs the level handling above. resId 0 clears the image.
    // Nothing happens while the helper is still null.
    if (mImageTintHelper != null) {
      final ImageView imageView = (ImageView) mImageTintHelper.view;
      if (resId != 0) {
        final Drawable d = ArrayUtils2.getDrawable(imageView.getContext(), resId);
        if (d != null) {
          DrawableTintHelper.mutate(d);
        }
        imageView.setImageDrawable(d);
      } else {
        imageView.setImageDrawable(null);
      }

      mImageTintHelper.applyTint();
    }
  }

  @Override
  public void setImageURI(Uri uri) {
    super.setImageURI(uri);
    if (mImageTintHelper != null) {
      mImageTintHelper.applyTint();
    }
  }
}
