/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.error;

public enum SecurityAdError implements ErrorCode {
    ERROR, ACL_SERVICE_CONNECT_ERROR, ACL_SERVICE_DOWN, FATAL_ACL_SERVICE_ERROR, NON_FATAL_ACL_SERVICE_ERROR, ACL_SERVICE_WARNING
}
