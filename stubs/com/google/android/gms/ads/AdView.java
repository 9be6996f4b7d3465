// Stand-in for the banner ad view (an ad service, not rebuilt here): an empty View that loads
// nothing; destroy() takes it out of its parent.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
  }

  public void loadAd(AdRequest request) {
  }

  public void destroy() {
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }
}
