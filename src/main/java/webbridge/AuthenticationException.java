package webbridge;

import bridge.BridgeError;

/** Exception thrown if the server reported an authentication error.<p>
*
* The exception holds a flag telling whether the request may be retried.</p>
* 
* */
class AuthenticationException extends BridgeError {
    /**
     * Defaults to false and no constructor changes it. Throwers set it when a fresh login may
     * help, and doHttpRequest retries only when it is true.
     */
    private boolean retryable;

    public AuthenticationException() {
        super("ERROR_AUTHENTICATION_ERROR", "Authentication Failure");
    }

    /**
     * Passes the {@code cause} to the new AuthenticationException.
     * @param cause the causing exception
     */
    public AuthenticationException(Exception cause) {
        this();
        // The code and message come from the no-argument constructor, so only the cause differs
        // between the two forms.
        initCause(cause);
    }

    /**
     * Convenience method to query value of flag indicating if the operation that caused the Authentication failure is retryable.
     * @return true if retryable.
     */
    public boolean getRetryable() {
        return retryable;
    }

    /**
     * Sets the flag that indicates if the operation may be retried.
     * @param retryable true if a new authentication may fix the problem.
     */
    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }
}
