/*
 * Checked exception carrying only a message. The message screen catches and logs it.
 */
package jp.quavalor.popinfo.sdk.exception;

public final class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
