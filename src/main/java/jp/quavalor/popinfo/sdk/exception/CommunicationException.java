/*
 * An IOException built either from a plain message or by wrapping an underlying cause.
 */
package jp.quavalor.popinfo.sdk.exception;

import java.io.IOException;

public final class CommunicationException extends IOException {
    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(Throwable exception) {
        super(exception);
    }
}
