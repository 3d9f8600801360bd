/*
 * Wraps the image-list item layout, whose root view is the screenshot ImageView itself. inflate
 * builds the tree from R.layout.item_recyclerview_image and hands the root to bind. bind does no
 * ID lookups and uses the root for both fields.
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
 * Binds R.layout.item_recyclerview_image, whose root is the screenshot itself.
 */
public final class ItemRecyclerviewImageBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView ivScreenshot;

  private ItemRecyclerviewImageBinding(@NonNull ImageView rootView,
      @NonNull ImageView ivScreenshot) {
    this.rootView = rootView;
    this.ivScreenshot = ivScreenshot;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerviewImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecyclerviewImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recyclerview_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecyclerviewImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields hold the same ImageView, so ivScreenshot and getRoot() are one view. A root that
    // is not an ImageView throws a ClassCastException at this cast.
    return new ItemRecyclerviewImageBinding((ImageView) rootView, (ImageView) rootView);
  }
}
