// Host difference, not app code: Robolectric's text Toast has no view, while a device gives one
// inflated from the platform's transient_notification layout (a LinearLayout holding the text),
// which Main's time-up resizes. This shadow gives text toasts that view.
package com.pribenia.candycrushfruits;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastShadow extends ShadowToast {
  @Implementation
  protected static Toast makeText(Context context, CharSequence text, int duration) {
    Toast toast = ShadowToast.makeText(context, text, duration);
    Resources system = Resources.getSystem();
    View view = LayoutInflater.from(context).inflate(system.getIdentifier("transient_notification", "layout", "android"), null);
    ((TextView) view.findViewById(system.getIdentifier("message", "id", "android"))).setText(text);
    toast.setView(view);
    return toast;
  }
}
