/*
 * Builds group principals from search results and collects them in a set that grows across calls.
 * When the caller supplies a map, it also records each group's DN against its SID. Groups are
 * never sent to the listener here, whatever feedImmediately says; callers read them back through
 * getPrincipals. The search combines the group object class with the configured group filter and
 * has no USN restriction.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.DirectoryConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * This class handles the basic functionality required to create, extract and manage groups from a
 * given LDAP source. It is designed to be used along with the {@link ProcessedPrincipalListener} callback.
 */
public abstract class AbstractGroupProcessor extends AbstractDirectoryPrincipalProcessor {

    /**
     * Owned by the caller and written in place; a later group with the same DN replaces the
     * earlier SID.
     */
    private Map<String, String> groupSidMap;
    
    /**
     * Never cleared, so repeated processResults calls on one instance keep adding to it.
     */
    private HashSet<BradatoPrincipal> groups = new HashSet<BradatoPrincipal>();
    
    public AbstractGroupProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, Map<String, String> groupSidMap) {
        super(cfg, listener, feedImmediately);
        this.groupSidMap = groupSidMap;
    }
    
    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#processResults(javax.naming.NamingEnumeration)
     */
    @Override
    public void processResults(NamingEnumeration<SearchResult> results) throws NamingException {
        // processes groups
        while (DirectoryUtils.hasMoreResults(results)) {
            
            SearchResult sr = results.next();
            // The display-name attribute is the preferred name, a name counts as required, and no
            // primary group is sought for groups.
            BradatoPrincipal principal = createPrincipal(sr.getAttributes(), sr, cfg.getSchema().getGroupDisplayNameAttr(), true, false, BradatoPrincipal.PrincipalType.GROUP);
            if (principal != null) {
                // Only principals that were built count; entries that createPrincipal rejects are
                // skipped silently here.
                processedCount++;
                // Do we need to check for duplicates here? are they possible?
                if (groups.contains(principal)) {
                    // The check uses BradatoPrincipal equality; after the warning, add leaves the
                    // equal element already in the set in place.
                    log.warn(SecurityError.USER_DIRECTORY_ERROR, "Duplicate group " + principal.getPrincipalName() + " with SID " + principal.getPrincipalId());
                }
                if (groupSidMap != null) {
                    // The key is the DN property that setDN stored, and the value is the string
                    // SID.
                    groupSidMap.put(principal.getProperty(DirectoryConstants.DN_ATTRIBUTE).toString(), principal.getPrincipalId());
                }
                if (log.isTraceEnabled()) {
                    log.trace("Processing Group: %s",sr.getNameInNamespace());
                }
                groups.add(principal);
            }
        }
        log.debug("Processed " + processedCount + " groups");
    }
    
    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#getPrincipals()
     */
    @Override
    public Set<BradatoPrincipal> getPrincipals() {
        // Returns the live set rather than a copy, so later calls to processResults change what
        // the caller holds.
        return groups;
    }
    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#getSearchFilter()
     */
    @Override
    public String getSearchFilter() throws NamingException {
        return DirectoryUtils.getANDFilter(DirectoryUtils.getObjectClassFilter(cfg.getSchema().getGroupObjectClass()), cfg.getGroupSearchFilter());
    }

}
