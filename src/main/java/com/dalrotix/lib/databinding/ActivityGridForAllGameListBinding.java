/*
 * Wraps the grid screen's views: inflate builds the layout detached and passes its root to bind,
 * which finds the list and close button by id and hands them to the private constructor; getRoot
 * returns the FrameLayout root.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;
import com.dalrotix.lib.ui.views.TimerCloseButton;

/**
 * Binds R.layout.activity_grid_for_all_game_list, the grid of all in-house games.
 */
public final class ActivityGridForAllGameListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvGames;

  @NonNull
  public final TimerCloseButton timerButton;

  private ActivityGridForAllGameListBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView rvGames, @NonNull TimerCloseButton timerButton) {
    this.rootView = rootView;
    this.rvGames = rvGames;
    this.timerButton = timerButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGridForAllGameListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGridForAllGameListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached so the parent only supplies layout params; attaching is done next
    // by addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_grid_for_all_game_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGridForAllGameListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before testing, so after a break id names the first view not found; a
    // missing rvGames is reported even when timerButton is missing too.
    missingId: {
      id = R.id.rvGames;
      RecyclerView rvGames = ViewBindings.findChildViewById(rootView, id);
      if (rvGames == null) {
        break missingId;
      }

      id = R.id.timerButton;
      TimerCloseButton timerButton = ViewBindings.findChildViewById(rootView, id);
      if (timerButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new ActivityGridForAllGameListBinding((FrameLayout) rootView, rvGames, timerButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
