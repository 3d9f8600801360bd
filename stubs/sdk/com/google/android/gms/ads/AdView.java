// Stand-in for the Google Mobile Ads SDK's banner AdView: a plain grey placeholder of its size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.internal.StandIn;

public class AdView extends FrameLayout {

    private static final long VALUE_MICROS = 1_000;

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    /**
     * On the main looper: a well-formed ad unit id loads, makes one impression and its paid event;
     * any other fails with no fill. The listeners in place at that time are called.
     */
    public void loadAd(AdRequest adRequest) {
        // Unlike the SDK, which throws when the ad size or ad unit id is unset at loadAd, this
        // stub loads without a size and judges only the id captured here.
        String unitId = adUnitId;
        StandIn.post(() -> {
            if (destroyed) return;
            AdListener listener = adListener;
            if (!StandIn.isFilled(unitId)) {
                if (listener != null) listener.onAdFailedToLoad(StandIn.noFill());
                return;
            }
            if (listener != null) {
                listener.onAdLoaded();
                listener.onAdImpression();
            }
            StandIn.paid(onPaidEventListener, VALUE_MICROS);
        });
    }

    /**
     * Empty in this stub, unlike the SDK, which pauses and resumes the ad's work.
     */
    public void pause() {
    }

    public void resume() {
    }

    /**
     * Only stops a pending load from calling back.
     */
    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
