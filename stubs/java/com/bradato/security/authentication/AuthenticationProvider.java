/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.security.authentication;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;

public interface AuthenticationProvider {
    BradatoPrincipal authenticate(String username, String password) throws BradatoException;
}
