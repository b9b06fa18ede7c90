package com.bradato.securityad.connector;

import com.bradato.connector.UserDirectoryScanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipal.PrincipalType;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor;
import com.bradato.securityad.principal.DirectoryUtils;
import com.bradato.securityad.principal.PrincipalMapper;
import com.bradato.securityad.principal.ProcessedPrincipalListener;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * An abstract class to hold common LDAP user directory crawl functionality.
 */
public abstract class AbstractDirectoryScanner extends UserDirectoryScanner implements ProcessedPrincipalListener {

  protected List<String> additionalPrincipalProperties = new ArrayList<String>();
  protected BradatoLogger log = null;
  protected AbstractDirectoryConfig cfg = null;
  protected BradatoPrincipal everyoneGroup;
  protected HistoryManager historyManager;

  /**
   * Class constructor. Creates the history manager when AD incremental features are not used.
   */
  protected AbstractDirectoryScanner() {
    // without AD incremental features, history is kept in the Bradato database
    if(!useADIncrementalFeatures()) {
      // This runs inside the base constructor, before any subclass field or constructor body is
      // set, so useADIncrementalFeatures must not depend on instance state. When it returns true,
      // historyManager stays null, and every later use checks for that.
      this.historyManager = new HistoryManager();
    }
  }

  protected abstract boolean useADIncrementalFeatures();

  /**
   * Returns the LDAP configuration object.
   *
   * @return The LDAP configuration.
   */
  protected AbstractDirectoryConfig getConfig() {
    return cfg;
  }

  @ConfigurationOption(longOpt = "incremental-directory", displayName="Incremental Directory", hidden=true)
  public String getIncrementalDirectory() {
    return this.incrementalDataDir;
  }

  public void setIncrementalDirectory(String incrementalDataDirectory) {
    this.incrementalDataDir = incrementalDataDirectory;
  }

  /**
   * Starts the connector and performs an initial connection to LDAP.
   */
  @Override
  public synchronized void start() throws BradatoException {
    // The history must be handed over before any principal is fed, since feedPrincipal asks the
    // history manager whether a principal changed.
    if(this.historyManager != null) {
      this.historyManager.setHistory(this.history);
    }
    // Order matters. A failed connection test aborts start before anything is fed. The all-users
    // groups are created before super.start() so that everyoneGroup is set before any user reaches
    // addAsMemberToEveryone, which would otherwise throw a NullPointerException.
    testConnection();
    createAllUsersGroups();
    super.start();
  }

  protected abstract String getEveryoneGroupsID();
  protected abstract String getEveryoneGroupName();
  protected abstract String getAuthenticatedUsersGroupsID();
  protected abstract String getAuthenticatedUsersGroupName();

  /**
   * Feed "Everyone" and "Authenticated Users" security groups. Make "Everyone" group member of "Authenticated Users".
   *
   * @throws BradatoException
   */
  protected void createAllUsersGroups() throws BradatoException {
    // Authenticated Users is fed first, so the group that Everyone joins already exists when
    // Everyone is fed with that membership.
    BradatoPrincipal authenticatedGroup = new BradatoPrincipal(cfg.getRealmId(),
        getAuthenticatedUsersGroupsID(),
        getAuthenticatedUsersGroupName(),
        PrincipalType.GROUP);
    feedPrincipal(authenticatedGroup, DocumentMode.ADD);

    // Kept in a field because every user fed later gets a membership pointing at this group's key.
    this.everyoneGroup =
        new BradatoPrincipal(cfg.getRealmId(),
            getEveryoneGroupsID(), getEveryoneGroupName(),
            PrincipalType.GROUP);

    BradatoPrincipalKey groupMemberKey = this.everyoneGroup.getPrincipalKey();
    BradatoPrincipalKey groupKey = authenticatedGroup.getPrincipalKey();
    this.everyoneGroup.addGroupMembership(new BradatoGroupMembership(groupMemberKey, groupKey));

    feedPrincipal(this.everyoneGroup, DocumentMode.ADD);

  }

  /**
   * Tests the LDAP connection and throws an exception if it can not connect to LDAP.
   */
  private void testConnection() throws BradatoException {
    cfg.testConnection();
  }

