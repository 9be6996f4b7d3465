package com.pribenia.candycrushfruits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Before
  public void giveMusicMediaInfo() {
    // An hour long, so that the looping track never floods the clock advances below.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
  }

  @Test
  public void launchShowsMenuWithBannerMusicAndFonts() {
    Main main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();

    assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
    for (int id : new int[] {R.id.game, R.id.config, R.id.result, R.id.loading}) {
      assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }
    assertTrue(((ViewGroup) main.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);
    assertTrue(main.music.isPlaying());
    assertTrue(main.music.isLooping());
    assertEquals(0.2f, shadowOf(main.music).getLeftVolume(), 0);
    Typeface cooper = ((TextView) main.findViewById(R.id.txt_result)).getTypeface();
    Typeface gothic = ((TextView) main.findViewById(R.id.txt_tap)).getTypeface();
    assertNotSame(Typeface.DEFAULT, cooper);
    assertNotSame(cooper, gothic);
    assertEquals(cooper, ((TextView) main.findViewById(R.id.loading)).getTypeface());
    assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
  }
}
