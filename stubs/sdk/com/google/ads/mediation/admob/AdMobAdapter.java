// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (the key of AdMob's network extras).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
