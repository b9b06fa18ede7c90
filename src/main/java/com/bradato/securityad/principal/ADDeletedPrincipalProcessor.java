/*
 * Finds users or groups that the directory has flagged as deleted and reports each one to the
 * listener as a delete. The search asks for one object class, chosen by the principal type given
 * at construction, and limits it by the listener's last crawled USN. The request controls add a
 * show-deleted control beside paging so that deleted entries are returned. Each kept result goes
 * through the inherited createPrincipal and is passed on at once, so the inherited getPrincipals
 * stays empty.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.ActiveDirectoryConstants;
import com.bradato.securityad.api.DirectoryConstants;

import java.io.IOException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;

/**
 * This class handles fetching deleted user or group information 
 * from AD. 
 */
public class ADDeletedPrincipalProcessor extends ADUserProcessor {

    /**
     * GROUP selects the group object class and the group wording in the log; any other value
     * selects users.
     */
    private BradatoPrincipal.PrincipalType principalType;
    
    public ADDeletedPrincipalProcessor(AbstractDirectoryConfig cfg,
                                       ProcessedPrincipalListener listener,
                                       boolean feedImmediately, 
                                       BradatoPrincipal.PrincipalType principalType) {
        // No group mapper is given, and processResults below never calls processUserBeforeFeed
        // anyway.
        super(cfg, listener, feedImmediately, null);
        this.principalType = principalType;
    }

    @Override
    protected String[] getReturnedAttrs() {
        return new String[]{DirectoryConstants.IS_DELETED_OBJECT,  cfg.getSchema().getUsernameAttr(), cfg.getSchema().getSidAttr()};
    }

    @Override
    public void processResults(NamingEnumeration<SearchResult> results) throws NamingException, BradatoException {
        if (feedImmediately) {
            while (DirectoryUtils.hasMoreResults(results)) {
                SearchResult sr = results.next();
                // An entry whose flag attribute is absent or has no value is passed over without
                // being counted.
                Attribute isDeletedAttr = DirectoryUtils.getAttribute(sr.getAttributes(), sr, DirectoryConstants.IS_DELETED_OBJECT, true);
                if (isDeletedAttr != null && isDeletedAttr.size() > 0) {
                    String isDeleted = String.valueOf(isDeletedAttr.get());
                    log.trace("isDeleted=" + isDeleted + " for " + sr);
                    // The text comparison ignores case, so "TRUE" and "true" both match; any other
                    // value, such as "false", skips the entry.
                    if ("true".equalsIgnoreCase(isDeleted)) {
                        // The count rises before the principal is built, so an entry that
                        // createPrincipal turns into null is still counted.
                        processedCount++;
                        // Name and primary group are optional here: with no username attribute,
                        // the SID string becomes the name and no log line is written.
                        BradatoPrincipal principal = createPrincipal(sr.getAttributes(), sr, cfg.getSchema().getUsernameAttr(), false, false, 
                                                                     principalType);
                        if (principal != null) {
                            listener.notifyPrincipalProcessed(principal, DocumentMode.DELETE);
                        }
                    }
                }
            }
        } else {
            // With feedImmediately false the enumeration is not read at all, and nothing is
            // reported.
            log.info("Note: only feedImmediately=true is supported for deleted principals!");
        }
        if (principalType == BradatoPrincipal.PrincipalType.GROUP) {
            log.debug("Processed " + processedCount + " deleted groups.");
        } else {
            log.debug("Processed " + processedCount + " deleted users.");
        }
    }
    
    @Override
    public Control[] getRequestControls() throws IOException {
        // Show-deleted control: includes deleted objects in the search result
        BasicControl bc = new BasicControl(ActiveDirectoryConstants.SHOW_DELETED_OBJECTS, true, new byte[0]);
        return new Control[] {new PagedResultsControl(cfg.getPagingSize(), false), bc};
    }

    @Override
    public Control[] getRequestControls(byte[] cookie) throws IOException {
        BasicControl bc = new BasicControl(ActiveDirectoryConstants.SHOW_DELETED_OBJECTS, true, new byte[0]);
        // Later pages pass the server's cookie and make paging critical; the show-deleted control
        // is rebuilt so it goes with every page request.
        return new Control[] {new PagedResultsControl(cfg.getPagingSize(), cookie, true), bc};
    }

    public String getSearchFilter() throws NamingException {
        // No configured search filter is added here, only the object class and the USN restriction
        // joined with AND.
        return DirectoryUtils.getANDFilter(
                DirectoryUtils.getObjectClassFilter(getPrincipalObjectClass()),
                DirectoryUtils.getVersionedSearchFilter(listener.getLastCrawledUsn()));
    }

    private String getPrincipalObjectClass() {
        return principalType == BradatoPrincipal.PrincipalType.GROUP ?
                cfg.getSchema().getGroupObjectClass() : cfg.getSchema().getUserObjectClass();
    }
}
