/*
 * Accumulates FormExceptions in insertion order so several field errors travel as one exception;
 * FormValidator throws it only when the list is non-empty.
 */
package http;

import java.util.Collection;
import java.util.LinkedList;

public class MultiFormException extends Exception {
    private final LinkedList<FormException> exceptions = new LinkedList<>();

    public void addFormException(FormException ex) {
        exceptions.add(ex);
    }
    
    public Collection<FormException> getExceptions() {
        return exceptions;
    }
    
    public boolean isEmpty() {
        return exceptions.isEmpty();
    }
    
}
