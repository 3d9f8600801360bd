/*
 * Wraps the one-view layout for a banner icon, whose root is itself the icon ImageView. inflate
 * builds the tree from R.layout.item_banner_icon_ad and passes the root to bind. bind skips ID
 * lookups and puts the root into both fields.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dalrotix.lib.R;

/**
 * Binds R.layout.item_banner_icon_ad, one app icon of the marquee banner; the root is the icon.
 */
public final class ItemBannerIconAdBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView ivAppIcon;

  private ItemBannerIconAdBinding(@NonNull ImageView rootView, @NonNull ImageView ivAppIcon) {
    this.rootView = rootView;
    this.ivAppIcon = ivAppIcon;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBannerIconAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerIconAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_banner_icon_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerIconAdBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same ImageView fills both rootView and ivAppIcon, so an image set through either one
    // appears on the single view. A root of another class throws a ClassCastException here.
    return new ItemBannerIconAdBinding((ImageView) rootView, (ImageView) rootView);
  }
}
