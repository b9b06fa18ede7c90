package com.bradato.securityad.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.naming.directory.BasicAttribute;

import org.junit.Test;

/**
 * The filter, SID and USN rules that the directory crawls rest on.
 */
public class DirectoryUtilsTest {

    /**
     * The versioned filter asks for entries changed after the stored USN, so "42" gives
     * USNChanged>=43.
     */
    @Test
    public void directoryRules() throws Exception {
        // AND filter: blanks are left out; one term stands alone; none gives no filter
        assertEquals("(& (objectClass=user) (USNChanged>=43) )",
                DirectoryUtils.getANDFilter(DirectoryUtils.getObjectClassFilter("user"), null, DirectoryUtils.getVersionedSearchFilter("42")));
        // Given two or more terms with one left after blanks, that term is still parenthesised
        // with a trailing space but has no "(& ...)" around it.
        assertEquals("(objectClass=user) ", DirectoryUtils.getANDFilter("objectClass=user", null, " "));
        // A single argument comes back unchanged, without parentheses.
        assertEquals("uid=x", DirectoryUtils.getANDFilter("uid=x"));
        assertNull(DirectoryUtils.getANDFilter(null, ""));
        assertNull(DirectoryUtils.getVersionedSearchFilter(""));

        // primary group SID: the user's SID with its RID replaced; nothing without a group id or a RID
        assertEquals("S-1-5-21-1-2-3-513", DirectoryUtils.createPrimaryGroupSid("S-1-5-21-1-2-3-1101", "513"));
        // An empty group id gives an empty string, not null.
        assertEquals("", DirectoryUtils.createPrimaryGroupSid("S-1-5-21-1-2-3-1101", ""));
        // With no dash there is no RID to replace, so the result is empty.
        assertEquals("", DirectoryUtils.createPrimaryGroupSid("nodash", "513"));

        // Deleted Objects base: under the domain components of the search base
        assertEquals("CN=Deleted Objects,DC=rd,dc=example", DirectoryUtils.getDeletedOrgUnit("OU=users,OU=foo,DC=rd,dc=example"));

        // USN increment: numbers go up by one; anything else is left as it is
        assertEquals("10", DirectoryUtils.incrementHighestCommittedUsn("9"));
        // A value that is not a number comes back unchanged rather than throwing.
        assertEquals("abc", DirectoryUtils.incrementHighestCommittedUsn("abc"));

        // LDAP ids: binary values that are UTF-8 text are read as text, others as hex
        assertEquals("0a1f-01", DirectoryUtils.extractLdapID(new BasicAttribute("entryUUID", "0a1f-01".getBytes("UTF-8"))));
        // These bytes are not valid UTF-8, so the id is upper-case hex with no separators.
        assertEquals("C328FF00", DirectoryUtils.extractLdapID(new BasicAttribute("objectGUID", new byte[] {(byte) 0xC3, 0x28, (byte) 0xFF, 0})));
    }
}
