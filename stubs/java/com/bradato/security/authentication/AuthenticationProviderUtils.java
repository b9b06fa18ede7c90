/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.security.authentication;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.BradatoLogger;

public final class AuthenticationProviderUtils {

    private AuthenticationProviderUtils() {
    }

    public static void logAuthSuccess(BradatoLogger log, BradatoPrincipal principal) {
        log.trace("Authenticated %s", principal);
    }
}
