// Stand-in for the ad listener (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {
  /** The ad has loaded. */
  public void a() {
  }
}
