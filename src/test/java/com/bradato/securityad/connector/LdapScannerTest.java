/*
 * Runs the LDAP scanners against an UnboundID in-memory directory, rebuilt for each test from
 * ldap.ldif with an admin bind. It checks that the flat-property LdapScannerViaProperties and the
 * LdapScanner built on an LdapDirectoryConfig feed the same principals and memberships, that
 * incremental crawls feed only changed entries and delete removed ones, that bad settings fail
 * with the expected messages, and that a server size limit fails the crawl.
 */
package com.bradato.securityad.connector;

import static com.bradato.securityad.connector.ScannerRuns.assertFails;
import static com.bradato.securityad.connector.ScannerRuns.memberships;
import static com.bradato.securityad.connector.ScannerRuns.props;
import static com.bradato.securityad.connector.ScannerRuns.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The LDAP jobs, against UnboundID's in-memory directory server holding stubs/samples/ldap.ldif.
 */
public class LdapScannerTest {

    /**
     * Users keyed as memberships builds them, name then id; the second user's id is the one the
     * incremental case expects deleted.
     */
    private static final String ALICE = "alice=0a1f7c2e-0000-4000-8000-000000000001";
    private static final String BOB = "bob=0a1f7c2e-0000-4000-8000-000000000002";
    private static final String CAROL = "carol=0a1f7c2e-0000-4000-8000-000000000003";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InMemoryDirectoryServer server;
    private String url;

    @Before
    public void startDirectory() throws Exception {
        startDirectory(0);
    }

    /**
     * The size limit caps how many entries the server returns for a search; the crawls that
     * succeed run with 0 from startDirectory(), and the size-limit case restarts with 2.
     */
    private void startDirectory(int maxSizeLimit) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        config.setMaxSizeLimit(maxSizeLimit);
        server = new InMemoryDirectoryServer(config);
        // true clears the server before the LDIF is imported.
        server.importFromLDIF(true, "stubs/samples/ldap.ldif");
        server.startListening();
        // Kept in a field and read by viaProperties when called, so properties built after a
        // restart point at the new port.
        url = "ldap://127.0.0.1:" + server.getListenPort();
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    private Properties viaProperties(String... more) {
        Properties props = props("class", LdapScannerViaProperties.class.getName(), "ldapUri", url,
                "bindDn", "cn=admin,dc=example,dc=com", "bindPassword", "secret", "securityRealmId", "ldap",
                "userSearchBase", "ou=people,dc=example,dc=com", "groupSearchBase", "ou=groups,dc=example,dc=com");
        props.putAll(props(more));
        return props;
    }

    /**
     * Groups are keyed by their cn; each user is in one group plus Everyone, engineering belongs
     * to staff and Everyone to AuthenticatedUsers, seven principals in all.
     */
    private static Map<String, List<String>> expected() {
        Map<String, List<String>> expected = new TreeMap<String, List<String>>();
        expected.put("Authenticated Users=AuthenticatedUsers", Collections.<String>emptyList());
        expected.put("Everyone=Everyone", Arrays.asList("AuthenticatedUsers"));
        expected.put("engineering=engineering", Arrays.asList("staff"));
        expected.put("staff=staff", Collections.<String>emptyList());
        expected.put(ALICE, Arrays.asList("engineering", "Everyone"));
        expected.put(BOB, Arrays.asList("engineering", "Everyone"));
        expected.put(CAROL, Arrays.asList("staff", "Everyone"));
        return expected;
    }

    @Test
    public void loadsUsersAndGroupsViaProperties() throws Exception {
        // A page size of 2, below the three users, makes reading them take more than one page;
        // mail is asked for as an extra principal property, which the sample sets to the user name
        // at example.com.
        LdapScannerViaProperties scanner = scan(viaProperties("queryPageSize", "2", "additionalPrincipalProperties", "mail"));
        assertEquals(expected(), memberships(scanner));
        for (BradatoPrincipal p : scanner.getFedPrincipals()) {
            if (p.isUser()) {
                assertEquals(p.getPrincipalName() + "@example.com", p.getProperty("mail"));
            }
        }
    }

    @Test
    public void loadsUsersAndGroupsFromSharedConfig() throws Exception {
        LdapScanner scanner = scan(props("class", LdapScanner.class.getName(),
                "config.class", "com.bradato.securityad.LdapDirectoryConfig", "config.url", url,
                "config.bindDn", "cn=admin,dc=example,dc=com", "config.bindPassword", "secret", "config.realmId", "ldap",
                "config.userSearchBase", "ou=people,dc=example,dc=com", "config.groupSearchBase", "ou=groups,dc=example,dc=com"));
        assertEquals(expected(), memberships(scanner));
    }

    @Test
    public void incrementalCrawlFeedsChangesAndDeletesWhatIsGone() throws Exception {
        Properties props = viaProperties("incrementalModeActivated", "true", "incrementalDeletes", "true",
                "incrementalDirectory", tmp.getRoot().getPath(), "additionalPrincipalProperties", "mail");
        // The first incremental crawl feeds all seven principals and stores its state in the
        // temporary folder.
        assertEquals(7, ScannerRuns.<LdapScannerViaProperties>scan(props).getFedPrincipals().size());

        LdapScannerViaProperties second = scan(props);
        assertTrue(second.getFedPrincipals().isEmpty());
        assertTrue(second.getDeletedPrincipals().isEmpty());

        // Deleting bob and changing only carol's mail makes the next crawl feed carol alone and
        // delete bob by id in realm ldap.
        server.delete("uid=bob,ou=people,dc=example,dc=com");
        server.modify("uid=carol,ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "mail", "carol@example.org"));
        LdapScannerViaProperties third = scan(props);
        assertEquals("[carol]", names(third.getFedPrincipals()));
        assertEquals("[ldap:0a1f7c2e-0000-4000-8000-000000000002]", third.getDeletedPrincipals().toString());
    }

    /**
     * Joins the names with ", " inside brackets, like List.toString, so the order fed is checked
     * too.
     */
    private static String names(List<BradatoPrincipal> principals) {
        StringBuilder sb = new StringBuilder();
        for (BradatoPrincipal p : principals) {
            sb.append(sb.length() == 0 ? "" : ", ").append(p.getPrincipalName());
        }
        return "[" + sb + "]";
    }

    @Test
    public void configurationChecks() throws Exception {
        // Each case changes one setting of a valid base, and the message must appear in
        // Runner.describe's account of the error: an http URI, a page size of 0 and a missing user
        // search base are configuration errors, while a wrong password is a directory error.
        assertFails(viaProperties("ldapUri", "http://127.0.0.1:1"), SecurityError.CONFIGURATION_ERROR, "The LDAP URI scheme was invalid: http");
        assertFails(viaProperties("queryPageSize", "0"), SecurityError.CONFIGURATION_ERROR, "getQueryPageSize parameter value was less or equal than zero");
        Properties noBase = viaProperties();
        noBase.remove("userSearchBase");
        assertFails(noBase, SecurityError.CONFIGURATION_ERROR, "search base parameter value was null or empty");
        assertFails(viaProperties("bindPassword", "wrong"), SecurityError.USER_DIRECTORY_ERROR, "password was incorrect");
    }

    @Test
    public void sizeLimitBelowThePageSizeFailsTheCrawl() throws Exception {
        // The running server is stopped first so that the new one, with a size limit of 2, is the
        // one the refreshed url names; no queryPageSize is set, so the scanner's own default
        // applies.
        server.shutDown(true);
        startDirectory(2);
        assertFails(viaProperties(), SecurityError.USER_DIRECTORY_ERROR, "SizeLimitExceededException");
    }
}
