package com.bratador.agent;

/**
 * Unchecked. BratadorClassAgent rethrows it instead of swallowing it like other errors.
 */
public class BratadorTransformException extends RuntimeException {
    public BratadorTransformException(String msg) {
        super(msg);
    }

    public BratadorTransformException(Exception e) {
        super(e);
    }

    public BratadorTransformException(String msg, Exception e) {
        super(msg, e);
    }
}
