package com.bradato.securityad;

/**
 * Settings of a standard LDAP directory: inetOrgPerson users named by uid and identified by entryUUID;
 * groupOfNames groups identified and named by cn, with their members' DNs in member.
 */
public class LdapDirectoryConfig extends AbstractDirectoryConfig {

    public LdapDirectoryConfig() {
        super(new DirectorySchema("inetOrgPerson", "groupOfNames", "entryUUID", "uid", "cn", "cn", "member"));
    }
}
