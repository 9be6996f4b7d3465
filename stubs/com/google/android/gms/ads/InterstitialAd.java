// Stand-in for the interstitial ad (an ad service, not rebuilt here): loadAd loads at once and
// tells the listener; show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
  private AdListener listener;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    if (listener != null) {
      listener.onAdLoaded();
    }
  }

  public void show() {
  }
}
