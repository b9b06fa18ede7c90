/*
 * Crawls a Windows file system through the inherited AclFileScanner, but gets each resource's
 * access control list from a separate ACL service instead of reading it locally.
 * validateConfiguration checks the service protocol, host and port. start builds an
 * AclServiceClient from those three values before handing over to the superclass, so getAcl
 * depends on start having run first unless permissions are excluded. Before each lookup, getAcl
 * rewrites the resource ID with the remotePathPatterns regex map. Failures are rethrown as
 * BradatoException with ACL-service or configuration error codes.
 */
package com.bradato.securityad.connector;

import com.bradato.connector.AclFileScanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityAdError;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.securityad.aclservice.AclServiceClient;
import com.bradato.util.StringUtils;

import java.util.Map;

/**
 * A scanner that can crawl windows file systems and analyze the access control lists associated with each file and folder.
 *
 * The Windows ACL information is retrieved from a separate ACL service, reached via the configured
 * protocol, host and port.
 */
@ConfigurationOptionInfo( displayName="Windows File System", description="Crawls a windows file system and converts discovered files to BradatoDocuments.", groups= {
        @ConfigurationOptionInfo.Group( path="Scanner", propertyNames={"startDirectory", "followSymbolicLinks", "maxDepth", "maxFileSize", "wildcardFilter", "wildcardExcludeFilter"}),
        @ConfigurationOptionInfo.Group( path={"Scanner", "Incremental"}, propertyNames={"incrementalModeActivated", "incrementalDirectory", "incrementalDeletes"}),
        @ConfigurationOptionInfo.Group( path={"Scanner", "Advanced"}, propertyNames={"deleteAfterCrawl", "moveToAfterCrawl"}),
        @ConfigurationOptionInfo.Group( path="Security", propertyNames={"excludePermissions", "securityRealmId", "aclServiceHost", "aclServicePort", "aclServiceProtocol"}),
        @ConfigurationOptionInfo.Group( path={"Security", "Advanced"}, propertyNames={"remotePathPatterns"}),
        @ConfigurationOptionInfo.Group( path="Hidden", propertyNames={"output", "filename", "sourcePath", "size", "date", "uriField", "uriPrefix"}),
})
public class ServiceBasedWindowsAclFileScanner extends AclFileScanner{

    private String aclServiceProtocol = "http";  // the default protocol is HTTP
    private String aclServiceHost = null;    // no default service host; must be provided by the User
    // The value -1 marks the port as unset; validateConfiguration rejects any port of zero or
    // below.
    private int aclServicePort = -1;

    // Stays null until start succeeds.
    private AclServiceClient client = null;
    // Keys are regular expressions and values are their replacement strings; when the map is null,
    // resource IDs reach the service unchanged.
    private Map<String, String> resourceIdPatterns = null;

    @Override
    public void start() throws BradatoException {
        try {
            // The client is created before super.start() runs, so it already exists when the
            // inherited start logic begins. If creation fails, the superclass start is never
            // reached.
            this.client = AclServiceClient.getClient(this.aclServiceProtocol, this.aclServiceHost, this.aclServicePort);
        } catch (BradatoException ex) {
            // The original failure is kept as the cause, and the connect-specific error code
            // replaces its own code.
            throw new BradatoException(SecurityAdError.ACL_SERVICE_CONNECT_ERROR, ex, "Error while trying to connect to the ACL Service.");
        }
        super.start();
    }
    
