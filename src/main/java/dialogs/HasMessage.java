/*
 * Contract for types that expose a message string.
 */
package dialogs;

public interface HasMessage {
    String getMessage();
}
