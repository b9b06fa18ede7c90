/*
 * Crawls Active Directory for groups and users and turns them into principals, either fed as they
 * are read or returned together. createPrincipals runs fixed phases, each on a fresh context. It
 * first reads the highest committed USN, then pages through groups while collecting a group name
 * to SID map and rewrites group names to ids. Next it pages through users with a mapper built from
 * that map. When incremental deletes are on and a last-crawled USN exists, it also handles deleted
 * users and groups. After a full run, the USN read at the start is recorded in history. The
 * scanner also supplies the Windows well-known SIDs for Everyone and Authenticated Users and
 * builds the AD-specific processors, passing itself as their listener.
 */
package com.bradato.securityad.connector;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.ActiveDirectoryConfig;
import com.bradato.securityad.principal.ADDeletedPrincipalProcessor;
import com.bradato.securityad.principal.ADGroupProcessor;
import com.bradato.securityad.principal.ADPrincipalMapper;
import com.bradato.securityad.principal.ADUserProcessor;
import com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor;
import com.bradato.securityad.principal.DirectoryUtils;
import com.bradato.securityad.principal.PrincipalMapper;
import com.bradato.securityad.principal.ProcessedPrincipalListener;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.LdapContext;

/**
 * Scanner used to crawl an Active Directory forest for Security Principal information.  This Scanner
 * uses the connection information in its directory configuration to
 * query Active Directory for user and group information.
 */
public abstract class AbstractActiveDirectoryScanner extends AbstractDirectoryScanner implements ProcessedPrincipalListener {
    public static final String WINDOWS_EVERYONE_GROUP_SID = "S-1-1-0";
    public static final String WINDOWS_EVERYONE_GROUP_NAME = "Everyone";

    public static final String WINDOWS_AUTHENTICATED_USERS_GROUP_SID = "S-1-5-11";
    public static final String WINDOWS_AUTHENTICATED_USERS_GROUP_NAME = "Authenticated Users";

    @Override
    protected boolean useADIncrementalFeatures(){
        return true;
    }

    public AbstractActiveDirectoryScanner() {
        super();
        // Replaces the logger and config set by the base constructor; cfg is what createPrincipals
        // connects through.
        this.log = BradatoLogger.getLogger(AbstractActiveDirectoryScanner.class);
        this.cfg = new ActiveDirectoryConfig();
    }

    @Override
    protected String getEveryoneGroupsID() {
        return WINDOWS_EVERYONE_GROUP_SID;
    }

    @Override
    protected String getEveryoneGroupName() {
        return WINDOWS_EVERYONE_GROUP_NAME;
    }

    @Override
    protected String getAuthenticatedUsersGroupsID() {
        return WINDOWS_AUTHENTICATED_USERS_GROUP_SID;
    }

    @Override
    protected String getAuthenticatedUsersGroupName() {
        return WINDOWS_AUTHENTICATED_USERS_GROUP_NAME;
    }

    protected void feedPrincipals() throws BradatoException {
        // Passing true feeds groups as soon as their names are replaced, and users as they are
        // processed.
        this.feedPrincipals(this.createPrincipals(true));
    }

