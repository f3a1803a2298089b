package bridge;

/** The work of one bridge call, run off the UI thread. */
public abstract class BridgeCallback {
    /**
     * @return the payload sent back by {@link BridgeApi#execute}; a thrown exception is sent as the error
     */
    public abstract String execute();
}
