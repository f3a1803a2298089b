package audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/** Plays one audio file at a time. A file that cannot be loaded is logged and not played. */
public class AudioPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    /** Prepares the file for {@link #play()}, dropping whatever was loaded before. */
    public void load(String path) {
        player.reset();
        try {
            player.setDataSource(path);
            player.prepare();
            prepared = true;
        } catch (IOException e) {
            Log.e("AudioPlayer", "Cannot load " + path, e);
            prepared = false;
        }
    }

    public void play() {
        if (prepared) {
            player.start();
        }
    }

    public void stop() {
        if (prepared && player.isPlaying()) {
            player.stop();
        }
        player.reset();
        prepared = false;
    }
}
