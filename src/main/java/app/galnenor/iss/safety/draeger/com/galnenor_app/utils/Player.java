package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;
import android.media.MediaPlayer;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

/**
 * Static helper with no instances.
 */
public class Player {
    private Player() {
    }

    /**
     * Plays a short tone with a completion listener that releases the MediaPlayer instance.
     *
     * @param tones    the type of tone to play
     * @param activity the activity context
     */
    public static void play(Tones tones, Activity activity) {
        MediaPlayer player = MediaPlayer.create(activity, R.raw.accept);

        // The accept player is released before the decline one is created, so only one player
        // stays alive. It is released when playback completes.
        if (tones == Tones.FAIL) {
            player.release();
            player = MediaPlayer.create(activity, R.raw.decline);
        }

        player.setOnCompletionListener(mp -> mp.release());
        player.start();
    }
}
