/*
 * Client for an ACL service reached over HTTP or HTTPS at a fixed protocol, host and port.
 * Instances come only from getClient, which validates the address in the private constructor and
 * then pings the service, so a returned client has answered alive once. Both requests go through
 * performGet, which unwraps XML carried as text inside a 'string' element. getAcl then drops
 * malformed or duplicate acl-entry nodes before parsing, and both replies pass through
 * processErrors, which throws on fatal errors and only logs the rest.
 */
package com.bradato.securityad.aclservice;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.SecurityAdError;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.security.api.objreport.AclReport;
import com.bradato.security.api.objreport.ErrorReport;
import com.bradato.security.api.objreport.ObjectReport;
import com.bradato.securityad.api.objreport.PingReport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class, subclasses thereof, or other collaborating classes will connect
 * to the ACL Service. This class will
 * (currently) execute two requests against the ACL Service:
 * <ul>
 * <li>Ping it.</li>
 * <li>Perform a GET request with a particular query parameter.</li>
 * </ul>
 * 
 */
public final class AclServiceClient {

    public static final String PROTO_HTTP = "http";

    public static final String PROTO_HTTPS = "https";

    protected BradatoLogger log = BradatoLogger.getLogger(getClass());

    private String protocol = null;

    private String host = null;

    private int port = -1;
    
    /**
     * Invalid arguments throw IllegalArgumentException from the constructor before the ping,
     * outside the try. Any exception from the ping becomes ACL_SERVICE_CONNECT_ERROR, and a reply
     * whose status is not alive becomes ACL_SERVICE_DOWN.
     */
    public static AclServiceClient getClient(String protocol, String host, int port) throws BradatoException {
        AclServiceClient client = new AclServiceClient(protocol, host, port);
        boolean isAlive = false;

        try {
            isAlive = client.isServiceAlive();
        } catch (Exception ex) {
            throw new BradatoException(SecurityAdError.ACL_SERVICE_CONNECT_ERROR, ex, "Error while trying to connect to the ACL Service.");
        }

        if (!isAlive) {
            throw new BradatoException(SecurityAdError.ACL_SERVICE_DOWN, "The ACL Service is down.");
        }
        
        return client;
    }

    /**
     * Constructor
     */
    private AclServiceClient(String protocol, String host, int port) {
        // The checks run in order, so the first bad argument decides the message. The protocol
        // must be exactly 'http' or 'https', with matching case.
        if (StringUtils.isBlank(protocol)) {
            throw new IllegalArgumentException("Null or empty protocol specified.");
        }

        if (!isSupportedProtocol(protocol)) {
            throw new IllegalArgumentException("Unsupported protocol specified.");
        }

        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("Null or empty host specified.");
        }

        // Zero and negative ports are rejected; no upper bound is checked.
        if (port <= 0) {
            throw new IllegalArgumentException("Invalid port value: " + port);
        }

        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public static boolean isSupportedProtocol(String protocol) {
        return PROTO_HTTP.equals(protocol) || PROTO_HTTPS.equals(protocol);
    }

    /**
     * A reply with no status element parses as the error status, so it yields false rather than an
     * exception, unless processErrors finds fatal errors and throws.
     */
    public boolean isServiceAlive() throws BradatoException, DocumentException {
        final String requestUrl = String.format("%s://%s:%d/bradato/Ping", protocol, host, port);
        final Document responseDom = performGet(requestUrl);
        PingReport pingReport = PingReport.fromXml(responseDom);
        processErrors(pingReport);
        return pingReport.isServiceAlive();
    }

    /**
     * Detaches, in place, each acl-entry that equals an earlier one in the set, has no principal
     * child element, or has a principal with a blank realm-id or principal-id-data attribute, so
     * AclReport later parses only conforming entries.
     */
    private void removeNonConformingPrincipals(Document aclServiceResponseDom) {
        // Check each <acl-entry> for duplicates and for a well-formed <principal> sub-node.
        Set<Node> uniqueAclEntries = new HashSet<Node>();
        List<Node> aclEntriesToRemove = new ArrayList<Node>();
        final List<Node> aclEntries = aclServiceResponseDom.selectNodes("/acl-report/acl/acl-entries/acl-entry");

        if (aclEntries == null) {
            return;
        }

        for (Node aclEntry : aclEntries) {
            // A duplicate is marked without further checks; only its first occurrence is
            // validated.
            if (uniqueAclEntries.contains(aclEntry)) {
                log.debug("Observed duplicate ACL Entry in list of ACL Entries: %s", aclEntry.asXML());
                aclEntriesToRemove.add(aclEntry);
                log.debug("Marked for removal a  duplicate ACL Entry in list of ACL Entries: %s", aclEntry.asXML());
            } else {
                uniqueAclEntries.add(aclEntry);

                // Only the first principal child is examined.
                Node principalNode = aclEntry.selectSingleNode("principal");

                if (principalNode == null) {
                    log.debug("ACL Entry in list of ACL Entries is missing a principal: %s", aclEntry.asXML());
                    aclEntriesToRemove.add(aclEntry);
                } else if (!(principalNode instanceof Element)) {
                    log.debug("ACL Entry in list of ACL Entries has a principal but it is not an XML Element: %s", aclEntry.asXML());
                    aclEntriesToRemove.add(aclEntry);
                } else {
                    final Element principalElement = (Element) principalNode;
                    final String realmId = principalElement.attributeValue("realm-id");
                    
                    if (StringUtils.isBlank(realmId)) {
                        log.debug("ACL Entry in list of ACL Entries has a principal but that principal has a blank or non-existent realm-id attribute: %s", aclEntry.asXML());
                        aclEntriesToRemove.add(aclEntry);
                    } else {
                        final String principalIdData = principalElement.attributeValue("principal-id-data");
                        
                        if (StringUtils.isBlank(principalIdData)) {
                            log.debug("ACL Entry in list of ACL Entries has a principal but that principal has a blank or non-existent principal-id-data attribute: %s", aclEntry.asXML());
                            aclEntriesToRemove.add(aclEntry);
                        }
                    }
                }
            }
        }

        // Entries are collected first and detached in a second pass, so every check above runs
        // against the unchanged tree.
        for (Node aclEntryToRemove : aclEntriesToRemove) {
            aclEntryToRemove.detach();
        }
    }

