// Stand-in for the Play Games sign-in base Activity (a sign-in service, not rebuilt here): it
// keeps whether the player is signed in; j() signs in at once and reports it through d().
package com.google.b.a.a;

import android.app.Activity;

public abstract class a extends Activity {
  private final Client client = new Client();

  /** Called once signed in. */
  public abstract void d();

  /** Called when signing in fails. */
  public abstract void e();

  public Client i() {
    return client;
  }

  /** The player asks to sign in. */
  public void j() {
    client.signedIn = true;
    d();
  }

  /** Signs out. */
  public void k() {
    client.signedIn = false;
  }

  /** The API client; d() says whether it is signed in. */
  public static class Client {
    boolean signedIn;

    public boolean d() {
      return signedIn;
    }
  }
}
