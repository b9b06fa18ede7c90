/*
 * Exposes the individual Active Directory connection settings of a principal-loading scanner as
 * separate configuration properties: bind user, bind password, LDAP URI, user and group search
 * bases and filters, query page size and security realm. Each getter and setter reads or writes
 * the matching field of the inherited cfg object, so the values live only in cfg. Every accessor
 * dereferences cfg, so cfg has to be set before any property is read or written. Two deprecated
 * setters keep the older names url and realmId working by passing their values to the current
 * setters.
 */
package com.bradato.securityad.connector;

import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.annotation.ScannerInfo;

/**
 * The property names listed in each group are the bean-style names of the accessor pairs below;
 * for example, ldapUri matches getLdapUri and setLdapUri.
 */
@ScannerInfo(purpose = ScannerInfo.ScannerPurpose.PrincipalLoading, suggestedWorkflow = "ingestPrincipals")
@ConfigurationOptionInfo(displayName = "Active Directory", description = "Ingests users and groups from an Active Directory server configured via individual Active Directory properties.", groups = {
        @ConfigurationOptionInfo.Group(path = "Scanner", propertyNames = {"ldapUri", "bindDn", "bindPassword", "securityRealmId",
                "groupSearchBase", "groupSearchFilter", "userSearchBase", "userSearchFilter"}),
        @ConfigurationOptionInfo.Group(path = "Advanced", propertyNames = {"queryPageSize", "haltOnError"}),
        @ConfigurationOptionInfo.Group(path = {"Scanner", "Incremental"}, propertyNames = { "incrementalModeActivated",
                "incrementalDirectory", "incrementalDeletes"
        })
})
public class ActiveDirectoryScannerViaProperties extends AbstractActiveDirectoryScanner {

    //Bind User
    @ConfigurationOption(longOpt="bind-dn", displayName="Bind User", description="Active Directory user with search permission")
    public String getBindDn(){
        return cfg.getBindDn();
    }

    public void setBindDn(String bindDn) {
        cfg.setBindDn(bindDn);
    }

    //bindPassword
    @ConfigurationOption(longOpt="bind-password", displayName="Bind Password", formEntryClass="com.bradato.gwt.model.form.client.entries.PasswordEntry")
    public String getBindPassword(){
        return cfg.getBindPassword();
    }

    public void setBindPassword(String bindPassword) {
        cfg.setBindPassword(bindPassword);
    }

    //Ldap Uri
    @ConfigurationOption(longOpt="ldap-uri", displayName="LDAP URI")
    public String getLdapUri(){
        // The property is called ldapUri, but the value is kept in cfg's url field, so getLdapUri
        // and setUrl read and write the same value.
        return cfg.getUrl();
    }

    public void setLdapUri(String ldapUri) {
        cfg.setUrl(ldapUri);
    }

    // This older name writes the same cfg field as setLdapUri, so a configuration that sets either
    // url or ldapUri gives the same result.
    @Deprecated
    public void setUrl(String ldapUri) {
        this.setLdapUri(ldapUri);
    }

    //User Search Base
    @ConfigurationOption(longOpt="user-search-base", displayName="User Search Base")
    public String getUserSearchBase(){
        return cfg.getUserSearchBase();
    }

    public void setUserSearchBase(String searchBase) {
        cfg.setUserSearchBase(searchBase);
    }

    //User Search Filter
    @ConfigurationOption(longOpt="user-search-filter", displayName="User Search Filter")
    public String getUserSearchFilter(){
        return cfg.getUserSearchFilter();
    }

    public void setUserSearchFilter(String searchFilter) {
        cfg.setUserSearchFilter(searchFilter);
    }

    //Group Search Filter
    @ConfigurationOption(longOpt="group-search-filter", displayName="Group Search Filter")
    public String getGroupSearchFilter(){
        return cfg.getGroupSearchFilter();
    }

    public void setGroupSearchFilter(String groupSearchFilter) {
        cfg.setGroupSearchFilter(groupSearchFilter);
    }

    //QueryPageSize
    @ConfigurationOption(longOpt="page-size", displayName="LDAP Query Page Size")
    public int getQueryPageSize(){
        // The page size is kept in cfg as pagingSize; this accessor pair only renames it.
        return cfg.getPagingSize();
    }

    public void setQueryPageSize(int queryPageSize) {
        cfg.setPagingSize(queryPageSize);
    }


    //securityRealmId
    @ConfigurationOption(longOpt="realm-id", displayName="Security Realm ID")
    public String getSecurityRealmId(){
        // The security realm ID is kept in cfg's realmId field.
        return cfg.getRealmId();
    }

    public void setSecurityRealmId(String securityRealmId) {
        cfg.setRealmId(securityRealmId);
    }

    // Keeps the older realmId name working by calling setSecurityRealmId, so both names write
    // cfg's realmId.
    @Deprecated
    public void setRealmId(String securityRealmId) {
        setSecurityRealmId(securityRealmId);
    }

    // This setter appears before its getter; the pair still forms the groupSearchBase property
    // listed in the Scanner group.
    public void setGroupSearchBase(String groupSearchBase) {
        cfg.setGroupSearchBase(groupSearchBase);
    }

    @ConfigurationOption(longOpt="group-search-base", displayName="Group Search Base")
    public String getGroupSearchBase(){
        return cfg.getGroupSearchBase();
    }
}