    /**
     * Create the {@link BradatoPrincipal}s from Active Directory, feeding them immediately if requested.
     *
     * @param feedImmediately True if the principals should be fed immediately
     *
     * @return the principals
     * @throws BradatoException for fatal processing problems
     */
    @Override
    protected Iterable<BradatoPrincipal> createPrincipals(boolean feedImmediately) throws BradatoException {
        // Rejects a paging size of 0 or less before any connection is opened.
        if (this.cfg.getPagingSize() < 1) {
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, "The LDAP getQueryPageSize parameter value was less or equal than zero");
        }
        LdapContext ctx = null;
        String highestUSN = null;
        Set<BradatoPrincipal> principals;
        boolean crawled = false;
        try {
            ctx = this.cfg.createContext();
            // The USN is taken before anything is crawled, and this early value, not a later one,
            // is what gets recorded in history.
            highestUSN = DirectoryUtils.getHighestCommittedUsn(ctx);
            DirectoryUtils.disconnect(ctx, this.cfg.getUrl());

            ctx = this.cfg.createContext();
            final Map<String, String> groupSidMap = new HashMap<>();
            // groupSidMap starts empty and is the same map later used for name replacement and for
            // the user mapper.
            Set<BradatoPrincipal> groups = getPagedGroups(ctx, groupSidMap);

            // once we have the list of all groups
            // replace all the group names in the group list
            // with the Active Directory ids
            if (groupSidMap != null) {
                // Runs only after every group page has been read, so a reference to any group can
                // be resolved from the full map.
                this.replaceNamesWithIds(groupSidMap, groups);
            }

            if (feedImmediately) {
                feedPrincipals(groups);
                // Dropping the set frees the groups once fed; addAll below uses it only when
                // nothing was fed, so null is never added.
                groups = null;
            }

            // Each crawl phase uses a new context rather than reusing the one from the group
            // search.
            DirectoryUtils.disconnect(ctx, this.cfg.getUrl());
            ctx = this.cfg.createContext();
            // The mapper gets the same name to SID map, so users are mapped with the group ids
            // gathered above.
            principals = getPagedUsers(feedImmediately, ctx, new ADPrincipalMapper(groupSidMap));

            if (!feedImmediately) {
                principals.addAll(groups);
            }

            // Deleted principals are processed only with incrementalDeletes on and a stored
            // last-crawled USN.
            if (incrementalDeletes && StringUtils.isNotEmpty(getLastCrawledUsn())) {
                DirectoryUtils.disconnect(ctx, this.cfg.getUrl());
                ctx = this.cfg.createContext();

                feedPagedDeletedUsers(feedImmediately, ctx);
                feedPagedDeletedGroups(feedImmediately, ctx);
            }
            // Set only after every phase finishes, so a failed crawl never records its USN.
            crawled = true;

        } catch (BradatoException ex) {
            // Rethrown as is so the generic Exception handler below does not wrap it a second
            // time.
            throw ex;
        } catch (InvalidSearchFilterException e) {
            log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search filter");
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search filter.");
        } catch (InvalidSearchControlsException e) {
            log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search controls");
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search controls.");
        } catch (NamingException e) {
            log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Naming error.");
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Naming error.");
        } catch (Exception e) {
            log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Unexpected error.");
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Unexpected error.");
        } finally {
            try {
                // History is written only after a full crawl, and a history failure is logged so
                // it cannot hide the result.
                if (history != null && crawled) {
                    try {
                        history.recordVisit(cfg.getUrl(), highestUSN);
                    } catch (BradatoException ex) {
                        log.error(SecurityError.USER_DIRECTORY_ERROR, ex, "Incremental history error.");
                    }
                }
                DirectoryUtils.disconnect(ctx, this.cfg.getUrl());
            } catch (NamingException ex) {
                log.error(SecurityError.USER_DIRECTORY_ERROR, ex, "Active Directory disconnect error.");
            }
        }

        return principals;
    }

    /**
     * Applies DirectoryUtils.replaceNameWithId with the group map to each principal in turn.
     */
    private void replaceNamesWithIds(final Map<String, String> groupSidMap,
                                     final Collection<BradatoPrincipal> principals) {
        for (final BradatoPrincipal p : principals) {
            DirectoryUtils.replaceNameWithId(groupSidMap, p);
        }
    }

    @Override
    protected AbstractDirectoryPrincipalProcessor createUserProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalMapper map){
        // Always passes this scanner as the listener, whatever listener argument is given.
        return new ADUserProcessor(cfg, this, feedImmediately, map);
    }


    @Override
    protected AbstractDirectoryPrincipalProcessor createDeletedPrincipalProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, BradatoPrincipal.PrincipalType principalType) {
        return new ADDeletedPrincipalProcessor(cfg, this, feedImmediately, principalType);
    }


    @Override
    protected AbstractDirectoryPrincipalProcessor createGroupProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, Map<String, String> groupSidMap) {
        // feedImmediately is always false here, because createPrincipals feeds groups itself once
        // names are replaced with ids.
        return new ADGroupProcessor(cfg, this, false, groupSidMap);
    }
}
