/*
 * A principal-loading scanner whose whole directory configuration comes from one shared
 * LdapDirectoryConfig bean rather than from separate properties. The constructor clears the
 * inherited cfg, so cfg holds a configuration only after setConfig is called; getConfig returns
 * null before that. The single exposed property, config, uses a bean-name form entry, so the
 * configuration is chosen by referring to a bean.
 */
package com.bradato.securityad.connector;

import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.annotation.ScannerInfo;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.LdapDirectoryConfig;

@ScannerInfo(purpose = ScannerInfo.ScannerPurpose.PrincipalLoading, suggestedWorkflow ="ingestPrincipals")
@ConfigurationOptionInfo(displayName = "Ldap - Shared Configuration", description = "Ingests users and groups from an Ldap server configured via a shared LdapDirectoryConfig bean.", groups = {
        @ConfigurationOptionInfo.Group(path = "Scanner", propertyNames = {"config"}),
        @ConfigurationOptionInfo.Group(path = "Advanced", propertyNames = "haltOnError"),
        @ConfigurationOptionInfo.Group(path = {"Scanner", "Incremental"}, propertyNames = { "incrementalModeActivated",
                "incrementalDirectory", "incrementalDeletes"
        })
})
public class LdapScanner extends AbstractLdapScanner {

    /**
     * Public no-arg constructor that clears the inherited cfg field; the config is supplied through setConfig
     */
    public LdapScanner() {
        this.cfg = null;
    }

    @Override
    @ConfigurationOption(longOpt="config", displayName="Ldap Config Bean",  formEntryClass = "com.bradato.gwt.model.form.client.entries.SpringBeanNameEntry")
    public AbstractDirectoryConfig getConfig() {
        // The return type is AbstractDirectoryConfig, while setConfig accepts only
        // LdapDirectoryConfig, so the value returned is whatever LdapDirectoryConfig was last set.
        return this.cfg;
    }

    public void setConfig(LdapDirectoryConfig cfg) {
        this.cfg = cfg;
    }

}
