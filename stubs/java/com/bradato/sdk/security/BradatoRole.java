/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.security;

public class BradatoRole {

    private final String name;

    public BradatoRole(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BradatoRole && name.equals(((BradatoRole) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
