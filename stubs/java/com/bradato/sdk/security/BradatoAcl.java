/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.security;

import java.util.List;

/**
 * The principals that may read a document.
 */
public class BradatoAcl {

    private final List<BradatoPrincipalKey> principals;

    public BradatoAcl(List<BradatoPrincipalKey> principals) {
        this.principals = principals;
    }

    @Override
    public String toString() {
        return "BradatoAcl" + principals;
    }
}
