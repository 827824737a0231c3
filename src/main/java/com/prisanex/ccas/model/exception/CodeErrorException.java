package com.prisanex.ccas.model.exception;

/**
 * Carries a server error code or an HTTP status code that the screens turn into their messages.
 */
public class CodeErrorException extends Exception {

    private int code;

    public CodeErrorException(int code) {
        super("Code Error: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
