/*
 * Runs a match-three game in one activity, switching between menu, settings, loading, board and
 * result screens by visibility. startGame lays random tiles on a grid, then checkMatches,
 * refillTiles and dropTilesTask run in a loop: runs of three or more equal tiles shrink away, get
 * a new random image above their column, fall back 20 px every 10 ms, and the board is checked
 * again until no run is left. The first loop runs unscored and unanimated behind the loading
 * screen; once it settles, the board shows, touches are enabled and a 120 s timer starts. A swipe
 * swaps a tile with its neighbour and feeds the same loop, or swaps the pair back if nothing
 * matched. A tile's place on the board is only its X and Y, so every lookup compares coordinates,
 * not list indexes.
 */
package com.pribenia.candycrushfruits;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in and the leaderboard go through the parent's getApiClient, sign-in calls and onSignIn
 * callbacks. Game state lives in fields shared by the touch listeners, animator listeners and
 * handler tasks; handler is created with the activity, so its tasks run on the main thread.
 */
public class Main extends BaseGameActivity {
  Handler handler = new Handler();
  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;
  MediaPlayer music;
  SoundPool soundPool;
  int moveSoundId;
  int crushSoundId;
  int resultSoundId;
  int timeUpSoundId;

  /**
   * Id of the visible screen container, set only by showScreen; onBackPressed switches on it.
   */
  int currentScreen;
  List<ImageView> tiles;
  /**
   * Parallel to tiles by index: 1 marks a tile to clear in the current pass, 0 otherwise;
   * refillTiles sets it back to 0.
   */
  List<Integer> tileMarks;

  /**
   * Top-left corner of the board in pixels; grid cells lie at originX + c * tileSize, originY + r
   * * tileSize.
   */
  float originX;
  float originY;
  int tileSize;
  /**
   * Off while a swap, crush or drop runs and before the board is ready, so the touch listener
   * ignores everything.
   */
  boolean inputEnabled;
  float touchStartX;
  float touchStartY;
  /**
   * The swiped tile and its partner. selectedTile stays set through the swap and its cascade,
   * which is how checkMatches tells a failed swap, to be swapped back, from a settled cascade.
   */
  View selectedTile;
  View swapTile;
  /**
   * Length of the shrink animation: 0 while the board is built behind the loading screen, 200 ms
   * once play starts.
   */
  int animDuration;
  boolean hasMatch;
  /**
   * True until the first board settles; while set, matches score nothing and play no crush sound.
   */
  boolean untimedPhase;
  int score;
  /**
   * The animator set last started, kept so time-up and back can remove its listeners and cancel
   * it.
   */
  AnimatorSet currentAnimator;

  int rows;
  int columns;
  int maxSize;
  int minSize;

  /**
   * Pixels a falling tile moves per drop step; tileSize is rounded down to a multiple of it so
   * falling tiles land exactly on grid rows.
   */
  final int snapStep = 20;
  final int swapDuration = 100;
  final int roundSeconds = 120;
  final int maxSoundStreams = 3;
  final boolean adsEnabled = true;
  final boolean musicEnabled = true;

  /**
   * Linear search for the tile whose position equals the point exactly; returns null when the
   * point is off the board. Exact equality works because positions are the origin plus whole
   * multiples of snapStep.
   */
  View findTileAt(float targetX, float targetY) {
    View result = null;
    for (int i=0; i<tiles.size(); i++) {
      if (tiles.get(i).getX()==targetX && tiles.get(i).getY()==targetY) {
        result = tiles.get(i);
        break;
      }
    }
    return result;
  }

