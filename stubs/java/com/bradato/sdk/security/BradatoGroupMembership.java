/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.security;

public class BradatoGroupMembership {

    private final BradatoPrincipalKey member;
    private final BradatoPrincipalKey group;

    public BradatoGroupMembership(BradatoPrincipalKey member, BradatoPrincipalKey group) {
        this.member = member;
        this.group = group;
    }

    public BradatoPrincipalKey getGroupKey() {
        return group;
    }
}
