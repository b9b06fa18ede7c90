/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.error;

/**
 * The type that the error code enums share.
 */
public interface ErrorCode {
    String name();
}