    // Applies every pattern in turn, each to the output of the one before, so overlapping patterns
    // depend on the map's iteration order. For example, the key ^/data with the value /mnt/data
    // turns /data/a.txt into /mnt/data/a.txt. Because replaceAll is used, $ and \ in a value are
    // treated as replacement syntax.
    protected String resolveRemoteResourceId(String resourceId) {
        if (this.resourceIdPatterns != null){
            String orig = resourceId;
            for (Map.Entry<String, String> e : this.resourceIdPatterns.entrySet()){
                resourceId = resourceId.replaceAll(e.getKey(), e.getValue());
            }
            // Logged only when patterns are configured, showing both the original and the
            // rewritten ID.
            log.trace("%s converted to %s", orig, resourceId);
        }
        return resourceId;
    }
    /**
     * Returns the ACL for the resource from the ACL service, or null when permissions are excluded.
     */
    public BradatoAcl getAcl(String resourceId) throws BradatoException {
        try {
            // When excludePermissions is true, the client is never called, so this path works even
            // if start did not create a client.
            return this.excludePermissions ? null : this.client.getAcl(this.resolveRemoteResourceId(resourceId));
        } catch (BradatoException ex) {
            // A BradatoException is rethrown as it is, so its error code is kept rather than
            // replaced by the fatal code below.
            throw ex;
        } catch (Exception ex) {
            // The message reports the ID as received, before pattern rewriting.
            throw new BradatoException(SecurityAdError.FATAL_ACL_SERVICE_ERROR, ex, "Error occurred while retrieving ACL for resource, ID='%s'.", resourceId);
        }
    }
    
    @Override
    public void validateConfiguration() throws BradatoException {
        // The inherited checks run first, and their exceptions pass through unwrapped.
        super.validateConfiguration();
        try {
            // The protocol is compared after lowercasing, because the setter stores it in lower
            // case.
            if (!AclServiceClient.isSupportedProtocol(this.getAclServiceProtocol())) {
                throw new BradatoException(SecurityError.CONFIGURATION_ERROR, "Invalid protocol specified: '%s'.", this.getAclServiceProtocol());
            }
            if (StringUtils.isEmpty(this.getAclServiceHost())) {
                throw new BradatoException(SecurityError.CONFIGURATION_ERROR, "The ACL service host parameter value was null or empty.");
            }
            // This also catches the default of -1 when no port was configured.
            if (this.getAclServicePort() <= 0) {
                throw new BradatoException(SecurityError.CONFIGURATION_ERROR, "No valid ACL service port was provided.");
            }
        } catch (BradatoException ex) {
            // Each failure above is logged and then wrapped again under a generic configuration
            // error, with the specific message kept as the cause.
            log.error(ex);
            throw new BradatoException(SecurityError.CONFIGURATION_ERROR, ex, "Configuration error detected.");
        }
    }
    
//////////////////////////////////////////////////////////////////////////////////////////
// BEANS for Service Details:
//////////////////////////////////////////////////////////////////////////////////////////    
    
    
    @ConfigurationOption(longOpt="acl-service-protocol", displayName="ACL Service Protocol", formEntryClass= "com.bradato.gwt.model.form.client.entries.EnableHttpsEntry")
    public String getAclServiceProtocol() {
        return aclServiceProtocol;
    }

    public void setAclServiceProtocol(String aclServiceProtocol) {
        // Lowercasing means that a value such as HTTPS is stored as https; a null argument throws
        // NullPointerException here.
        this.aclServiceProtocol = aclServiceProtocol.toLowerCase();
    }

    @ConfigurationOption(longOpt="acl-service-host", displayName="ACL Service Host")
    public String getAclServiceHost() {
        return aclServiceHost;
    }

    public void setAclServiceHost(String aclServiceHost) {
        this.aclServiceHost = aclServiceHost;
    }

    @ConfigurationOption(longOpt="acl-service-port", displayName="ACL Service Port")
    public int getAclServicePort() {
        return aclServicePort;
    }

    public void setAclServicePort(int aclServicePort) {
        this.aclServicePort = aclServicePort;
    }

    // Stores the caller's map reference itself, so later changes to that map affect the rewriting
    // in resolveRemoteResourceId.
    public void setRemotePathPatterns(Map<String, String> resourceIdFieldPatterns) {
        this.resourceIdPatterns = resourceIdFieldPatterns;
    }
    
    // Unlike the other options here, this one declares no longOpt.
    @ConfigurationOption(displayName="Remote Path Patterns", description="Contains a map of regular expression that are applied to all document ids.", formEntryClass="com.bradato.gwt.model.form.client.entries.String2StringMapEntry")    
    public Map<String, String> getRemotePathPatterns() {
        return resourceIdPatterns;
    }    
}