  /**
   * Resets round state, rebuilds the board and hands off to checkMatches, which clears runs in the
   * new board before it is shown.
   */
  void startGame() {
    inputEnabled = false;
    untimedPhase = true;
    animDuration = 0;
    score = 0;
    selectedTile = null;
    swapTile = null;
    tiles = new ArrayList<>();
    tileMarks = new ArrayList<>();

    ((ViewGroup) findViewById(R.id.game)).removeAllViews();

    showScreen(R.id.loading);

    // A banner view exists only if loadBannerAd found a network; with none the board gets 6 rows
    // by 10 columns, otherwise 5 by 9.
    if (bannerAd == null) {
      rows = 6;
      columns = 10;
    } else {
      rows = 5;
      columns = 9;
    }
    // The longer screen side carries the columns and the shorter one the rows.
    maxSize = Math.max(findViewById(R.id.all).getWidth(), findViewById(R.id.all).getHeight());
    minSize = Math.min(findViewById(R.id.all).getWidth(), findViewById(R.id.all).getHeight());

    // Largest square that fits both ways, rounded down to a multiple of snapStep. Example: 1920 by
    // 1080 with 10 columns and 6 rows gives min(192, 180) = 180, already a multiple of 20.
    tileSize = Math.min(maxSize / columns, minSize / rows) / snapStep * snapStep;

    // Add as many extra rows as still fit on the screen
    for (int i=1; i<=5; i++) {
      // Example: 1280 by 1080 gives tileSize min(128, 180) = 128, rounded to 120; 7, 8 and 9 rows
      // fit in 1080 but 10 rows need 1200, so the loop stops at i = 4 and rows grows by 3 to 9.
      if (tileSize * (rows + i) > minSize) {
        rows += i - 1;
        break;
      }
    }
    // Centres the board using integer arithmetic. With the 1280 by 1080 example: (1280 - 1200) / 2
    // = 40 and (1080 - 1080) / 2 = 0.
    originX = (maxSize - tileSize * columns) / 2;
    originY = (minSize - tileSize * rows) / 2;

    // touchStartX and touchStartY serve here as the column and row counters for placing tiles;
    // touches overwrite them later.
    touchStartX = 0;
    touchStartY = 0;
    for (int i=0; i<rows*columns; i++) {
      ImageView tile = new ImageView(Main.this);
      tile.setClickable(true);
      tile.setLayoutParams(new ViewGroup.LayoutParams(tileSize, tileSize));
      // Math.round of a value in [0, 4) picks item0 to item4, with item0 and item4 each half as
      // likely as the other three.
      tile.setImageResource(getResources().getIdentifier("item" + Math.round(Math.random() * 4), "drawable", getPackageName()));
      tile.setX(originX + touchStartX * tileSize);
      tile.setY(originY + touchStartY * tileSize);

      ((ViewGroup) findViewById(R.id.game)).addView(tile);
      tiles.add(tile);
      // Every tile starts unmarked, keeping tileMarks the same length as tiles.
      tileMarks.add(0);

      touchStartX += 1;
      if (touchStartX == columns) {
        touchStartX = 0;
        touchStartY += 1;
      }

      // The listener returns false, so the clickable tile's own touch handling still runs and the
      // tile keeps receiving the move and up events of the gesture.
      tile.setOnTouchListener(new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(final View view, MotionEvent motionEvent) {
          if (inputEnabled) {
            switch (motionEvent.getAction()) {
              case MotionEvent.ACTION_DOWN:
                // Only the first finger down takes the selection; the start point is in the tile's
                // own coordinates.
                if (selectedTile == null) {
                  selectedTile = view;
                  swapTile = null;
                  touchStartX = motionEvent.getX(0);
                  touchStartY = motionEvent.getY(0);
                }
                break;
              case MotionEvent.ACTION_MOVE:
                // Only the selected tile reacts to moves. A drag of more than 5 px picks a
                // neighbour, tested in the order up, right, down, left; findTileAt gives null at a
                // board edge, and then no swap starts.
                if (selectedTile == view) {
                  float moveX = motionEvent.getX(0) - touchStartX;
                  float moveY = motionEvent.getY(0) - touchStartY;

                  if (moveY < -5) {
                    swapTile = findTileAt(view.getX(), view.getY() - tileSize);
                  } else {
                    if (moveX > 5) {
                      swapTile = findTileAt(view.getX() + tileSize, view.getY());
                    } else {
                      if (moveY > 5) {
                        swapTile = findTileAt(view.getX(), view.getY() + tileSize);
                      } else {
                        if (moveX < -5) {
                          swapTile = findTileAt(view.getX() - tileSize, view.getY());
                        }
                      }
                    }
                  }

                  if (swapTile != null) {
                    // Drawn above its partner while the two slide past each other.
                    selectedTile.bringToFront();
                    // Each ObjectAnimator takes its end value now, so both tiles move to the
                    // other's current place.
                    inputEnabled = false;
                    List<Animator> animators = new ArrayList<>();
                    animators.add(ObjectAnimator.ofFloat(swapTile, "x", selectedTile.getX()));
                    animators.add(ObjectAnimator.ofFloat(swapTile, "y", selectedTile.getY()));
                    animators.add(ObjectAnimator.ofFloat(selectedTile, "x", swapTile.getX()));
                    animators.add(ObjectAnimator.ofFloat(selectedTile, "y", swapTile.getY()));

                    currentAnimator = new AnimatorSet();
                    currentAnimator.playTogether(animators);
                    currentAnimator.setDuration(swapDuration);
                    // When the swap ends, checkMatches either crushes the new runs or, finding
                    // none, swaps the pair back.
                    currentAnimator.addListener(new Animator.AnimatorListener() {
                      @Override
                      public void onAnimationStart(Animator animation) {
                        if (!prefs.getBoolean("mute", false)) {
                          soundPool.play(moveSoundId, 0.2f, 0.2f, 0, 0, 1f);
                        }
                      }

                      @Override
                      public void onAnimationEnd(Animator animation) {
                        checkMatches();
                      }

                      @Override
                      public void onAnimationCancel(Animator animation) {
                      }

                      @Override
                      public void onAnimationRepeat(Animator animation) {
                      }
                    });

                    currentAnimator.start();
                  }
                }
                break;
              case MotionEvent.ACTION_UP:
                // A release that started no swap frees the selection for the next touch.
                if (selectedTile == view) {
                  selectedTile = null;
                }
                break;
            }
          }
          return false;
        }
      });
    }

