/*
 * Stand-in of the Windows ACL service, which cannot be had here: an HTTP server answering the two requests
 * that AclServiceClient makes. A file's ACL is computed from its POSIX owner, group and read bits.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public final class AclService {

    /** The principal of others, as the Active Directory scanner feeds Everyone. */
    static final String EVERYONE_SID = "S-1-1-0";

    private AclService() {
    }

    /**
     * Start the stand-in on loopback.
     * @param port the port, 0 for a free one
     * @param realmId the realm of the principals it reports
     * @return the started server
     */
    public static HttpServer start(int port, String realmId) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bradato/Ping", exchange -> reply(exchange,
                "<ping-report realm-id=\"" + escape(realmId) + "\"><status>0</status></ping-report>"));
        server.createContext("/attivio/acl", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String path = URLDecoder.decode(query.substring(query.indexOf("path=") + 5), "UTF-8");
            reply(exchange, aclReport(Paths.get(path), realmId));
        });
        server.start();
        return server;
    }

    private static String aclReport(Path path, String realmId) throws IOException {
        StringBuilder entries = new StringBuilder();
        String errors = "";
        if (Files.exists(path)) {
            PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class);
            Set<PosixFilePermission> perms = attrs.permissions();
            if (perms.contains(PosixFilePermission.OWNER_READ)) {
                entries.append(entry(realmId, attrs.owner().getName()));
            }
            if (perms.contains(PosixFilePermission.GROUP_READ)) {
                entries.append(entry(realmId, attrs.group().getName()));
            }
            if (perms.contains(PosixFilePermission.OTHERS_READ)) {
                entries.append(entry(realmId, EVERYONE_SID));
            }
        } else {
            errors = "<errors><error level=\"fatal\">No such file: " + escape(path.toString()) + "</error></errors>";
        }
        return "<acl-report>" + errors + "<acl path=\"" + escape(path.toString()) + "\"><acl-entries>" + entries
                + "</acl-entries></acl></acl-report>";
    }

    private static String entry(String realmId, String principalId) {
        return "<acl-entry><principal realm-id=\"" + escape(realmId) + "\" principal-id-data=\"" + escape(principalId) + "\"/></acl-entry>";
    }

    private static void reply(HttpExchange exchange, String report) throws IOException {
        byte[] body = ("<string>" + escape(report) + "</string>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Arguments: port realmId.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("ACL service stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
