/*
 * Checked exception holding one field's validation error message.
 */
package http;

public class FormException extends Exception {
    public FormException(String message) {
        super(message);
    }
}
