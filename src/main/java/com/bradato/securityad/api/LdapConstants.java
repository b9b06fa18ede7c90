/*
 * Adds one attribute name for principal membership to the shared directory constants.
 */
package com.bradato.securityad.api;

public interface LdapConstants extends DirectoryConstants {

    public static final String BRADATO_PRINCIPAL_MEMBERS_ATTRIBUTE = "bradatoPrincipalMemmbers";

}
