/*
 * Shared string constants for directory queries: attribute names for update sequence numbers,
 * deletion markers, distinguished names, principal ids and account names, plus built-in group and
 * user names, an authentication method name and object class values. Interfaces that extend this
 * one, such as the Active Directory and LDAP constants, inherit all of these names.
 */
package com.bradato.securityad.api;

/**
 * Constants used for indexing various directories (i.e. identity providers).
 */
public interface DirectoryConstants {
    
    public static final String USN_CHANGED_ATTRIBUTE = "USNChanged";
    
    public static final String HIGHEST_USN_ATTRIBUTE = "highestCommittedUSN";
    
    public static final String CN_DELETED_OBJECTS = "CN=Deleted Objects";
    
    public static final String IS_DELETED_OBJECT = "isDeleted";
    
    public static final String DN_ATTRIBUTE = "distinguishedName";
    
    public static final String DOMAIN_ADMINS_GROUP = "Domain Admins";

    public static final String DOMAIN_USERS_GROUP = "Domain Users";
    
    public static final String DOMAIN_ANONYMOUS_USER = "Anonymous";
    
    public static final String AUTH_METHOD_SIMPLE = "simple";

    public static final String PRINCIPAL_ID_ATTR = "objectSid";

    public static final String PRINCIPAL_NAME_ATTR = "sAMAccountName";
    
    public static final String OBJECT_CLASS_USER = "user";
    
    public static final String OBJECT_CLASS_GROUP = "group";

}
