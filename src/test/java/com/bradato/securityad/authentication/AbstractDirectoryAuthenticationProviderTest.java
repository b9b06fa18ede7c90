/*
 * Authenticates through example.ActiveDirectoryAuthenticationProvider, built by the runner from
 * flat properties in which config.class names the directory config type and the other config. keys
 * carry its connection and search settings. Each test gets a fresh in-memory directory on a free
 * port, loaded from ad.ldif and accepting the admin bind.
 */
package com.bradato.securityad.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradato.connector.Runner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.security.authentication.AuthenticationProvider;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ActiveDirectoryServer;

/**
 * Directory authentication through the example subclass, against the AD stand-in holding stubs/samples/ad.ldif.
 */
public class AbstractDirectoryAuthenticationProviderTest {

    private InMemoryDirectoryServer server;
    private final Properties props = new Properties();

    @Before
    public void start() throws Exception {
        server = ActiveDirectoryServer.start(0, "DC=example,DC=com", "stubs/samples/ad.ldif", "CN=admin,DC=example,DC=com", "secret");
        props.setProperty("class", "example.ActiveDirectoryAuthenticationProvider");
        props.setProperty("config.class", "com.bradato.securityad.ActiveDirectoryConfig");
        props.setProperty("config.url", "ldap://127.0.0.1:" + server.getListenPort());
        props.setProperty("config.bindDn", "CN=admin,DC=example,DC=com");
        props.setProperty("config.bindPassword", "secret");
        props.setProperty("config.realmId", "ad");
        // No group search base is given, so getGroupSearchBase falls back to this user search
        // base.
        props.setProperty("config.userSearchBase", "CN=Users,DC=example,DC=com");
    }

    @After
    public void stop() {
        server.shutDown(true);
    }

    private String authenticate(String username, String password) throws Exception {
        // Builds a new provider on each call, so a property removed during a test takes effect on
        // the next call.
        return ((AuthenticationProvider) Runner.create(props)).authenticate(username, password).toString();
    }

    @Test
    public void rightPasswordGivesThePrincipal() throws Exception {
        // Alice's id is her SID in realm ad; her group Engineering shows up under roles while
        // groups stays empty.
        assertEquals("BradatoPrincipal[ad:S-1-5-21-1111-2222-3333-1101, name=alice, type=USER, groups=[], roles=[Engineering], properties={}]",
                authenticate("alice", "alicepw"));
    }

    @Test
    public void failures() throws Exception {
        assertFails("alice", "wrong", SecurityError.AUTH_FAILED);
        assertFails("nobody", "alicepw", SecurityError.AUTH_FAILED);
        // A wrong password and an unknown user both give AUTH_FAILED; once config.class is gone,
        // even the right password gives INVALID_CONFIGURATION, so it is removed last.
        props.remove("config.class");
        assertFails("alice", "alicepw", SecurityError.INVALID_CONFIGURATION);
    }

    private void assertFails(String username, String password, SecurityError code) throws Exception {
        try {
            authenticate(username, password);
            fail("expected " + code);
        } catch (BradatoException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
