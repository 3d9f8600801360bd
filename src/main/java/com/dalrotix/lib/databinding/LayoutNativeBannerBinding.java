/*
 * Binds the native banner ad layout to typed view fields. Either inflate method loads the layout
 * and hands its root to bind, which resolves each child view by id and builds the instance. The
 * media view is the one child allowed to be absent, so its field may be null. Every other child is
 * required, and the first one missing ends binding with a NullPointerException naming its id. The
 * root is a NativeAdView and serves as both getRoot's result and the nativeAdView field.
 */
package com.dalrotix.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotix.lib.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class LayoutNativeBannerBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  /**
   * Null when the inflated layout has no ad_media child. Unlike every other view field here,
   * callers must check it before use.
   */
  @Nullable
  public final MediaView adMedia;

  @NonNull
  public final ConstraintLayout background;

  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final AppCompatButton cta;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final NativeAdView nativeAdView;

  @NonNull
  public final TextView primary;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView secondary;

  @NonNull
  public final AppCompatImageView tvAd;

  private LayoutNativeBannerBinding(@NonNull NativeAdView rootView, @Nullable MediaView adMedia,
      @NonNull ConstraintLayout background, @NonNull ConstraintLayout content,
      @NonNull AppCompatButton cta, @NonNull ImageView icon, @NonNull NativeAdView nativeAdView,
      @NonNull TextView primary, @NonNull RatingBar ratingBar, @NonNull TextView secondary,
      @NonNull AppCompatImageView tvAd) {
    this.rootView = rootView;
    this.adMedia = adMedia;
    this.background = background;
    this.content = content;
    this.cta = cta;
    this.icon = icon;
    this.nativeAdView = nativeAdView;
    this.primary = primary;
    this.ratingBar = ratingBar;
    this.secondary = secondary;
    this.tvAd = tvAd;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNativeBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNativeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so parent only supplies layout params; attaching is done
    // explicitly next. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.layout_native_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNativeBannerBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the missing child. ad_media never
    // triggers a break, so it is never the id reported; the reported id is always the first
    // required child missing, in check order.
    missingId: {
      // The media view is optional and may be absent from the layout
      id = R.id.ad_media;
      MediaView adMedia = ViewBindings.findChildViewById(rootView, id);

      id = R.id.background;
      ConstraintLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.content;
      ConstraintLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.cta;
      AppCompatButton cta = ViewBindings.findChildViewById(rootView, id);
      if (cta == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The root is cast rather than found by id; a root that is not a NativeAdView throws
      // ClassCastException here, not the missing-id exception.
      NativeAdView nativeAdView = (NativeAdView) rootView;

      id = R.id.primary;
      TextView primary = ViewBindings.findChildViewById(rootView, id);
      if (primary == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.secondary;
      TextView secondary = ViewBindings.findChildViewById(rootView, id);
      if (secondary == null) {
        break missingId;
      }

      id = R.id.tvAd;
      AppCompatImageView tvAd = ViewBindings.findChildViewById(rootView, id);
      if (tvAd == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root that getRoot returns and once as the
      // public nativeAdView field, so both refer to the same view.
      return new LayoutNativeBannerBinding((NativeAdView) rootView, adMedia, background, content,
          cta, icon, nativeAdView, primary, ratingBar, secondary, tvAd);
    }
    // Reached only through a break. Resolves the failing id to its full resource name, in the form
    // package:id/rating_bar, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
