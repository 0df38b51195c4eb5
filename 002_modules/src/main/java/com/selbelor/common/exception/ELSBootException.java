package com.selbelor.common.exception;

/** A refusal of this module, with a message for the user. */
public class ELSBootException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ELSBootException(String message) {
        super(message);
    }
}
