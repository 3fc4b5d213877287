/*
 * Carries only a message. Because it is a Throwable, callers must catch it by its own type or as
 * Throwable.
 */
package com.dorderia.errors;

/**
 * The SDK's checked error. It extends Throwable rather than Exception, so that callers
 * which catch Exception still handle it on its own.
 */
public class MktoException extends Throwable {

    public MktoException(String message) {
        super(message);
    }
}
