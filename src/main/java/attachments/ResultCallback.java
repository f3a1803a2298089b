package attachments;

/** Receives the value an attachment helper produced. */
public interface ResultCallback {
    void onResult(int resultCode, String data);
}