    // Starts the unscored clean-up of the new board; it ends by showing the board once no run
    // remains.
    checkMatches();
  }

  /**
   * Hides all five screen containers, then shows the given one and records it for onBackPressed.
   */
  void showScreen(int id) {
    currentScreen = id;

    findViewById(R.id.main).setVisibility(View.GONE);
    findViewById(R.id.game).setVisibility(View.GONE);
    findViewById(R.id.config).setVisibility(View.GONE);
    findViewById(R.id.result).setVisibility(View.GONE);
    findViewById(R.id.loading).setVisibility(View.GONE);

    findViewById(currentScreen).setVisibility(View.VISIBLE);
  }

  /**
   * Marks every tile that is part of a horizontal or vertical run of three or more, then crushes
   * the marked tiles. With none it ends the current step: a failed swap is swapped back, the first
   * settled board starts the round, and a settled cascade re-enables input.
   */
  void checkMatches() {
    hasMatch = false;

    // Horizontal runs: collect equal tiles left and right of tile i
    for (int i=0; i<tiles.size(); i++) {
      List<Integer> marks = new ArrayList<>();
      boolean blocked = false;

      // Walks left one cell at a time. A tile of another kind ends the walk, while a cell with no
      // tile, past the edge, adds nothing and the walk goes on for up to columns - 1 steps.
      for (int offset=-1; offset>=-(columns-1); offset--) {
        for (int other=0; other<tiles.size(); other++) {
          if (tiles.get(other).getX() == tiles.get(i).getX() + tileSize * offset && tiles.get(other).getY() == tiles.get(i).getY()) {
            // Tiles count as the same kind when their drawables share a ConstantState.
            if (tiles.get(other).getDrawable().getConstantState().equals(tiles.get(i).getDrawable().getConstantState())) {
              marks.add(other);
            } else {
              blocked = true;
              break;
            }
          }
        }

        if (blocked) {
          break;
        }
      }

      // The tile itself is added between the two walks, so marks holds the whole run through it.
      marks.add(i);

      blocked = false;

      for (int offset=1; offset<=columns-1; offset++) {
        for (int other=0; other<tiles.size(); other++) {
          if (tiles.get(other).getX() == tiles.get(i).getX() + tileSize * offset && tiles.get(other).getY() == tiles.get(i).getY()) {
            if (tiles.get(other).getDrawable().getConstantState().equals(tiles.get(i).getDrawable().getConstantState())) {
              marks.add(other);
            } else {
              blocked = true;
              break;
            }
          }
        }

        if (blocked) {
          break;
        }
      }

      // Each tile of a run finds the same run, so points are per tile: a horizontal run of 3 adds
      // 3 × 5 = 15, a run of 4 adds 20, and a tile in both a row and a column run scores in both
      // passes.
      if (marks.size() >= 3) {
        hasMatch = true;
        if (!untimedPhase) {
          score += 5;
        }

        for (int j=0; j<marks.size(); j++) {
          // A tile marked by several runs simply stays at 1.
          tileMarks.set(marks.get(j), 1);
        }
      }
    }

    // Vertical runs: collect equal tiles above and below tile i
    for (int i=0; i<tiles.size(); i++) {
      List<Integer> marks = new ArrayList<>();
      boolean blocked = false;

      // Same scan as for rows, stepping by tileSize in Y and bounded by rows - 1.
      for (int offset=-1; offset>=-(rows-1); offset--) {
        for (int other=0; other<tiles.size(); other++) {
          if (tiles.get(other).getX() == tiles.get(i).getX() && tiles.get(other).getY() == tiles.get(i).getY() + tileSize * offset) {
            if (tiles.get(other).getDrawable().getConstantState().equals(tiles.get(i).getDrawable().getConstantState())) {
              marks.add(other);
            } else {
              blocked = true;
              break;
            }
          }
        }

        if (blocked) {
          break;
        }
      }

      marks.add(i);

      blocked = false;

      for (int offset=1; offset<=rows-1; offset++) {
        for (int other=0; other<tiles.size(); other++) {
          if (tiles.get(other).getX() == tiles.get(i).getX() && tiles.get(other).getY() == tiles.get(i).getY() + tileSize * offset) {
            if (tiles.get(other).getDrawable().getConstantState().equals(tiles.get(i).getDrawable().getConstantState())) {
              marks.add(other);
            } else {
              blocked = true;
              break;
            }
          }
        }

        if (blocked) {
          break;
        }
      }

      if (marks.size() >= 3) {
        hasMatch = true;
        if (!untimedPhase) {
          score += 5;
        }

        for (int j=0; j<marks.size(); j++) {
          tileMarks.set(marks.get(j), 1);
        }
      }
    }

    // All marked tiles shrink together; with animDuration 0 in the untimed phase the set ends at
    // once.
    if (hasMatch) {
      List<Animator> animators = new ArrayList<>();
      for (int i=0; i<tiles.size(); i++) {
        if (tileMarks.get(i) == 1) {
          animators.add(ObjectAnimator.ofFloat(tiles.get(i), "scaleX", 0f));
          animators.add(ObjectAnimator.ofFloat(tiles.get(i), "scaleY", 0f));
        }
      }

      currentAnimator = new AnimatorSet();
      currentAnimator.playTogether(animators);
      currentAnimator.setDuration(animDuration);
      currentAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          // No crush sound for runs cleared while the board is built.
          if (!untimedPhase && !prefs.getBoolean("mute", false)) {
            soundPool.play(crushSoundId, 0.8f, 0.8f, 0, 0, 1f);
          }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Refill runs after the shrink; it restores the scale and moves the tiles off the board
          // in the same pass.
          refillTiles();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      currentAnimator.start();
    } else {
      // A non-null selectedTile means this check follows a swap that made no run; cascades clear
      // selectedTile before calling here.
      if (selectedTile != null) {
        // No match: swap the two tiles back
        List<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(swapTile, "x", selectedTile.getX()));
        animators.add(ObjectAnimator.ofFloat(swapTile, "y", selectedTile.getY()));
        animators.add(ObjectAnimator.ofFloat(selectedTile, "x", swapTile.getX()));
        animators.add(ObjectAnimator.ofFloat(selectedTile, "y", swapTile.getY()));

        currentAnimator = new AnimatorSet();
        currentAnimator.playTogether(animators);
        currentAnimator.setDuration(swapDuration);
        currentAnimator.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // Input comes back only once the pair is back in place.
            inputEnabled = true;
            selectedTile = null;
            swapTile = null;
          }

          @Override
          public void onAnimationCancel(Animator animation) {
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }

          @Override
          public void onAnimationStart(Animator animation) {
            if (!prefs.getBoolean("mute", false)) {
              soundPool.play(moveSoundId, 0.2f, 0.2f, 0, 0, 1f);
            }
          }
        });

        currentAnimator.start();
      } else {
        // First settled board: the loading screen gives way, shrinks slow to 200 ms, and time-up
        // is posted 120 × 1000 = 120000 ms later.
        if (untimedPhase) {
          showScreen(R.id.game);
          untimedPhase = false;
          animDuration = 200;
          inputEnabled = true;
          handler.postDelayed(timeUpTask, roundSeconds * 1000);
        } else {
          // A cascade from a good swap has settled; clear the swipe state and accept input.
          hasMatch = false;
          inputEnabled = true;
          selectedTile = null;
          swapTile = null;
        }
      }
    }
  }

  /**
   * Gives each marked tile a new random image and full scale, unmarks it and lifts it to a slot
   * above its column, so dropTilesTask lets it fall into the gaps. A column holds rows tiles, so
   * rows slots are enough even if all are cleared.
   */
  void refillTiles() {
    for (int i=0; i<tiles.size(); i++) {
      if (tileMarks.get(i) == 1) {
        tiles.get(i).setScaleX(1f);
        tiles.get(i).setScaleY(1f);
        tiles.get(i).setImageResource(getResources().getIdentifier("item" + Math.round(Math.random() * 4), "drawable", getPackageName()));
        tileMarks.set(i, 0);

        // Move the cleared tile to the first free slot above the board
        for (int slot=1; slot<=rows; slot++) {
          boolean free = true;
          for (int other=0; other<tiles.size(); other++) {
            if (tiles.get(i).getX() == tiles.get(other).getX()) {
              // A slot lies at originY - (slot+1) * tileSize, so cleared tiles of one column stack
              // above the board without overlapping. Example: originY 0 and tileSize 180 give
              // -360, then -540, then -720.
              if (tiles.get(other).getY() == originY - tileSize * slot - tileSize) {
                free = false;
                break;
              }
            }
          }

          if (free) {
            tiles.get(i).setY(originY - tileSize * slot - tileSize);
            break;
          }
        }
      }
    }

    // Posted rather than run, so the drop starts on a later pass of the main thread's queue.
    handler.post(dropTilesTask);
  }

  /**
   * One drop frame: every tile with no tile directly below it and not on the bottom row moves down
   * snapStep px, and the task reposts itself every 10 ms until no tile moves. With tileSize 180 a
   * tile falls one row in 9 frames.
   */
  Runnable dropTilesTask = new Runnable() {
    @Override
    public void run() {
      boolean modified = false;

      for (int i=0; i<tiles.size(); i++) {
        boolean canMove = true;
        for (int other=0; other<tiles.size(); other++) {
          if (i != other) {
            if (tiles.get(i).getX() == tiles.get(other).getX()) {
              if (tiles.get(i).getY() + tileSize == tiles.get(other).getY()) {
                canMove = false;
                break;
              }
            }
            // The bottom row lies at originY + (rows - 1) × tileSize; a tile there never moves.
            if (tiles.get(i).getY() == originY + tileSize * (rows - 1)) {
              canMove = false;
              break;
            }
          }
        }

        if (canMove) {
          modified = true;
          tiles.get(i).setY(tiles.get(i).getY() + snapStep);
        }
      }

      if (modified) {
        handler.postDelayed(dropTilesTask, 10);
      } else {
        // Clears the swipe before rechecking, so a cascade that ends with no run takes the settled
        // branch instead of swapping the pair back.
        selectedTile = null;
        checkMatches();
      }
    }
  };

  /**
   * Ends the round: stops play, keeps the best score in preferences under score, submits it when
   * signed in, shows a large toast with a sound, and shows the result screen 3000 ms later.
   */
  Runnable timeUpTask = new Runnable() {
    @Override
    public void run() {
      // Its listeners are removed first, so that cancelling the set starts no further crush, drop
      // or swap back; the removals and resets below clear a drop already posted. A round that has
      // run no animation yet has no set to cancel.
      if (currentAnimator != null) {
        currentAnimator.removeAllListeners();
        currentAnimator.cancel();
      }
      handler.removeCallbacks(dropTilesTask);
      inputEnabled = false;
      selectedTile = null;
      swapTile = null;

      // Only a higher score replaces the stored best; commit writes it synchronously.
      if (score > prefs.getInt("score", 0)) {
        prefsEditor.putInt("score", score);
        prefsEditor.commit();
      }

      if (getApiClient().isConnected() && adsEnabled) {
        Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), prefs.getInt("score", 0));
      }

      Toast toast = Toast.makeText(Main.this, getString(R.string.time_up), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      ((TextView)((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(30);
      toast.show();

      if (!prefs.getBoolean("mute", false)) {
        soundPool.play(timeUpSoundId, 1f, 1f, 0, 0, 1f);
      }

      handler.postDelayed(showResultTask, 3000);
    }
  };

  /**
   * Shows the result screen with this round's score and the stored best, and requests an
   * interstitial that shows itself once loaded.
   */
  Runnable showResultTask = new Runnable() {
    @Override
    public void run() {
      showScreen(R.id.result);
      loadInterstitialAd();

      ((TextView)findViewById(R.id.txt_result)).setText(getString(R.string.score) + " " + score);
      ((TextView)findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score) + " " + prefs.getInt("score", 0));

      if (!prefs.getBoolean("mute", false)) {
        soundPool.play(resultSoundId, 0.8f, 0.8f, 0, 0, 1f);
      }
    }
  };

  /**
   * Set by the leaderboard button so the next onSignInSucceeded() acts on it; that and
   * onSignInFailed() both clear it, so it takes effect at most once.
   */
  boolean showLeaderboardOnSignIn;

  @Override
  public void onSignInSucceeded() {
    ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));

    // Submits the stored best score before opening the leaderboard screen.
    if (showLeaderboardOnSignIn) {
      Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), prefs.getInt("score", 0));
      startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.leaderboard_id)), 9999);
    }

    showLeaderboardOnSignIn = false;
  }

  @Override
  public void onSignInFailed() {
    ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));

    showLeaderboardOnSignIn = false;
  }

  /**
   * Stays null when no network was found at start; startGame reads that to size the board.
   */
  AdView bannerAd;
  InterstitialAd interstitialAd;

  /**
   * Loads a smart banner into the admob container, only when an active network is reported.
   */
  void loadBannerAd() {
    if (adsEnabled && ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
      bannerAd = new AdView(Main.this);
      bannerAd.setAdUnitId(getString(R.string.adMob_smart));
      bannerAd.setAdSize(AdSize.SMART_BANNER);
      ((ViewGroup) findViewById(R.id.admob)).addView(bannerAd);
      AdRequest.Builder requestBuilder = new AdRequest.Builder();
      bannerAd.loadAd(requestBuilder.build());
    }
  }

  /**
   * Builds a new interstitial on each call; its listener shows it the moment it loads.
   */
  void loadInterstitialAd() {
    if (adsEnabled && ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
      interstitialAd = new InterstitialAd(Main.this);
      interstitialAd.setAdUnitId(getString(R.string.adMob_interstitial));
      AdRequest.Builder requestBuilder = new AdRequest.Builder();
      interstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          interstitialAd.show();
        }
      });
      interstitialAd.loadAd(requestBuilder.build());
    }
  }

  /**
   * Reapplies immersive fullscreen each time the window regains focus, on API 19 and later; older
   * versions get only the fullscreen flag set in onCreate.
   */
  @Override
  @TargetApi(19)
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  /**
   * Sets up preferences, the banner, looping music, sounds and fonts, then waits on the main
   * screen for onClick.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefsEditor = prefs.edit();

    showScreen(R.id.main);

    if (adsEnabled) {
      loadBannerAd();
    }

    // Created outside the try, so the player exists for the mute switch, onPause, onResume and
    // onDestroy even if loading fails; a failure is swallowed and no music plays.
    music = new MediaPlayer();
    if (musicEnabled) {
      try {
        AssetFileDescriptor afd = getAssets().openFd("snd_bg.mp3");
        music.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();

        music.setAudioStreamType(AudioManager.STREAM_MUSIC);
        music.setLooping(true);
        // Starts silent; the volume is raised below only when mute is off.
        music.setVolume(0f, 0f);
        music.prepare();
        music.start();
      } catch (Exception e) {
      }
    }

    // The listener is attached after the switch is restored, so this setChecked does not write the
    // preference again.
    if (prefs.getBoolean("mute", false)) {
      ((Switch) findViewById(R.id.config_mute)).setChecked(true);
    } else {
      music.setVolume(0.2f, 0.2f);
    }

    ((Switch) findViewById(R.id.config_mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean muted) {
        prefsEditor.putBoolean("mute", muted);
        prefsEditor.commit();
        if (muted) {
          music.setVolume(0f, 0f);
        } else {
          music.setVolume(0.2f, 0.2f);
        }
      }
    });

    // Up to 3 sounds play at once; the load ids are kept for play calls. An IOException skips the
    // remaining loads, leaving their ids at 0.
    soundPool = new SoundPool(maxSoundStreams, AudioManager.STREAM_MUSIC, 0);
    try {
      AssetFileDescriptor afd = getAssets().openFd("snd_move.mp3");
      moveSoundId = soundPool.load(afd, 1);
      afd.close();
      afd = getAssets().openFd("snd_crush.mp3");
      crushSoundId = soundPool.load(afd, 1);
      afd.close();
      afd = getAssets().openFd("snd_result.mp3");
      resultSoundId = soundPool.load(afd, 1);
      afd.close();
      afd = getAssets().openFd("snd_info.mp3");
      timeUpSoundId = soundPool.load(afd, 1);
      afd.close();
    } catch (IOException e) {
    }

    Typeface font = Typeface.createFromAsset(getAssets(), "CooperBlack.otf");
    ((TextView)findViewById(R.id.txt_result)).setTypeface(font);
    ((TextView)findViewById(R.id.txt_high_result)).setTypeface(font);
    ((TextView)findViewById(R.id.loading)).setTypeface(font);

    font = Typeface.createFromAsset(getAssets(), "BankGothic.ttf");
    ((TextView)findViewById(R.id.txt_tap)).setTypeface(font);
  }

  /**
   * Dispatches button and screen taps by view id.
   */
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_start:
        startGame();
        break;
      case R.id.result:
        showScreen(R.id.main);
        break;
      case R.id.btn_config:
        showScreen(R.id.config);
        break;
      case R.id.btn_sign:
        // After signing out, onSignInFailed is called directly to reset the button text and the
        // leaderboard flag.
        if (getApiClient().isConnected()) {
          signOut();
          onSignInFailed();
        } else {
          beginUserInitiatedSignIn();
        }
        break;
      case R.id.btn_leaderboard:
        // The flag is read by onSignInSucceeded, called directly when already connected or by the
        // sign-in flow otherwise.
        showLeaderboardOnSignIn = true;
        if (getApiClient().isConnected()) {
          onSignInSucceeded();
        } else {
          beginUserInitiatedSignIn();
        }
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Only the menu leaves the activity; the loading screen has no case, so back is ignored there.
    switch (currentScreen) {
      case R.id.main:
        super.onBackPressed();
        break;
      case R.id.game:
        // Leaving mid-round cancels every pending task and the running animation, with listeners
        // removed first so no callback restarts the loop.
        showScreen(R.id.main);
        handler.removeCallbacks(timeUpTask);
        handler.removeCallbacks(dropTilesTask);
        handler.removeCallbacks(showResultTask);
        if (currentAnimator != null) {
          currentAnimator.removeAllListeners();
          currentAnimator.cancel();
        }
        break;
      case R.id.config:
      case R.id.result:
        showScreen(R.id.main);
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // Stops pending tasks so none runs after the activity is gone, then releases the players and
    // the banner.
    super.onDestroy();
    handler.removeCallbacks(timeUpTask);
    handler.removeCallbacks(dropTilesTask);
    handler.removeCallbacks(showResultTask);
    music.release();
    soundPool.release();
    if (adsEnabled && bannerAd != null) {
      bannerAd.destroy();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Silences music when the activity leaves the foreground; skipped when it is finishing.
    if (musicEnabled && !isFinishing()) {
      music.setVolume(0f, 0f);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Brings back the volume that onPause took, unless the player muted the music.
    if (musicEnabled && !prefs.getBoolean("mute", false)) {
      music.setVolume(0.2f, 0.2f);
    }
  }
}
