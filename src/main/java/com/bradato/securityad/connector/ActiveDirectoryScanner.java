/*
 * A principal-loading Active Directory scanner whose configuration is not built in code but
 * injected as a shared ActiveDirectoryConfig bean through setConfig. The annotations place the
 * config bean, haltOnError and the incremental options into form groups. Because cfg starts out
 * null, setConfig must be called before start or validateConfiguration, since both dereference
 * cfg.
 */
package com.bradato.securityad.connector;

import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.annotation.ScannerInfo;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.ActiveDirectoryConfig;

/**
 * Connector used to ingest security information from an Active Directory instance.
 */
@ScannerInfo(
    purpose=ScannerInfo.ScannerPurpose.PrincipalLoading,
    suggestedWorkflow = "ingestPrincipals"
)
@ConfigurationOptionInfo(
    displayName = "Active Directory - Shared Configuration",
    description = "Ingests users and groups from an Active Directory server configured via a shared ActiveDirectoryConfig bean.",
    groups = {
        @ConfigurationOptionInfo.Group(
            path = "Scanner",
            propertyNames = { "config"}
        ),
        @ConfigurationOptionInfo.Group(
            path = "Advanced",
            propertyNames = { "haltOnError"}
        ),
        @ConfigurationOptionInfo.Group(
            path = { "Scanner", "Incremental" },
            propertyNames = {"incrementalModeActivated", "incrementalDirectory", "incrementalDeletes"}
        )
    }
)
public class ActiveDirectoryScanner extends AbstractActiveDirectoryScanner {


  /**
   * Class constructor. The configuration is set through {@link #setConfig(ActiveDirectoryConfig)}.
   */
  public ActiveDirectoryScanner() {
    // cfg stays null until setConfig is called.
    cfg = null;
  }

  // Made public and annotated so the configuration form can pick the shared bean by name.
  @Override
  @ConfigurationOption(
      longOpt = "config",
      displayName = "Active Directory Config Bean",
      formEntryClass="com.bradato.gwt.model.form.client.entries.SpringBeanNameEntry"
  )
  public AbstractDirectoryConfig getConfig() {
    return cfg;
  }

  // Accepts only ActiveDirectoryConfig, which is narrower than the field's AbstractDirectoryConfig
  // type.
  public void setConfig(ActiveDirectoryConfig cfg) {
    this.cfg = cfg;
  }
}
