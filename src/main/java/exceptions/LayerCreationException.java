/*
 * A checked exception carrying only a message; callers must catch or declare it.
 */
package exceptions;

public class LayerCreationException extends Exception {
    public LayerCreationException(String message) {
        super(message);
    }
}
