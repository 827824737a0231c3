/*
 * Checked exception that carries only a message text, with no cause.
 */
package com.prisanex.ccas.model.exception;

public class RequestFailedException extends Exception {
    public RequestFailedException(String msg) {
        super(msg);
    }
}
