/*
 * Loads users and groups from a plain LDAP directory. Groups are fetched first by paged search and
 * linked to each other through a group mapper. Users are then paged and fed one by one through the
 * notifyPrincipalProcessed callback. Because useADIncrementalFeatures returns false, the inherited
 * constructor always creates a HistoryManager. feedPrincipal uses it to skip unchanged principals,
 * and feedPrincipals later asks it for the IDs not seen in this run so they can be deleted. The
 * four constants name the two built-in groups that start creates.
 */
package com.bradato.securityad.connector;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipal.PrincipalType;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.LdapDirectoryConfig;
import com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor;
import com.bradato.securityad.principal.DirectoryUtils;
import com.bradato.securityad.principal.LdapGroupMapper;
import com.bradato.securityad.principal.LdapGroupProcessor;
import com.bradato.securityad.principal.LdapUserProcessor;
import com.bradato.securityad.principal.PrincipalMapper;
import com.bradato.securityad.principal.ProcessedPrincipalListener;
import com.bradato.util.BradatoLogger;

import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.LdapContext;

/**
 * Scanner used to ingest users and groups from an LDAP directory.
 */
public class AbstractLdapScanner extends AbstractDirectoryScanner {
  
  /**
   * Used by createAllUsersGroups at start; these IDs form the principal keys of the built-in
   * groups, so changing them gives those groups different keys.
   */
  public static final String LDAP_EVERYONE_GROUP_ID = "Everyone";
  public static final String  LDAP_EVERYONE_GROUP_NAME = "Everyone";
  public static final String LDAP_AUTHENTICATED_USERS_GROUP_ID = "AuthenticatedUsers";
  public static final String LDAP_AUTHENTICATED_USERS_GROUP_NAME = "Authenticated Users";


  /**
   * Class constructor.  Takes care of logger initialization.
   */
  public AbstractLdapScanner() {
    // These are assigned after the superclass constructor has finished, so log and cfg are still
    // null while that constructor runs.
    log = BradatoLogger.getLogger(AbstractLdapScanner.class);
    cfg = new LdapDirectoryConfig();
  }

  @Override
  protected boolean useADIncrementalFeatures() {
    // Called from the superclass constructor; returning false means historyManager is never null
    // here, which feedPrincipals relies on when it dereferences it without a check.
    return false;
  }

  @Override
  protected String getEveryoneGroupsID() {
    return LDAP_EVERYONE_GROUP_ID;
  }
  @Override
  protected String getEveryoneGroupName() {
    return LDAP_EVERYONE_GROUP_NAME;
  }
  @Override
  protected String getAuthenticatedUsersGroupsID() {
    return LDAP_AUTHENTICATED_USERS_GROUP_ID;
  }
  @Override
  protected String getAuthenticatedUsersGroupName() {
    return LDAP_AUTHENTICATED_USERS_GROUP_NAME;
  }


  /**
   * Feeds the LDAP objects as BradatoPrincipals into the Bradato index.
   * If incremental deletes is turned on, principals not seen in the latest crawl are deleted.
   * @throws BradatoException
   */
  protected void feedPrincipals() throws BradatoException {
    // The flag is ignored by createPrincipals; users were already fed during paging, so the
    // returned iterable holds only groups, which are fed after the users.
    Iterable<BradatoPrincipal> groups = createPrincipals(true);
    feedPrincipals(groups);
    // Deletion runs only after every group and user has been fed, so the history has recorded all
    // principals seen in this run.
    if(incrementalDeletes && this.historyManager.isActive()) {
      // clean up any crawl items not touched during this
      // crawl.
      deletePrincipalsNotSeenAtThisRun();
    }
  }



