/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.security;

import java.util.Objects;

/**
 * Identifies a principal within a security realm.
 */
public class BradatoPrincipalKey {

    private final String realmId;
    private String principalId;

    public BradatoPrincipalKey(String realmId, String principalId) {
        this.realmId = realmId;
        this.principalId = principalId;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BradatoPrincipalKey && Objects.equals(realmId, ((BradatoPrincipalKey) o).realmId)
                && Objects.equals(principalId, ((BradatoPrincipalKey) o).principalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmId, principalId);
    }

    @Override
    public String toString() {
        return realmId + ":" + principalId;
    }
}