  public void validateConfiguration() throws BradatoException {

    // Each specific failure below is logged and rewrapped as a generic configuration error with
    // the original as its cause. The connection test after the try is not wrapped.
    try {
      // Validate that we can connect to the directory and the Base DN.

      if ( StringUtils.isEmpty( cfg.getBindDn() ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP bind dn parameter value was null or empty.");
      if ( StringUtils.isEmpty( cfg.getBindPassword() ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP bind password parameter value was null or empty.");



      if ( StringUtils.isEmpty( cfg.getUrl() ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP URI parameter value was null or empty.");

      URI uri = null;
      try {
        uri = new URI( cfg.getUrl() );
      }
      catch( Exception e ) {
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP URI parameter value was invalid.");
      }

      String scheme = uri.getScheme();
      if ( StringUtils.isEmpty( scheme ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP URI scheme was null or empty.");
      if ( ( ! scheme.toLowerCase().equals( "ldap" ))
          && ( ! scheme.toLowerCase().equals( "ldaps" ))) {
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP URI scheme was invalid: " + scheme );
      }

      if ( StringUtils.isEmpty( cfg.getUserSearchBase() ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP search base parameter value was null or empty.");
      
      // The page size is sent with each paged request and must be at least 1.
      if (cfg.getPagingSize() < 1)
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP getQueryPageSize parameter value was less or equal than zero");

      if ( StringUtils.isEmpty( cfg.getSchema().getUserObjectClass() ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP user objectClass attribute parameter value was null or empty.");

      if ( StringUtils.isEmpty( cfg.getSchema().getGroupObjectClass() ))
        throw new BradatoException( SecurityError.CONFIGURATION_ERROR,
            "The LDAP group objectClass attribute parameter value was null or empty.");

    }
    catch( BradatoException ex ) {
      log.error( ex);
      throw new BradatoException( SecurityError.CONFIGURATION_ERROR, ex, "Configuration error detected.");
    }

    cfg.testConnection();
  }

  /**
   * Get Active Directory collection representing snapshot of the current groups/users state.
   *
   * @return the directory principals
   * @throws BradatoException
   */
  protected Iterable<BradatoPrincipal> findADPrincipals() throws BradatoException {
    return createPrincipals(false);
  }

  protected abstract Iterable<BradatoPrincipal> createPrincipals(boolean feedImmediately) throws BradatoException;

  /**
   * Execute LDAP paged search query and retrieve security principals.
   *
   * @param objectProcessor
   *          - processor supplying the search filter and handling the results
   * @param ctx
   *          - LDAP context
   * @param searchBaseDN
   *          - search base DN
   * @return set of filtered Directory objects
   * @throws NamingException
   *          , BradatoException
   */
  protected Set<BradatoPrincipal> getPagedObjects(AbstractDirectoryPrincipalProcessor objectProcessor,
      LdapContext ctx, String searchBaseDN) throws NamingException, BradatoException {
    SearchControls searchCtls = new SearchControls();
    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // Copied into a new list so that appending the extra properties leaves the processor's own
    // list unchanged.
    List<String> attrNames = new ArrayList<String>(objectProcessor.getReturnedAttributes());
    attrNames.addAll(additionalPrincipalProperties);
    searchCtls.setReturningAttributes(attrNames.toArray(new String[attrNames.size()]));

    // PAGE: Request the controls needed for paging
    byte[] cookie;
    int page;
    try {
      // The first request carries no cookie, which asks for the first page. An IOException is
      // rethrown as NamingException so callers handle a single exception type.
      ctx.setRequestControls(objectProcessor.getRequestControls());
      cookie = null;
      page = 0;
    }
    catch (IOException e) {
      throw new NamingException("PagedResultsControl creation failed: " + e.toString());
    }

    // Each pass fetches one page, and the processor accumulates its results. The loop ends when
    // the server returns a null cookie, meaning no more entries.
    do {
      page++;
      log.info("Searching %s from \"%s\", page=%d, searchBase=\"%s\", versionedSearchFilter=\"%s\", pageSize=%d",
          objectProcessor.getClass().getSimpleName(), cfg.getUrl(), page, searchBaseDN,
          objectProcessor.getSearchFilter(), cfg.getPagingSize());
      NamingEnumeration<SearchResult> answer =
          ctx.search(searchBaseDN, objectProcessor.getSearchFilter(), searchCtls);

      objectProcessor.processResults(answer);

      // Throws when the server returns no paging control, so a server that ignores paging fails
      // the search instead of returning one silent page.
      cookie = getCookie(ctx, page);

      // PAGE: Request the next page using the returned cookie
      try {
        ctx.setRequestControls(objectProcessor.getRequestControls(cookie));
  
      }
      catch (IOException e) {
        throw new NamingException("PagedResultsControl creation failed: " + e.toString());
      }

    }
    while (cookie != null);

    return objectProcessor.getPrincipals();
  }

  /**
   * Performs a paged search of user objects.
   *
   * @param feedImmediately
   *          - if true push user fetched user attributes to Bradato 
   * @param ctx
   *          - LDAP context
   * @param groupMapper
   *          - group mapper passed to the user processor
   * @throws NamingException
   *          , BradatoException
   */
  protected Set<BradatoPrincipal> getPagedUsers(boolean feedImmediately, LdapContext ctx, PrincipalMapper groupMapper)
      throws NamingException, BradatoException {
    AbstractDirectoryPrincipalProcessor up = createUserProcessor(this.cfg, this, feedImmediately, groupMapper);
    return getPagedObjects(up, ctx, this.cfg.getUserSearchBase());
  }


  protected abstract AbstractDirectoryPrincipalProcessor createUserProcessor(AbstractDirectoryConfig cfg,
      ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalMapper groupMapper);

/**
 * Paged user search in LDAP Deleted Objects OU address space.
 *
 * @param feedImmediately
 * @param ctx
 * @throws NamingException
 * @throws BradatoException
 */
  protected void feedPagedDeletedUsers(boolean feedImmediately, LdapContext ctx)
      throws NamingException, BradatoException {
    AbstractDirectoryPrincipalProcessor up = createDeletedPrincipalProcessor(this.cfg, this, feedImmediately, PrincipalType.USER);
    getPagedObjects(up, ctx, DirectoryUtils.getDeletedOrgUnit(this.cfg.getUserSearchBase()));
  }


  protected abstract AbstractDirectoryPrincipalProcessor createDeletedPrincipalProcessor(AbstractDirectoryConfig cfg,
      ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalType principalType);

  /**
   * Function performs search on all groups of the current LDAP instance.
   *
   * @param ctx
   *          - LDAP context
   * @param groupSidMap
   *          - map passed to the group processor
   * @return Set of groups
   * @throws NamingException
   *          , BradatoException
   */
  protected Set<BradatoPrincipal> getPagedGroups(LdapContext ctx, Map<String, String> groupSidMap)
      throws NamingException, BradatoException {
    AbstractDirectoryPrincipalProcessor up = createGroupProcessor(this.cfg, this, false, groupSidMap);
    return getPagedObjects(up, ctx, this.cfg.getGroupSearchBase());
  }


  protected abstract AbstractDirectoryPrincipalProcessor createGroupProcessor(AbstractDirectoryConfig cfg,
      ProcessedPrincipalListener listener, boolean feedImmediately, Map<String, String> groupSidMap);


  /**
   * Paged group search in LDAP Deleted Objects OU address space.
   *
   * @param feedImmediately
   * @param ctx
   *          - LDAP context
   * @throws NamingException
   *          , BradatoException
   */
  protected void feedPagedDeletedGroups(boolean feedImmediately, LdapContext ctx)
      throws NamingException, BradatoException {
    AbstractDirectoryPrincipalProcessor up = createDeletedPrincipalProcessor(this.cfg, this, feedImmediately, PrincipalType.GROUP);
    getPagedObjects(up, ctx, DirectoryUtils.getDeletedOrgUnit(this.cfg.getGroupSearchBase()));
  }

  /**
   * Function processes controls from the current LDAP call and returns the paging cookie. Method is
   * used only for paged search.
   *
   * @param ctx
   *          - LDAP context
   * @param page
   *          - LDAP call number
   * @return LDAP paged call cookie
   * @throws NamingException
   */
  protected byte[] getCookie(LdapContext ctx, int page) throws NamingException {
    // Examine the paged results control response
    Control[] controls = ctx.getResponseControls();
    if (controls != null) {
      for (int i = 0; i < controls.length; i++) {
        if (controls[i] instanceof PagedResultsResponseControl) {
          PagedResultsResponseControl prRc = (PagedResultsResponseControl) controls[i];
          if (log.isTraceEnabled()) {
            int total = prRc.getResultSize();
            // A result size of 0 means the server gave no estimate, so only the page number is
            // logged.
            if (total != 0) {
              log.trace("Principals end-of-page " + Integer.toString(page) + "/" + total);
            }
            else {
              log.trace("Principals end-of-page " + Integer.toString(page));
            }
          }
          return prRc.getCookie();
        }
      }
    }
    else {
      throw new NamingException("getResponseControls returned null, cannot perform paging");
    }
    throw new NamingException("No PagedResultsResponseControl found, cannot perform paging");
  }

  /**
   * Add a user object to "Everyone" group.
   *
   * @param principal
   *          - LDAP user object
   */
  protected void addAsMemberToEveryone(BradatoPrincipal principal) {
    BradatoPrincipalKey groupMemberKey = principal.getPrincipalKey();
    BradatoPrincipalKey groupKey = everyoneGroup.getPrincipalKey();
    principal.addGroupMembership(new BradatoGroupMembership(groupMemberKey, groupKey));
  }

  protected void feedPrincipal(BradatoPrincipal principal, DocumentMode mode) throws BradatoException {
    try {
      // Deletes bypass both the history check and the Everyone membership.
      if (mode.equals(DocumentMode.DELETE)) {
        deletePrincipal(principal.getPrincipalKey());
      } else {
        // Only users join Everyone; groups are fed without that membership.
        if (principal.isUser()) {
          addAsMemberToEveryone(principal);
        }
        boolean principalIsNewOrModified = true;
        // The change check runs before recording, so it compares against what was stored before
        // this principal. Unchanged principals are still recorded but are not fed again.
        if(this.historyManager != null && this.historyManager.isActive()) {
          principalIsNewOrModified = historyManager.isPrincipalNewOrModified(principal);
          historyManager.recordPrincipal(principal);
        }
        if(principalIsNewOrModified) {
          feed(principal);
        }
      }
    }
    catch (BradatoException ex) {
      log.error(SecurityError.USER_DIRECTORY_ERROR, ex, "Error while feeding principal ", principal);
      // Failures on a single principal are logged and skipped so the crawl goes on. They are
      // rethrown only when haltOnError is set or the crawl was stopped.
      if(this.haltOnError || ex.getErrorCode() == ConnectorError.CRAWL_STOPPED) {
        // never stifle a stop crawl error. 
        throw ex;
      }
    }
  }

  protected void feedPrincipals(Iterable<BradatoPrincipal> principals) throws BradatoException {
    for (BradatoPrincipal p : principals) {
      feedPrincipal(p, DocumentMode.ADD);
    }
  }

  /**
   * Gets the value of the last USN that was crawled in the last run
   * @return the USN of the last run or an empty string if the connector has never run
   */
  @Override
  public String getLastCrawledUsn() {
    // Returns an empty string when there is no history, no stored signature, or the lookup fails.
    // Failures are logged, not thrown.
    String lastCrawledUsn = "";
    if(this.history != null) {
      try {
        // The signature is keyed by the configured URL, so changing the URL starts with no last
        // USN.
        Object sig = this.history.getSignature(cfg.getUrl());
        if(sig != null) {
          lastCrawledUsn = sig.toString();
        }
      } catch(BradatoException e) {
        log.error(e);
      }
    }
    return lastCrawledUsn;
  }


  @Override
  public void notifyPrincipalProcessed(BradatoPrincipal principal, DocumentMode documentMode) throws BradatoException {
    // Processors call back here for each principal as it is read, so results fed during paging
    // take the same path as any other feed.
    feedPrincipal(principal, documentMode);
  }

  @ConfigurationOption( description="Additional Properties to pull from LDAP/AD",
      formEntryClass="com.bradato.gwt.model.form.client.entries.StringListEntry")
  public List<String> getAdditionalPrincipalProperties() {
    return additionalPrincipalProperties;
  }

  public void setAdditionalPrincipalProperties(List<String> additionalPrincipalProperties) {
    this.additionalPrincipalProperties = additionalPrincipalProperties;
  }
  
  
}
