/*
 * Turns user search results into principals. Depending on feedImmediately, it either sends each
 * one to the listener as an add at once or keeps it for getPrincipals. Before either path, every
 * user goes through the subclass hook processUserBeforeFeed with the group mapper given at
 * construction. The search joins the configured user filter, a restriction on the listener's last
 * crawled USN and the user object class.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.ActiveDirectoryConstants;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * This class handles the basic core functionality required to create, extract and manage users from a
 * given LDAP implementation. It is designed to be used along with the {@link ProcessedPrincipalListener} callback.
 */
public abstract class AbstractUserProcessor extends AbstractDirectoryPrincipalProcessor {
    /**
     * May be null; it is handed unchanged to processUserBeforeFeed for each user.
     */
    private PrincipalMapper groupMapper;
    /**
     * Filled only when feedImmediately is false, and never cleared between calls.
     */
    private HashSet<BradatoPrincipal> principals = new HashSet<BradatoPrincipal>();

    public AbstractUserProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalMapper groupMapper) {
        super(cfg, listener, feedImmediately);
        this.groupMapper = groupMapper;
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#getReturnedAttrs()
     */
    @Override
    protected String[] getReturnedAttrs() {
        // primaryGroupID is requested so that a subclass's findGroupMemberships can derive the
        // primary group.
        return new String[]{cfg.getSchema().getSidAttr(), cfg.getSchema().getUsernameAttr(), ActiveDirectoryConstants.MEMBEROF_ATTRIBUTE, ActiveDirectoryConstants.PRIMARY_GROUP_ID};
    }

    public abstract void processUserBeforeFeed(BradatoPrincipal principal, PrincipalMapper groupMapper);
    
    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#processResults(javax.naming.NamingEnumeration)
     */
    @Override
    public void processResults(NamingEnumeration<SearchResult> results) throws NamingException, BradatoException {
        // process users
        while (DirectoryUtils.hasMoreResults(results)) {

            SearchResult sr = results.next();
            // For users both a name and a primary group lookup are required, unlike the
            // deleted-principal path, which passes false for both.
            BradatoPrincipal principal = createPrincipal(sr.getAttributes(), sr, cfg.getSchema().getUsernameAttr(), true, true, BradatoPrincipal.PrincipalType.USER);
            if (principal != null) {
                processedCount++;
                // Runs before the feed-or-store choice, so both paths see the adjusted principal.
                processUserBeforeFeed(principal, groupMapper);
                if (feedImmediately) {
                    // A BradatoException from the listener is not caught; it ends the loop and
                    // leaves the remaining results unread.
                    listener.notifyPrincipalProcessed(principal, DocumentMode.ADD);
                } else {
                    principals.add(principal);
                }
            }
        }
        log.debug("Processed " + processedCount + " users");
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#getPrincipals()
     */
    @Override
    public Set<BradatoPrincipal> getPrincipals() {
        // Returns the live set, which stays empty when feedImmediately is true.
        return principals;
    }
    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#getSearchFilter()
     */
    @Override
    public String getSearchFilter() throws NamingException {
        return DirectoryUtils.getANDFilter(cfg.getUserSearchFilter(), DirectoryUtils.getVersionedSearchFilter(listener.getLastCrawledUsn()), DirectoryUtils.getObjectClassFilter(cfg.getSchema().getUserObjectClass()));
    }
}
