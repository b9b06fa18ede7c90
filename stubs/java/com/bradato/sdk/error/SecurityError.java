/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.error;

public enum SecurityError implements ErrorCode {
    DOCUMENT_HAS_NO_SECURITY_ACCESS_DATA, INVALID_CONFIGURATION, AUTH_FAILED, COMMUNICATION_ERROR, CONFIGURATION_ERROR, USER_DIRECTORY_ERROR
}
