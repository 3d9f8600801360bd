/*
 * Binds the portrait banner screen's views so callers reach them as fields. inflate produces the
 * FrameLayout root unattached, optionally adds it to a parent, and passes it to bind. bind fetches
 * the views by id one by one and throws at the first gap; otherwise it builds the binding through
 * the private constructor. getRoot returns the root the lookups started from.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;
import com.dalrotix.lib.ui.views.TimerCloseButton;

/**
 * Binds R.layout.activity_portrait_for_game_banner: one banner image of the game on a portrait screen.
 */
public final class ActivityPortraitForGameBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnInstall;

  @NonNull
  public final ImageView ivAppIcon;

  /**
   * ivBanner and ivAppIcon are both ImageViews, told apart only by their ids, so swapping the ids
   * in the layout would swap them without any error.
   */
  @NonNull
  public final ImageView ivBanner;

  @NonNull
  public final TimerCloseButton timerButton;

  @NonNull
  public final TextView tvAppDescription;

  @NonNull
  public final TextView tvAppTitle;

  private ActivityPortraitForGameBannerBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnInstall, @NonNull ImageView ivAppIcon, @NonNull ImageView ivBanner,
      @NonNull TimerCloseButton timerButton, @NonNull TextView tvAppDescription,
      @NonNull TextView tvAppTitle) {
    this.rootView = rootView;
    this.btnInstall = btnInstall;
    this.ivAppIcon = ivAppIcon;
    this.ivBanner = ivBanner;
    this.timerButton = timerButton;
    this.tvAppDescription = tvAppDescription;
    this.tvAppTitle = tvAppTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPortraitForGameBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent, so neither container layout params nor attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPortraitForGameBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false and attaching is left to addView, so that the layout's root,
    // not the parent, reaches bind.
    View root = inflater.inflate(R.layout.activity_portrait_for_game_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPortraitForGameBannerBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor call; id then still holds the view id that
    // findChildViewById could not find.
    missingId: {
      id = R.id.btnInstall;
      Button btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.ivAppIcon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.ivBanner;
      ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivBanner == null) {
        break missingId;
      }

      id = R.id.timerButton;
      TimerCloseButton timerButton = ViewBindings.findChildViewById(rootView, id);
      if (timerButton == null) {
        break missingId;
      }

      id = R.id.tvAppDescription;
      TextView tvAppDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvAppDescription == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a FrameLayout; otherwise it throws
      // ClassCastException.
      return new ActivityPortraitForGameBannerBinding((FrameLayout) rootView, btnInstall, ivAppIcon,
          ivBanner, timerButton, tvAppDescription, tvAppTitle);
    }
    // getResourceName turns the int id into a readable package:id/name string for the exception,
    // for example ending in id/ivBanner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
