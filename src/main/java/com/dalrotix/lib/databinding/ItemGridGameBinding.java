/*
 * Gives typed access to one grid cell: an app icon and a title inside a LinearLayout. inflate
 * builds the tree from R.layout.item_grid_game and hands the root to bind. bind looks up both
 * children by ID and either returns a binding or throws for the first one missing.
 * GridActivityForAllGameList's adapter creates one binding per view holder.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;

/**
 * Binds R.layout.item_grid_game, one cell of the games grid.
 */
public final class ItemGridGameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final TextView tvAppTitle;

  private ItemGridGameBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAppIcon,
      @NonNull TextView tvAppTitle) {
    this.rootView = rootView;
    this.ivAppIcon = ivAppIcon;
    this.tvAppTitle = tvAppTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGridGameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGridGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the cell its layout params; attaching is left to addView below. A
    // RecyclerView adapter passes false here so that the list adds the cell itself.
    View root = inflater.inflate(R.layout.item_grid_game, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGridGameBinding bind(@NonNull View rootView) {
    int id;
    // id records the ID under lookup, so after a break it names the missing child. ivAppIcon is
    // checked before tvAppTitle.
    missingId: {
      id = R.id.ivAppIcon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new ItemGridGameBinding((LinearLayout) rootView, ivAppIcon, tvAppTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
