/*
 * Gives typed access to the box-ad dialog layout: the container for the ad and the negative and
 * positive buttons. inflate builds the tree from R.layout.dialog_box_ad and passes the root to
 * bind. bind resolves the three children by ID, in order, and either returns a binding or throws a
 * NullPointerException naming the first ID not found.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;

/**
 * Binds R.layout.dialog_box_ad: the box ad's slot and the two answer buttons.
 */
public final class DialogBoxAdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adLayout;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  private DialogBoxAdBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adLayout,
      @NonNull Button btnNegative, @NonNull Button btnPositive) {
    this.rootView = rootView;
    this.adLayout = adLayout;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBoxAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBoxAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is left to addView below. That call needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_box_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBoxAdBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds the ID of the missing view. The
    // order is adLayout, btnNegative, then btnPositive.
    missingId: {
      id = R.id.adLayout;
      LinearLayout adLayout = ViewBindings.findChildViewById(rootView, id);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.btnNegative;
      Button btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btnPositive;
      Button btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws a ClassCastException.
      return new DialogBoxAdBinding((LinearLayout) rootView, adLayout, btnNegative, btnPositive);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
