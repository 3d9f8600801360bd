/*
 * Gives typed access to the landscape screen that lists a portrait game's screenshots. bind
 * resolves each view from the root by id and stops at the first one not found. Both inflate
 * overloads only inflate, and optionally attach, before calling it. Fields are final and set once
 * by the private constructor, so a binding never holds a null view.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;
import com.dalrotix.lib.ui.views.TimerCloseButton;

/**
 * Binds R.layout.activity_landscape_for_portrait_game2: a row of a portrait game's screenshots on a
 * landscape screen.
 */
public final class ActivityLandscapeForPortraitGame2Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnInstall;

  @NonNull
  public final ImageView ivAppIcon;

  /**
   * A RecyclerView, not the ViewPager2 of the landscape-game screens; the binding only finds it
   * and leaves its adapter and layout manager to the caller.
   */
  @NonNull
  public final RecyclerView rvScreenshots;

  @NonNull
  public final TimerCloseButton timerButton;

  @NonNull
  public final TextView tvAppDescription;

  @NonNull
  public final TextView tvAppTitle;

  private ActivityLandscapeForPortraitGame2Binding(@NonNull FrameLayout rootView,
      @NonNull Button btnInstall, @NonNull ImageView ivAppIcon, @NonNull RecyclerView rvScreenshots,
      @NonNull TimerCloseButton timerButton, @NonNull TextView tvAppDescription,
      @NonNull TextView tvAppTitle) {
    this.rootView = rootView;
    this.btnInstall = btnInstall;
    this.ivAppIcon = ivAppIcon;
    this.rvScreenshots = rvScreenshots;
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
  public static ActivityLandscapeForPortraitGame2Binding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root is inflated without container layout params and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLandscapeForPortraitGame2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view equal to the layout's own root. With true, LayoutInflater
    // would return the parent instead, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_landscape_for_portrait_game2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLandscapeForPortraitGame2Binding bind(@NonNull View rootView) {
    int id;
    // Labelled block: any failed lookup jumps past the return to the throw below, with id still
    // holding the view that was not found.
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

      id = R.id.rvScreenshots;
      RecyclerView rvScreenshots = ViewBindings.findChildViewById(rootView, id);
      if (rvScreenshots == null) {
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

      return new ActivityLandscapeForPortraitGame2Binding((FrameLayout) rootView, btnInstall,
          ivAppIcon, rvScreenshots, timerButton, tvAppDescription, tvAppTitle);
    }
    // For a missing rvScreenshots the message ends in id/rvScreenshots, prefixed by the resource
    // package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
