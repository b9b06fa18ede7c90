/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk;

import com.bradato.sdk.error.ErrorCode;

/**
 * A failure with an error code; the message is built with String.format.
 */
public class BradatoException extends Exception {

    private final ErrorCode errorCode;

    public BradatoException(ErrorCode errorCode, String format, Object... args) {
        this(errorCode, null, format, args);
    }

    public BradatoException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
