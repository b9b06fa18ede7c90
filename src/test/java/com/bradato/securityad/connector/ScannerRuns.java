package com.bradato.securityad.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.connector.Runner;
import com.bradato.connector.UserDirectoryScanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Builds and starts a component as the platform's runner does, and reads what it fed.
 */
final class ScannerRuns {

    private ScannerRuns() {
    }

    /**
     * Arguments go in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /**
     * Unchecked: T is taken from the caller's target type, and a wrong type only fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    static <T> T scan(Properties props) throws Exception {
        Object scanner = Runner.create(props);
        // The scanner keeps what it fed, so callers read getFedPrincipals, getDeletedPrincipals or
        // getFedDocuments after it returns.
        Runner.scan(scanner);
        return (T) scanner;
    }

    /**
     * @return for each principal fed, "name=id" mapped to the ids of its groups
     */
    static Map<String, List<String>> memberships(UserDirectoryScanner scanner) {
        // Sorted by key, so comparisons ignore feeding order; a second principal with the same
        // name and id replaces the first.
        Map<String, List<String>> result = new TreeMap<String, List<String>>();
        for (BradatoPrincipal p : scanner.getFedPrincipals()) {
            List<String> groups = new ArrayList<String>();
            for (BradatoGroupMembership m : p.getGroupMemberships()) {
                groups.add(m.getGroupKey().getPrincipalId());
            }
            result.put(p.getPrincipalName() + "=" + p.getPrincipalId(), groups);
        }
        return result;
    }

    /**
     * Assert that building and starting the component ends in the error code, with the message in its chain.
     */
    static void assertFails(Properties props, ErrorCode code, String message) throws Exception {
        try {
            scan(props);
            // fail throws AssertionError, which the catch below does not take.
            fail("expected " + code);
        } catch (BradatoException e) {
            assertEquals(code, e.getErrorCode());
            // describe(e) covers the whole cause chain and doubles as the failure text; the
            // message only has to be contained in it.
            assertTrue(Runner.describe(e), Runner.describe(e).contains(message));
        }
    }
}
