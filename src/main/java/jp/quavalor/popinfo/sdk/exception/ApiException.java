/*
 * An IOException that carries a code string next to its message, so callers can tell failures
 * apart by code.
 */
package jp.quavalor.popinfo.sdk.exception;

import java.io.IOException;

public final class ApiException extends IOException {
    /**
     * Set once by the constructor and only read through getCode.
     */
    private String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
