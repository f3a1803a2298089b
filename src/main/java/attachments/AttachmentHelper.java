package attachments;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Attachments inside the text box (rule type 26). Nothing in the app hands it a value yet, so the
 * callback is not called; pause/resume follow the activity's life cycle.
 */
public class AttachmentHelper {
    private final AppCompatActivity activity;
    private final ResultCallback callback;
    private boolean paused;

    public AttachmentHelper(AppCompatActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
