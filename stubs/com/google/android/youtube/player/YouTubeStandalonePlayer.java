// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer: with no YouTube app to host the
// player, the video intent is a plain ACTION_VIEW of the video's watch URL (the API key is not used).
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        Uri video = new Uri.Builder().scheme("https").authority("www.youtube.com").path("watch")
                .appendQueryParameter("v", videoId).build();
        return new Intent(Intent.ACTION_VIEW, video);
    }
}
