/*
 * Wraps the banner-icon layout, whose root is the RecyclerView that lists the app icons. inflate
 * builds the tree from R.layout.layout_banner_icon_ad and hands the root to bind. bind casts the
 * root and stores it in both fields, with no ID lookups.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.dalrotix.lib.R;

/**
 * Binds R.layout.layout_banner_icon_ad, whose root is the RecyclerView of app icons.
 */
public final class LayoutBannerIconAdBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView rvBannerIconAd;

  private LayoutBannerIconAdBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView rvBannerIconAd) {
    this.rootView = rootView;
    this.rvBannerIconAd = rvBannerIconAd;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBannerIconAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBannerIconAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_banner_icon_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBannerIconAdBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // rvBannerIconAd and getRoot() are the same RecyclerView, so an adapter or layout manager set
    // on one is set on the other. A root that is not a RecyclerView throws a ClassCastException
    // here.
    return new LayoutBannerIconAdBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}
