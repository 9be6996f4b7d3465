// Stand-in for the ad sizes (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public final class AdSize {
  /** The smart banner size. */
  public static final AdSize g = new AdSize();
}
