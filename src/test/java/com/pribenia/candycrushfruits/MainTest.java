/*
 * Robolectric tests that drive the Main activity on a 640 by 360 landscape screen: they launch it
 * through a controller, press views by id, and step the main looper's clock in 10 ms slices. They
 * read board tiles by grid cell through main.findTileAt. Each launch() replaces the shared
 * controller and main fields, so every helper acts on the latest activity. Call startRound()
 * before tileAt or paintBoard, because both need the dealt board's origin and tile size.
 * paintBoard pauses the choreographer, so from then on animations take real clock time.
 */
package com.pribenia.candycrushfruits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give every test the same 640dp by 360dp landscape screen, and the column and row
 * counts asserted below depend on that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainTest {
  /**
   * Kept so tests can drive the lifecycle (pause, resume, stop, destroy), and replaced by every
   * launch().
   */
  ActivityController<Main> controller;
  Main main;

  /**
   * Runs before each test and gives every data source the same media info; its second argument is
   * a preparation delay of 0 ms.
   */
  @Before
  public void giveMusicMediaInfo() {
    // An hour long, so that the looping track never floods the clock advances below.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
  }

  void launch() {
    // setup() takes the activity through create, start and resume and makes it visible; window
    // focus is given after that, so any code that runs on focus change has run before the checks.
    controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
    main = controller.get();
  }

  /** Advances the clock in 10 ms steps, so that each step can draw an animation frame. */
  void idle(long millis) {
    // A length that is not a multiple of 10 rounds up to the next step, so idle(15) advances 20 ms
    // and idle(0) advances nothing.
    for (long step = 0; step < millis; step += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  void click(int id) {
    // performClick runs the listener at once, without advancing the clock.
    main.findViewById(id).performClick();
  }

  boolean shown(int id) {
    return main.findViewById(id).getVisibility() == View.VISIBLE;
  }

  String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  /** Presses btn_start and lets the dealt board settle; the round's timer starts as it shows. */
  void startRound() {
    click(R.id.btn_start);
    // Polls at most 1000 times 10 ms, which is 10 s of clock; if the game view never shows, the
    // loop just ends and the later assertions fail.
    for (int i = 0; i < 1000 && !shown(R.id.game); i++) {
      idle(10);
    }
  }

  ImageView tileAt(int column, int row) {
    // Turns a grid cell into the pixel of its top-left corner; with a tileSize of 60, column 2 row
    // 1 maps to originX + 120 and originY + 60.
    return (ImageView) main.findTileAt(main.originX + column * main.tileSize, main.originY + row * main.tileSize);
  }

  boolean same(ImageView tile, ImageView other) {
    // Compares constant states instead of Drawable objects, so two tiles set from the same
    // resource count as the same item.
    return tile.getDrawable().getConstantState().equals(other.getDrawable().getConstantState());
  }

  /** A full board, every tile whole and on the grid, with no run of 3 left. */
  void assertSettledBoard() {
    // The child count must equal rows times columns, so no tile is missing or left over.
    assertEquals(main.rows * main.columns, ((ViewGroup) main.findViewById(R.id.game)).getChildCount());
    for (int column = 0; column < main.columns; column++) {
      for (int row = 0; row < main.rows; row++) {
        ImageView tile = tileAt(column, row);
        // A scale below 1 would mean a clearing animation was left unfinished.
        assertEquals(1f, tile.getScaleX(), 0);
        // Only looks left and up, so each run of three is caught once, at its last cell.
        assertFalse(column >= 2 && same(tile, tileAt(column - 1, row)) && same(tile, tileAt(column - 2, row)));
        assertFalse(row >= 2 && same(tile, tileAt(column, row - 1)) && same(tile, tileAt(column, row - 2)));
      }
    }
  }

  /** Deals items 0 to 3 so that no two neighbours match, then item 4 where given. */
  void paintBoard(int... item4Cells) {
    // From here animations take their time on the clock instead of ending within one idle.
    ShadowChoreographer.setPaused(true);
    // The item is (column + 2 * row) % 4, so horizontal neighbours differ by 1 and vertical ones
    // by 2: cell (0,0) gets item0, (1,0) gets item1 and (0,1) gets item2.
    int[] items = {R.drawable.item0, R.drawable.item1, R.drawable.item2, R.drawable.item3};
    for (int column = 0; column < main.columns; column++) {
      for (int row = 0; row < main.rows; row++) {
        tileAt(column, row).setImageResource(items[(column + 2 * row) % 4]);
      }
    }
    // The arguments come in column,row pairs; an odd count would overrun the array.
    for (int i = 0; i < item4Cells.length; i += 2) {
      tileAt(item4Cells[i], item4Cells[i + 1]).setImageResource(R.drawable.item4);
    }
  }

  void drag(View tile, float moveX, float moveY) {
    // Coordinates are relative to the tile, starting at (5,5); no ACTION_UP is sent, so the finger
    // stays down.
    tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5 + moveX, 5 + moveY, 0));
  }

  @Test
  public void launchShowsMenuWithBannerMusicAndFonts() {
    launch();

    assertTrue(shown(R.id.main));
    for (int id : new int[] {R.id.game, R.id.config, R.id.result, R.id.loading}) {
      assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }
    // The banner is the first child of the admob container.
    assertTrue(((ViewGroup) main.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);
    assertTrue(main.music.isPlaying());
    assertTrue(main.music.isLooping());
    // 0.2 is the unmuted music volume that the other tests also expect.
    assertEquals(0.2f, shadowOf(main.music).getLeftVolume(), 0);
    Typeface cooper = ((TextView) main.findViewById(R.id.txt_result)).getTypeface();
    assertNotSame(Typeface.DEFAULT, cooper);
    assertNotSame(cooper, ((TextView) main.findViewById(R.id.txt_tap)).getTypeface());
    assertEquals(cooper, ((TextView) main.findViewById(R.id.loading)).getTypeface());
    assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
  }

  @Test
  public void startDealsSettledBoardSizedFromScreenAndBanner() {
    launch();
    startRound();

    assertTrue(shown(R.id.game));
    // 640x360 with a banner: 9 columns of 60 px and 5 rows, plus the one more that fits.
    assertEquals(9, main.columns);
    assertEquals(6, main.rows);
    assertEquals(60, main.tileSize);
    assertSettledBoard();
    assertEquals(0, main.score);
    assertTrue(main.inputEnabled);

    // With no active network, the relaunched activity adds no banner and the board gains a column,
    // giving 10.
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    launch();
    startRound();
    assertEquals(0, ((ViewGroup) main.findViewById(R.id.admob)).getChildCount());
    assertEquals(10, main.columns);
    assertEquals(6, main.rows);
    assertSettledBoard();
  }

  @Test
  public void dragCompletingRunScoresClearsAndRefills() {
    launch();
    startRound();
    int bottom = main.rows - 1;
    // Puts item4 at (0,bottom), (1,bottom) and (2,bottom-1); dragging the last one down by half a
    // 60 px tile moves it into (2,bottom) and completes a bottom-row run of three.
    paintBoard(0, bottom, 1, bottom, 2, bottom - 1);
    ImageView[] run = {tileAt(0, bottom), tileAt(1, bottom), tileAt(2, bottom - 1)};

    drag(run[2], 0, 30);
    idle(250);
    assertEquals(15, main.score);
    // After 250 ms the dragged tile already sits on the bottom row.
    assertEquals(main.originY + bottom * main.tileSize, run[2].getY(), 0);
    for (ImageView tile : run) {
      // All three matched tiles are shrinking, which shows they are being cleared.
      assertTrue(tile.getScaleX() < 1);
    }

    idle(3000);
    assertSettledBoard();
    // The refilled tiles may make further runs; those score too.
    assertTrue(main.score >= 15);
    assertTrue(main.inputEnabled);
  }

  @Test
  public void dragWithoutRunSwapsBackAndOffEdgeSwapsNothing() {
    launch();
    startRound();
    paintBoard();
    ImageView first = tileAt(0, 0);
    ImageView second = tileAt(1, 0);

    // Drags the tile right by half a tile toward (1,0); after 50 ms it has moved, and after 1000
    // ms both tiles are back in their cells with no score.
    drag(first, 30, 0);
    idle(50);
    assertTrue(first.getX() > main.originX);
    idle(1000);
    assertEquals(first, tileAt(0, 0));
    assertEquals(second, tileAt(1, 0));
    assertEquals(0, main.score);
    assertTrue(main.inputEnabled);

    // A drag to the left from column 0 would leave the grid, so nothing moves.
    drag(first, -30, 0);
    idle(1000);
    assertEquals(first, tileAt(0, 0));
    assertTrue(main.inputEnabled);

    // Once the finger lifts, another tile can be dragged.
    first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -25, 5, 0));
    // Dragging a different tile now starts a new swap, downward.
    drag(second, 0, 30);
    idle(50);
    assertTrue(second.getY() > main.originY);
  }

  @Test
  public void timeUpKeepsOnlyHigherBestAndShowsResult() {
    launch();
    // A stored best of 100 must survive a round that scores 0.
    main.prefsEditor.putInt("score", 100).commit();
    startRound();

    // 120000 ms is the round length; the time-up toast is shown at that point.
    idle(120000);
    assertEquals(main.getString(R.string.time_up), ShadowToast.getTextOfLatestToast());
    assertFalse(main.inputEnabled);
    // The result screen appears only after about 3 s more.
    assertFalse(shown(R.id.result));
    idle(3000);
    assertTrue(shown(R.id.result));
    assertNotNull(main.interstitialAd);
    assertEquals("Score 0", text(R.id.txt_result));
    assertEquals("Best 100", text(R.id.txt_high_result));

    click(R.id.result);
    startRound();
    // Sets the score directly mid-round; 123000 ms covers the round and the delay, and 150
    // replaces the lower best.
    main.score = 150;
    idle(123000);
    assertEquals(150, main.prefs.getInt("score", 0));
    assertEquals("Best 150", text(R.id.txt_high_result));
  }

  @Test
  public void timeUpWithNoAnimationYetOrMidSwapEndsRound() {
    launch();
    startRound();
    // With no current animation, time up must still end the round.
    main.currentAnimator = null;

    idle(120000);
    assertEquals(main.getString(R.string.time_up), ShadowToast.getTextOfLatestToast());
    idle(3000);
    assertTrue(shown(R.id.result));

    // A swap that time up cuts short neither scores nor gives input back.
    click(R.id.result);
    startRound();
    int bottom = main.rows - 1;
    paintBoard(0, bottom, 1, bottom, 2, bottom - 1);
    // Leaves 50 ms before time up, so the swap that follows is still in progress when the round
    // ends.
    idle(119950);
    drag(tileAt(2, bottom - 1), 0, 30);
    idle(3000);
    assertEquals("Score 0", text(R.id.txt_result));
    assertEquals(0, main.score);
    assertFalse(main.inputEnabled);
  }

  @Test
  public void resultTapReturnsToMenuAndStartDealsFreshGame() {
    launch();
    startRound();
    ImageView oldTile = tileAt(0, 0);
    main.score = 40;
    idle(123000);
    assertTrue(shown(R.id.result));

    click(R.id.result);
    assertTrue(shown(R.id.main));
    assertFalse(shown(R.id.result));
    startRound();
    assertEquals(0, main.score);
    // The old tile is no longer in the game view, so a fresh board was dealt.
    assertEquals(-1, ((ViewGroup) main.findViewById(R.id.game)).indexOfChild(oldTile));
    assertSettledBoard();
  }

  @Test
  public void muteSwitchStoresChoiceAndSetsMusicVolume() {
    launch();
    click(R.id.btn_config);
    assertTrue(shown(R.id.config));

    click(R.id.config_mute);
    assertTrue(main.prefs.getBoolean("mute", false));
    assertEquals(0f, shadowOf(main.music).getLeftVolume(), 0);
    click(R.id.config_mute);
    assertFalse(main.prefs.getBoolean("mute", true));
    assertEquals(0.2f, shadowOf(main.music).getLeftVolume(), 0);

    // The third click leaves mute on, and the relaunch reads that stored choice.
    click(R.id.config_mute);
    launch();
    assertTrue(((Switch) main.findViewById(R.id.config_mute)).isChecked());
    assertEquals(0f, shadowOf(main.music).getLeftVolume(), 0);
    // Pausing and resuming must not bring back the volume while muted.
    controller.pause().resume();
    assertEquals(0f, shadowOf(main.music).getLeftVolume(), 0);
  }

  @Test
  public void signButtonSignsInAndOut() {
    launch();

    click(R.id.btn_sign);
    assertTrue(main.getApiClient().isConnected());
    assertEquals(main.getString(R.string.btn_sign_out), text(R.id.btn_sign));
    click(R.id.btn_sign);
    assertFalse(main.getApiClient().isConnected());
    assertEquals(main.getString(R.string.btn_sign_in), text(R.id.btn_sign));
  }

  long leaderboardScore() {
    // The next activity started for a result carries request code 9999; its "score" extra is the
    // best submitted score, or -1 if none was submitted.
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(9999, started.requestCode);
    return started.intent.getLongExtra("score", -1);
  }

  @Test
  public void leaderboardSignsInSubmitsBestAndOpens() {
    launch();
    main.prefsEditor.putInt("score", 70).commit();

    click(R.id.btn_leaderboard);
    assertTrue(main.getApiClient().isConnected());
    assertEquals(70, leaderboardScore());
    main.prefsEditor.putInt("score", 80).commit();
    click(R.id.btn_leaderboard);
    assertEquals(80, leaderboardScore());

    startRound();
    main.score = 90;
    idle(120000);
    // Reads the score submitted when the round ended straight from Leaderboards.
    assertEquals(90, Games.Leaderboards.getLeaderboardIntent(main.getApiClient(), main.getString(R.string.leaderboard_id)).getLongExtra("score", -1));
  }

  @Test
  public void backLeavesEachScreenAndLifecycleSilencesAndReleases() {
    launch();
    startRound();
    // Back during a round returns to the menu; 125000 ms later there is neither a toast nor a
    // result, so that round's timer was stopped.
    main.onBackPressed();
    assertTrue(shown(R.id.main));
    idle(125000);
    assertEquals(0, ShadowToast.shownToastCount());
    assertFalse(shown(R.id.result));

    click(R.id.btn_config);
    main.onBackPressed();
    assertTrue(shown(R.id.main));
    startRound();
    idle(123000);
    assertTrue(shown(R.id.result));
    main.onBackPressed();
    assertTrue(shown(R.id.main));

    // Pausing silences the music and resuming restores 0.2.
    controller.pause();
    assertEquals(0f, shadowOf(main.music).getLeftVolume(), 0);
    controller.resume();
    assertEquals(0.2f, shadowOf(main.music).getLeftVolume(), 0);
    launch();
    main.onBackPressed();
    assertTrue(main.isFinishing());
    // After destroy the player is in the END state and the banner has been removed from its
    // container.
    controller.pause().stop().destroy();
    assertEquals(0.2f, shadowOf(main.music).getLeftVolume(), 0);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.music).getState());
    assertEquals(0, ((ViewGroup) main.findViewById(R.id.admob)).getChildCount());
  }
}
