/*
 * Wraps the pager page layout, whose root is the page's ImageView. inflate builds the tree from
 * R.layout.item_viewpager_image and passes the root to bind. bind skips ID lookups and stores the
 * root in both fields.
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
 * Binds R.layout.item_viewpager_image, one full-size page of a ViewPager2; the root is the image.
 */
public final class ItemViewpagerImageBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView ivImage;

  private ItemViewpagerImageBinding(@NonNull ImageView rootView, @NonNull ImageView ivImage) {
    this.rootView = rootView;
    this.ivImage = ivImage;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemViewpagerImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemViewpagerImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_viewpager_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemViewpagerImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // rootView and ivImage are the same object, so an image set on ivImage is what the page root
    // shows. A root of another class fails this cast with a ClassCastException.
    return new ItemViewpagerImageBinding((ImageView) rootView, (ImageView) rootView);
  }
}
