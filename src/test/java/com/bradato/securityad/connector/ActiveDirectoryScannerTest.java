/*
 * Runs the Active Directory scanners against an in-memory directory loaded from ad.ldif and
 * compares the principals they feed. The flat-property ActiveDirectoryScannerViaProperties and the
 * ActiveDirectoryScanner built on an ActiveDirectoryConfig from config. keys must feed the same
 * names, SIDs and group memberships. The incremental case crawls, restarts the server on the same
 * port with ad-changed.ldif, lets one crawl fail, then checks that the next crawl feeds the
 * changes and deletes what is gone.
 */
package com.bradato.securityad.connector;

import static com.bradato.securityad.connector.ScannerRuns.assertFails;
import static com.bradato.securityad.connector.ScannerRuns.memberships;
import static com.bradato.securityad.connector.ScannerRuns.props;
import static com.bradato.securityad.connector.ScannerRuns.scan;
import static org.junit.Assert.assertEquals;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.security.BradatoPrincipal;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ActiveDirectoryServer;

/**
 * The Active Directory jobs, against the AD stand-in holding stubs/samples/ad.ldif.
 */
public class ActiveDirectoryScannerTest {

    /**
     * Shared prefix of the sample SIDs; a principal's id is this prefix plus its relative number,
     * such as 1101 for alice.
     */
    private static final String DOMAIN = "S-1-5-21-1111-2222-3333-";
    private static final String BASE = "DC=example,DC=com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InMemoryDirectoryServer server;

