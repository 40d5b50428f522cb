// Stand-in for com.google.android.youtube.player.YouTubeIntents (YouTube Android Player API, not
// usable here): the YouTube app is never reported as present, so callers take their fallback.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    public static boolean canResolvePlayVideoIntentWithOptions(Context context) {
        return false;
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}
