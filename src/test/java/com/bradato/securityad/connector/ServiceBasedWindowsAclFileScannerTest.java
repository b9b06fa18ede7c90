/*
 * Crawls a temporary folder of three files with ServiceBasedWindowsAclFileScanner, the ACL service
 * answering on a free local port for realm ad, and compares each fed document's ACL. In the cases
 * shown the owner is always listed, the group is added when the group may read the file and
 * ad:S-1-1-0 when others may. A second folder holds the same names with other modes, to check that
 * remotePathPatterns makes the service read another path.
 */
package com.bradato.securityad.connector;

import static com.bradato.securityad.connector.ScannerRuns.assertFails;
import static com.bradato.securityad.connector.ScannerRuns.props;
import static com.bradato.securityad.connector.ScannerRuns.scan;
import static org.junit.Assert.assertEquals;

import com.bradato.sdk.error.SecurityAdError;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.ingest.IngestDocument;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.AclService;

/**
 * The Windows file system crawl, with the ACL service stand-in reporting each file's ACL.
 */
public class ServiceBasedWindowsAclFileScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer service;
    private File files;
    private File copies;

    @Before
    public void setUp() throws Exception {
        service = AclService.start(0, "ad");
        files = tmp.newFolder("files");
        copies = tmp.newFolder("copies");
        // The copies make private world-readable and the other two owner-only, so ACLs read from
        // copies differ from those of the originals.
        write(files, "private.txt", "rw-------");
        write(files, "public.txt", "rw-r--r--");
        write(files, "team.txt", "rw-r-----");
        write(copies, "private.txt", "rw-r--r--");
        write(copies, "public.txt", "rw-------");
        write(copies, "team.txt", "rw-------");
    }

    @After
    public void tearDown() {
        service.stop(0);
    }

    private static void write(File dir, String name, String mode) throws Exception {
        // The content is just the name; setting POSIX modes needs a file system that supports
        // them.
        Path file = Files.write(new File(dir, name).toPath(), name.getBytes());
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(mode));
    }

    /**
     * The port is read from the running service when called; pairs in more replace base keys of
     * the same name.
     */
    private Properties scanner(String... more) {
        Properties props = props("class", ServiceBasedWindowsAclFileScanner.class.getName(), "startDirectory", files.getPath(),
                "aclServiceHost", "127.0.0.1", "aclServicePort", String.valueOf(service.getAddress().getPort()));
        props.putAll(props(more));
        return props;
    }

    private List<String> crawl(Properties props) throws Exception {
        List<String> acls = new ArrayList<String>();
        for (IngestDocument doc : ScannerRuns.<ServiceBasedWindowsAclFileScanner>scan(props).getFedDocuments()) {
            // The greedy pattern keeps what lies between the last "acl=" and the closing bracket
            // of IngestDocument's string, for example "BradatoAcl[ad:u]" or "null".
            acls.add(doc.toString().replaceFirst(".*acl=(.*)]$", "$1"));
        }
        return acls;
    }

    @Test
    public void eachFileCarriesTheAclOfWhoMayReadIt() throws Exception {
        // The folder's owner and group are taken as those the new files get, each prefixed with
        // realm ad.
        PosixFileAttributes attrs = Files.readAttributes(files.toPath(), PosixFileAttributes.class);
        String owner = "ad:" + attrs.owner().getName();
        String group = "ad:" + attrs.group().getName();
        assertEquals("[BradatoAcl[" + owner + "], BradatoAcl[" + owner + ", " + group + ", ad:S-1-1-0], BradatoAcl[" + owner + ", " + group + "]]",
                crawl(scanner()).toString());
    }

    @Test
    public void remotePathPatternsAndExcludedPermissions() throws Exception {
        String owner = "ad:" + Files.getOwner(files.toPath()).getName();
        assertEquals("[BradatoAcl[" + owner + ", ad:" + Files.readAttributes(files.toPath(), PosixFileAttributes.class).group().getName()
                + ", ad:S-1-1-0], BradatoAcl[" + owner + "], BradatoAcl[" + owner + "]]",
                crawl(scanner("remotePathPatterns", "/files/=/copies/")).toString());
        // With excludePermissions the documents carry no ACL at all.
        assertEquals("[null, null, null]", crawl(scanner("excludePermissions", "true")).toString());
    }

    @Test
    public void serviceDownOrNoPort() throws Exception {
        // Built while the service still runs, so it holds a port that then refuses connections.
        Properties down = scanner();
        service.stop(0);
        assertFails(down, SecurityAdError.ACL_SERVICE_CONNECT_ERROR, "Connection refused");
        Properties noPort = scanner();
        noPort.remove("aclServicePort");
        assertFails(noPort, SecurityError.CONFIGURATION_ERROR, "No valid ACL service port was provided.");
    }
}
