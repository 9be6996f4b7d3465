// Stand-in for the Play services API client (a sign-in service, not rebuilt here): it keeps
// whether the player is signed in.
package com.google.android.gms.common.api;

public class GoogleApiClient {
  public boolean connected;

  public boolean isConnected() {
    return connected;
  }
}