    /**
     * Port 0 picks a free port; passing the old port on a restart keeps the URL already stored in
     * properties valid.
     */
    private String start(int port, String ldif) throws Exception {
        server = ActiveDirectoryServer.start(port, BASE, ldif, "CN=admin," + BASE, "secret");
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    @After
    public void stop() {
        server.shutDown(true);
    }

    /**
     * Pairs in more are applied last, so they replace base keys of the same name, as the
     * incremental case does with class.
     */
    private static Properties viaProperties(String url, String... more) {
        Properties props = props("class", ActiveDirectoryScannerViaProperties.class.getName(), "ldapUri", url,
                "bindDn", "CN=admin," + BASE, "bindPassword", "secret", "securityRealmId", "ad", "userSearchBase", "CN=Users," + BASE);
        props.putAll(props(more));
        return props;
    }

    /**
     * Keys follow the "name=id" form that memberships builds, in a TreeMap, so equality ignores
     * feed order; each list holds group ids in the order fed, for example alice is in Domain Users
     * (513), Engineering (1201) and Everyone (S-1-1-0).
     */
    private static Map<String, List<String>> expected() {
        Map<String, List<String>> expected = new TreeMap<String, List<String>>();
        expected.put("Authenticated Users=S-1-5-11", Collections.<String>emptyList());
        expected.put("Everyone=S-1-1-0", Arrays.asList("S-1-5-11"));
        expected.put("Domain Users=" + DOMAIN + "513", Collections.<String>emptyList());
        expected.put("Engineering=" + DOMAIN + "1201", Arrays.asList(DOMAIN + "1203"));
        expected.put("Sales=" + DOMAIN + "1202", Collections.<String>emptyList());
        expected.put("Staff=" + DOMAIN + "1203", Collections.<String>emptyList());
        expected.put("alice=" + DOMAIN + "1101", Arrays.asList(DOMAIN + "513", DOMAIN + "1201", "S-1-1-0"));
        expected.put("bob=" + DOMAIN + "1102", Arrays.asList(DOMAIN + "513", DOMAIN + "1201", "S-1-1-0"));
        expected.put("carol=" + DOMAIN + "1103", Arrays.asList(DOMAIN + "513", "S-1-1-0"));
        expected.put("dave=" + DOMAIN + "1104", Arrays.asList(DOMAIN + "513", DOMAIN + "1202", "S-1-1-0"));
        return expected;
    }

    @Test
    public void loadsUsersAndGroupsViaProperties() throws Exception {
        String url = start(0, "stubs/samples/ad.ldif");
        // A page size of 3, below the ten principals expected, makes the crawl read several pages.
        assertEquals(expected(), memberships(ScannerRuns.<ActiveDirectoryScannerViaProperties>scan(viaProperties(url, "queryPageSize", "3"))));
    }

    @Test
    public void loadsUsersAndGroupsFromSharedConfig() throws Exception {
        String url = start(0, "stubs/samples/ad.ldif");
        ActiveDirectoryScanner scanner = scan(props("class", ActiveDirectoryScanner.class.getName(),
                "config.class", "com.bradato.securityad.ActiveDirectoryConfig", "config.url", url,
                "config.bindDn", "CN=admin," + BASE, "config.bindPassword", "secret", "config.realmId", "ad",
                "config.userSearchBase", "CN=Users," + BASE));
        assertEquals(expected(), memberships(scanner));
    }

    /**
     * The scanner, noting the type of each principal that it deletes.
     */
    public static class DeletionTypes extends ActiveDirectoryScannerViaProperties {
        /**
         * Filled before the call to super, so the base scanner still handles every notification,
         * deletions included.
         */
        final List<String> deleted = new ArrayList<String>();

        @Override
        public void notifyPrincipalProcessed(BradatoPrincipal principal, DocumentMode mode) throws BradatoException {
            if (mode == DocumentMode.DELETE) {
                deleted.add(principal.getPrincipalType() + ":" + principal.getPrincipalId());
            }
            super.notifyPrincipalProcessed(principal, mode);
        }
    }

    @Test
    public void incrementalCrawlReadsChangedUsersAndDeletesTombstones() throws Exception {
        String url = start(0, "stubs/samples/ad.ldif");
        // Replaces the class with DeletionTypes and keeps incremental state in the temporary
        // folder, so the later scans read what the first stored.
        Properties props = viaProperties(url, "class", DeletionTypes.class.getName(), "incrementalModeActivated", "true",
                "incrementalDeletes", "true", "incrementalDirectory", tmp.getRoot().getPath());
        scan(props);
        // Restarting on the same port with ad-changed.ldif keeps the url in props pointing at the
        // changed directory.
        int port = server.getListenPort();
        server.shutDown(true);
        start(port, "stubs/samples/ad-changed.ldif");

        // a crawl that fails after reading the highestCommittedUSN does not move the next crawl past its changes
        Properties missingBase = new Properties();
        missingBase.putAll(props);
        missingBase.setProperty("userSearchBase", "OU=Missing," + BASE);
        // The failure must carry USER_DIRECTORY_ERROR with "Naming error" in its described chain.
        assertFails(missingBase, SecurityError.USER_DIRECTORY_ERROR, "Naming error");

        DeletionTypes second = scan(props);
        Map<String, List<String>> fed = memberships(second);
        // Alice is now also in Staff (1203), and her groups must come in this order.
        assertEquals(Arrays.asList(DOMAIN + "513", DOMAIN + "1201", DOMAIN + "1203", "S-1-1-0"), fed.get("alice=" + DOMAIN + "1101"));
        assertEquals("[Authenticated Users=S-1-5-11, Domain Users=" + DOMAIN + "513, Engineering=" + DOMAIN + "1201, Everyone=S-1-1-0, Staff="
                + DOMAIN + "1203, alice=" + DOMAIN + "1101]", fed.keySet().toString());
        // Dave (1104) and Sales (1202) are deleted, and DeletionTypes saw the user's deletion
        // before the group's.
        assertEquals("[ad:" + DOMAIN + "1104, ad:" + DOMAIN + "1202]", second.getDeletedPrincipals().toString());
        assertEquals("[USER:" + DOMAIN + "1104, GROUP:" + DOMAIN + "1202]", second.deleted.toString());
    }
}