  private void deletePrincipalsNotSeenAtThisRun() throws BradatoException {
    log.info("Deletting obsolete principals for LDAP server %s realm %s", cfg.getUrl(), cfg.getRealmId());
    // Each ID is turned into a key in the configured realm and passed straight to deletePrincipal,
    // bypassing feedPrincipal and its haltOnError handling.
    for(String princID : historyManager.getDeletedIDs()) {
      BradatoPrincipalKey pKey = new BradatoPrincipalKey(cfg.getRealmId(), princID);
      log.trace("Deleting id %s", pKey);
      deletePrincipal(pKey);
    }
  }


  /**
   * Get LDAP groups and users and create BradatoPrincipal objects.
   *
   * @return set of group BradatoPrincipal objects
   *
   */
  @Override
  protected Iterable<BradatoPrincipal> createPrincipals(boolean unused) throws BradatoException {
    // A page size of zero or less fails here, before any connection is opened.
    if (cfg.getPagingSize() < 1)
      throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR,
          "The LDAP getQueryPageSize parameter value was less or equal than zero");

    LdapContext ctx = null;
    try {
      ctx = cfg.createContext();
      DirectoryUtils.disconnect(ctx, cfg.getUrl());

      ctx = cfg.createContext();

      // The group search gets a null SID map; the mapper indexes the returned groups by DN, and
      // addGroupMemberships then attaches group-to-group memberships before any group is fed.
      Set<BradatoPrincipal> groups = getPagedGroups(ctx, null);
      LdapGroupMapper groupMapper = new LdapGroupMapper(groups);
      LdapGroupProcessor.addGroupMemberships(groupMapper.getMemberDNToGroupMembershipMap(), groupMapper.getDnToGroupMap());

      // Users are fed during paging, and the group mapper resolves their memberships; the returned
      // user set is not used.
      getPagedUsers(true, ctx, groupMapper);
      return groups;
    }
    catch (BradatoException ex) {
      // Rethrown as is, so the generic Exception handler below does not wrap it again; every other
      // failure becomes USER_DIRECTORY_ERROR.
      throw ex;
    }
    catch (InvalidSearchFilterException e) {
      log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search filter");
      throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search filter.");
    }
    catch (InvalidSearchControlsException e) {
      log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search controls");
      throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search controls.");
    }
    catch (NamingException e) {
      log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Naming error.");
      throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Naming error.");
    }
    catch (Exception e) {
      log.error(SecurityError.USER_DIRECTORY_ERROR, e, "Unexpected error.");
      throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Unexpected error.");
    }
    finally {
      try {
        // Runs on success and on failure; ctx is still null if the first createContext threw.
        DirectoryUtils.disconnect(ctx, cfg.getUrl());
      }
      catch (NamingException ex) {
        log.error(SecurityError.USER_DIRECTORY_ERROR, ex, "Active Directory disconnect error.");
      }
    }
  }


  @Override
  protected AbstractDirectoryPrincipalProcessor createUserProcessor(AbstractDirectoryConfig cfg,
      ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalMapper groupMapper) {
    return new LdapUserProcessor(cfg, this, feedImmediately, groupMapper);
  }

  @Override
  protected AbstractDirectoryPrincipalProcessor createDeletedPrincipalProcessor(AbstractDirectoryConfig cfg,
      ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalType principalType) {
    // Deleted-object searches are not supported here, so feedPagedDeletedUsers and
    // feedPagedDeletedGroups fail with this Error; obsolete LDAP principals go through
    // deletePrincipalsNotSeenAtThisRun instead.
    throw new Error("Not Implemented - LDAP uses the Bradato history mechanism to delete obsolete principals");
    
  }

  @Override
  protected AbstractDirectoryPrincipalProcessor createGroupProcessor(AbstractDirectoryConfig cfg,
      ProcessedPrincipalListener listener, boolean feedImmediately, Map<String, String> groupSidMap) {
    // feedImmediately is forced to false so groups are collected and returned, because their
    // memberships must be added before they are fed.
    return new LdapGroupProcessor(cfg, this, false, groupSidMap);
  }
}
