/*
 * Stand-in of Active Directory, which cannot be had here: UnboundID's in-memory directory server with the
 * AD attributes and classes that the module reads, highestCommittedUSN in the root DSE, and the show-deleted
 * control (without it, entries with isDeleted TRUE are left out of search results, as in AD).
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.Collections;

public final class ActiveDirectoryServer {

    static final String SHOW_DELETED = "1.2.840.113556.1.4.417";

    private static final String[] SCHEMA = {
        "dn: cn=schema",
        "objectClass: top",
        "objectClass: subschema",
        "attributeTypes: ( 1.2.840.113556.1.4.146 NAME 'objectSid' SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
        "attributeTypes: ( 1.2.840.113556.1.4.221 NAME 'sAMAccountName' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
        "attributeTypes: ( 1.2.840.113556.1.2.102 NAME 'memberOf' EQUALITY distinguishedNameMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.12 )",
        "attributeTypes: ( 1.2.840.113556.1.4.98 NAME 'primaryGroupID' EQUALITY integerMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
        "attributeTypes: ( 1.2.840.113556.1.2.49 NAME 'distinguishedName' EQUALITY distinguishedNameMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.12 SINGLE-VALUE )",
        "attributeTypes: ( 1.2.840.113556.1.2.48 NAME 'isDeleted' EQUALITY booleanMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.7 SINGLE-VALUE )",
        "attributeTypes: ( 1.2.840.113556.1.2.120 NAME 'uSNChanged' EQUALITY integerMatch ORDERING integerOrderingMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
        "objectClasses: ( 1.2.840.113556.1.3.23 NAME 'container' SUP top STRUCTURAL MUST cn MAY ( distinguishedName $ isDeleted $ uSNChanged ) )",
        "objectClasses: ( 1.2.840.113556.1.5.9 NAME 'user' SUP top STRUCTURAL MUST cn MAY ( objectSid $ sAMAccountName $ memberOf $ primaryGroupID"
            + " $ distinguishedName $ isDeleted $ uSNChanged $ userPassword $ name $ displayName $ mail ) )",
        "objectClasses: ( 1.2.840.113556.1.5.8 NAME 'group' SUP top STRUCTURAL MUST cn MAY ( objectSid $ sAMAccountName $ member $ memberOf"
            + " $ distinguishedName $ isDeleted $ uSNChanged $ name $ displayName $ description ) )"
    };

    private ActiveDirectoryServer() {
    }

    /**
     * Start the stand-in on loopback.
     * @param port the port, 0 for a free one
     * @return the started server
     */
    public static InMemoryDirectoryServer start(int port, String baseDn, String ldifFile, String bindDn, String bindPassword) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.addAdditionalBindCredentials(bindDn, bindPassword);
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(SCHEMA))));
        long highestUsn = 0;
        try (LDIFReader reader = new LDIFReader(ldifFile)) {
            for (Entry e = reader.readEntry(); e != null; e = reader.readEntry()) {
                Long usn = e.getAttributeValueAsLong("uSNChanged");
                highestUsn = Math.max(highestUsn, usn == null ? 0 : usn);
            }
        }
        // highestCommittedUSN is set once, to the largest uSNChanged in the LDIF at startup, and
        // stays fixed as entries change, unlike Active Directory, where it grows with every
        // committed change. The in-memory server also keeps each entry's uSNChanged as imported
        // and does not raise it on writes.
        config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("highestCommittedUSN", String.valueOf(highestUsn))));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                SearchRequest search = request.getRequest().duplicate();
                if (search.removeControl(SHOW_DELETED) == null) {
                    search.setFilter(Filter.createANDFilter(search.getFilter(),
                            Filter.createNOTFilter(Filter.createEqualityFilter("isDeleted", "TRUE"))));
                }
                request.setRequest(search);
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
    }

    /**
     * Arguments: port baseDN ldifFile bindDN bindPassword.
     */
    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("Active Directory stand-in listening on 127.0.0.1:" + server.getListenPort());
    }
}
