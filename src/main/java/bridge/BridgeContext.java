package bridge;

/** The page a bridge answers to. */
public interface BridgeContext {
    /** Runs the script in the page; may be called from any thread. */
    void evaluate(String script);
}
