// Stand-in for the Play Games sign-in base Activity (a sign-in service, not rebuilt here): it
// keeps whether the player is signed in; beginUserInitiatedSignIn() signs in at once and reports
// it through onSignInSucceeded().
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
  private final GoogleApiClient apiClient = new GoogleApiClient();

  public abstract void onSignInSucceeded();

  public abstract void onSignInFailed();

  public GoogleApiClient getApiClient() {
    return apiClient;
  }

  public void beginUserInitiatedSignIn() {
    apiClient.connected = true;
    onSignInSucceeded();
  }

  public void signOut() {
    apiClient.connected = false;
  }
}
