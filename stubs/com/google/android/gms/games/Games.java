// Stand-in for the Play Games leaderboards (a sign-in service, not rebuilt here): j keeps the best
// score that each signed-in client submitted to each leaderboard id and puts it on the Intent that
// opens that leaderboard.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.b.a.a.a;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Games {
  public static final Leaderboards j = new Leaderboards();

  public static final class Leaderboards {
    private final Map<List<Object>, Long> best = new HashMap<>();

    /** Submits a score to leaderboard id. */
    public void a(a.Client client, String id, long score) {
      List<Object> key = Arrays.asList(client, id);
      if (!best.containsKey(key) || best.get(key) < score) {
        best.put(key, score);
      }
    }

    /** The Intent that shows leaderboard id, with the best score submitted as extra "score". */
    public Intent a(a.Client client, String id) {
      Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
      intent.putExtra("leaderboard", id);
      Long score = best.get(Arrays.asList(client, id));
      if (score != null) {
        intent.putExtra("score", (long) score);
      }
      return intent;
    }
  }
}
