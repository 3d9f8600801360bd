/*
 * Binds an inflated icon-style native ad layout to typed view fields. Either inflate method loads
 * the layout and passes its root to bind, which finds each required child by id and builds the
 * binding. The root must itself be a NativeAdView, returned by getRoot and also stored as
 * nativeAdView. If any required child is missing, binding stops with a NullPointerException that
 * names the absent id.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class LayoutIconAdBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final AppCompatImageView ivIcon;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final NativeAdView nativeAdView;

  @NonNull
  public final AppCompatTextView tvAdBadge;

  @NonNull
  public final AppCompatTextView tvBody;

  @NonNull
  public final AppCompatTextView tvCta;

  @NonNull
  public final AppCompatTextView tvHeadline;

  private LayoutIconAdBinding(@NonNull NativeAdView rootView, @NonNull AppCompatImageView ivIcon,
      @NonNull LinearLayout llContent, @NonNull NativeAdView nativeAdView,
      @NonNull AppCompatTextView tvAdBadge, @NonNull AppCompatTextView tvBody,
      @NonNull AppCompatTextView tvCta, @NonNull AppCompatTextView tvHeadline) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.llContent = llContent;
    this.nativeAdView = nativeAdView;
    this.tvAdBadge = tvAdBadge;
    this.tvBody = tvBody;
    this.tvCta = tvCta;
    this.tvHeadline = tvHeadline;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutIconAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIconAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params; attaching happens just
    // below. When attachToParent is true, parent must be non-null or the addView call throws.
    View root = inflater.inflate(R.layout.layout_icon_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutIconAdBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break out of this labeled block leaves id holding
    // the first required child not found. The order of the checks therefore decides which id is
    // reported when several are absent.
    missingId: {
      id = R.id.ivIcon;
      AppCompatImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      // The root is cast rather than looked up by id, so a root that is not a NativeAdView fails
      // with ClassCastException instead of the missing-id error.
      NativeAdView nativeAdView = (NativeAdView) rootView;

      id = R.id.tvAdBadge;
      AppCompatTextView tvAdBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvAdBadge == null) {
        break missingId;
      }

      id = R.id.tvBody;
      AppCompatTextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvCta;
      AppCompatTextView tvCta = ViewBindings.findChildViewById(rootView, id);
      if (tvCta == null) {
        break missingId;
      }

      id = R.id.tvHeadline;
      AppCompatTextView tvHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadline == null) {
        break missingId;
      }

      return new LayoutIconAdBinding((NativeAdView) rootView, ivIcon, llContent, nativeAdView,
          tvAdBadge, tvBody, tvCta, tvHeadline);
    }
    // Reached only through a break. Turns the failing id into its full resource name, in the form
    // package:id/tvBody, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