    /**
     * Encodes the resource path into the query, prunes invalid entries, and raises
     * DOCUMENT_HAS_NO_SECURITY_ACCESS_DATA when none remain. The report is therefore parsed only
     * when at least one valid entry is left.
     */
    public BradatoAcl getAcl(String resourceId) throws BradatoException, DocumentException {
        // URL encoding turns a path such as 'a b/c' into 'a+b%2Fc', so spaces and slashes cannot
        // break the query string.
        final String requestUrl = String.format("%s://%s:%d/attivio/acl?path=%s", protocol, host, port, getEncodedValue(resourceId));
        final Document responseDom = performGet(requestUrl);

        removeNonConformingPrincipals(responseDom);
        
        final List<Node> aclEntries = responseDom.selectNodes("/acl-report/acl/acl-entries/acl-entry");

        if (aclEntries == null || aclEntries.isEmpty()) {
            throw new BradatoException(SecurityError.DOCUMENT_HAS_NO_SECURITY_ACCESS_DATA, "Document has no valid ACL Entries!");
        }

        final AclReport aclReport = AclReport.fromXml(responseDom);
        processErrors(aclReport);
        return aclReport.getAcl();
    }

    /**
     * The reply carries its payload XML as text inside a 'string' element, so it is parsed twice:
     * once to find that element, and again on its trimmed text, which becomes the returned
     * document.
     */
    private static Document performGet(final String requestUrl) throws DocumentException, BradatoException {
        final String response = HTTPUtils.getAsText(requestUrl);
        final Document responseDom = XMLUtils.createDocument(response);

        // The relative path 'string' is evaluated from the document node, so it matches only a
        // root element named string; any other root leads to DESERIALIZATION_ERROR.
        final Element stringEl = (Element) responseDom.selectSingleNode("string");

        if (stringEl == null) {
            throw new BradatoException(KernelError.DESERIALIZATION_ERROR, "No 'string' element in response.");
        }

        final String strXml = stringEl.getTextTrim();
        return XMLUtils.createDocument(strXml);
    }

    /**
     * Encode the value so that it can be included as URL parameter, using UTF-8.
     * 
     * @param value a String value to be encoded
     * @return the encoded value, or null if encoding fails
     */
    private static String getEncodedValue(final String value) {
        String encodedValue = null;

        try {
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        return encodedValue;
    }

    /**
     * Each fatal error is logged, then one exception aborts the call, and in that case non-fatal
     * errors and warnings are not logged. When no fatal errors exist, the other two kinds are only
     * logged and the caller still gets its result.
     */
    private void processErrors(ObjectReport objReport) throws BradatoException {
        if (objReport.hasFatalErrors()) {
            final List<ErrorReport.Error> fatals = objReport.getFatalErrors();

            for (ErrorReport.Error fatal : fatals) {
                log.error(SecurityAdError.FATAL_ACL_SERVICE_ERROR, fatal.getMessage());
            }

            throw new BradatoException(SecurityAdError.FATAL_ACL_SERVICE_ERROR, "Fatal error(s) reported by ACL Service.");
        }

        if (objReport.hasNonFatalErrors()) {
            final List<ErrorReport.Error> errors = objReport.getNonFatalErrors();

            for (ErrorReport.Error error : errors) {
                log.warn(SecurityAdError.NON_FATAL_ACL_SERVICE_ERROR, error.getMessage());
            }
        }

        if (objReport.hasWarnings()) {
            final List<ErrorReport.Error> warnings = objReport.getWarnings();

            for (ErrorReport.Error warn : warnings) {
                log.warn(SecurityAdError.ACL_SERVICE_WARNING, warn.getMessage());
            }
        }
    }
}
