/*
 * Active Directory names layered on DirectoryConstants: attribute names such as memberOf and
 * displayName, a control OID string, a primary group attribute and a built-in group name.
 */
package com.bradato.securityad.api;

/**
 * Active Directory-specific constants
 */
public interface ActiveDirectoryConstants extends DirectoryConstants {

    public static final String MEMBEROF_ATTRIBUTE = "memberOf";

    public static final String NAME_ATTRIBUTE = "name";
    
    public static final String SHOW_DELETED_OBJECTS = "1.2.840.113556.1.4.417";
    
    public static final String PRIMARY_GROUP_ID = "PrimaryGroupID";
    
    public static final String DOMAIN_AUTHENTICATED_USERS_GROUP = "Authenticated Users";
    
    public static final String DISPLAY_NAME_ATTRIBUTE = "displayName";
}
