/*
 * Serves canned ACL service replies from a loopback HTTP server and checks which entries
 * AclServiceClient keeps and which replies make getAcl fail. A request whose path ends in "Ping"
 * gets the ping field and any other request gets the report field, both wrapped in a CDATA string
 * element, so each case sets those fields and then calls the client.
 */
package com.bradato.securityad.aclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityAdError;
import com.bradato.sdk.error.SecurityError;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the ACL service's replies that the file crawl rests on, against a server replying with given reports.
 */
public class AclServiceClientTest {

    private static final String OK_PING = "<ping-report realm-id=\"ad\"><status>0</status></ping-report>";
    /**
     * The one valid entry: its principal has both realm-id and principal-id-data, and it comes
     * back as ad:S-1-1-0.
     */
    private static final String VALID = "<acl-entry><principal realm-id=\"ad\" principal-id-data=\"S-1-1-0\"/></acl-entry>";

    private HttpServer server;
    private String ping = OK_PING;
    private String report;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which acl reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<string><![CDATA[" + (exchange.getRequestURI().getPath().endsWith("Ping") ? ping : report) + "]]></string>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String acl(String errors, String entries) throws Exception {
        // Puts the error block and the entries into a report for path /f and asks a new client for
        // that path's ACL.
        report = "<acl-report>" + errors + "<acl path=\"/f\"><acl-entries>" + entries + "</acl-entries></acl></acl-report>";
        return AclServiceClient.getClient("http", "127.0.0.1", server.getAddress().getPort()).getAcl("/f").toString();
    }

    private void assertFails(String errors, String entries, Object code) throws Exception {
        try {
            acl(errors, entries);
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // succeeds still fails the test.
            fail("expected " + code);
        } catch (BradatoException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void replyRules() throws Exception {
        // entries without a principal, a realm-id or principal-id-data are dropped
        assertEquals("BradatoAcl[ad:S-1-1-0]", acl("", "<acl-entry/>" + VALID
                + "<acl-entry><principal principal-id-data=\"x\"/></acl-entry><acl-entry><principal realm-id=\"ad\"/></acl-entry>"));
        // no valid entry
        assertFails("", "<acl-entry><principal realm-id=\" \" principal-id-data=\"x\"/></acl-entry>",
                SecurityError.DOCUMENT_HAS_NO_SECURITY_ACCESS_DATA);
        // a fatal error in the report; warnings and non-fatal errors pass
        assertFails("<errors><error level=\"fatal\">disk gone</error></errors>", VALID, SecurityAdError.FATAL_ACL_SERVICE_ERROR);
        assertEquals("BradatoAcl[ad:S-1-1-0]", acl("<errors><error>e</error><error level=\"warning\">w</error></errors>", VALID));
        // a service that reports itself down
        ping = "<ping-report realm-id=\"ad\"><status>-1</status></ping-report>";
        assertFails("", VALID, SecurityAdError.ACL_SERVICE_DOWN);
    }
}
