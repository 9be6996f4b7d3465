// Stand-in for the Play Games leaderboards (a sign-in service, not rebuilt here): Leaderboards
// keeps the best score that each signed-in client submitted to each leaderboard id and puts it on
// the Intent that opens that leaderboard.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Games {
  public static final Leaderboards Leaderboards = new Leaderboards();

  public static final class Leaderboards {
    private final Map<List<Object>, Long> best = new HashMap<>();

    public void submitScore(GoogleApiClient apiClient, String id, long score) {
      List<Object> key = Arrays.asList(apiClient, id);
      if (!best.containsKey(key) || best.get(key) < score) {
        best.put(key, score);
      }
    }

    /** The Intent that shows leaderboard id, with the best score submitted as extra "score". */
    public Intent getLeaderboardIntent(GoogleApiClient apiClient, String id) {
      Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
      intent.putExtra("leaderboard", id);
      Long score = best.get(Arrays.asList(apiClient, id));
      if (score != null) {
        intent.putExtra("score", (long) score);
      }
      return intent;
    }
  }
}
