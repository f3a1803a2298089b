/*
 * Contract for types that expose a numeric error code.
 */
package dialogs;

public interface HasErrorCode {
    int getErrorCode();
}
