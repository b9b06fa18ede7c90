package com.bradato.securityad.principal;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;

/**
 * This class handles the functionality required to fetch Principal
 * information from the relevant LDAP source. It is designed to be
 * used along with the {@link ProcessedPrincipalListener} callback.
 */
public abstract class AbstractDirectoryPrincipalProcessor {
    protected static final BradatoLogger log = BradatoLogger.getLogger(AbstractDirectoryPrincipalProcessor.class);
    protected ProcessedPrincipalListener listener;
    /**
     * Counts principals built by processResults. It is never reset, so a reused instance keeps
     * adding across rounds.
     */
    protected int processedCount = 0;
    protected boolean feedImmediately;
    protected final AbstractDirectoryConfig cfg;
    
    public AbstractDirectoryPrincipalProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately) {
        // Works on its own clone of the config; a null config stays null.
        this.cfg = cfg == null ?  null : cfg.clone();
        this.listener = listener;
        this.feedImmediately = feedImmediately;
    }

    /**
     * Process the search query result information. Typically this involves iterating over the naming enumeration
     * and populating a collection of {@link BradatoPrincipal}s.
     * @param results the naming enumeration to process.
     * @throws NamingException if an error occurs during processing of directory information.
     * @throws BradatoException if an error occurs while notifying the listener. 
     */
    public abstract void processResults(NamingEnumeration<SearchResult> results) throws NamingException, BradatoException;
    /**
     * @return a collection of the principal objects that were processed in the most recent search/processing round.
     */
    public abstract Set<BradatoPrincipal> getPrincipals();
    /**
     * @return the search filter for the current processor instance.
     * @throws NamingException if an error occurs reading directory information.
     */
    public abstract String getSearchFilter() throws NamingException;
    
    /**
     * @return a list of the attribute names to be returned for each LDAP entry that matches the search criteria.
     */
    public List<String> getReturnedAttributes() {
        // Builds a new list from getReturnedAttrs on every call; createPrincipal calls this once
        // per attribute ID it checks.
        return ObjectUtils.newList(getReturnedAttrs());
    }
    
    protected abstract String[] getReturnedAttrs();

    /**
     * The first page has no cookie and the paging control is non-critical; page size comes from
     * the config.
     */
    public Control[] getRequestControls() throws IOException  {
        return new Control[] {new PagedResultsControl(cfg.getPagingSize(), false)};
    }
    
    /**
     * Later pages pass back the server's cookie with the paging control marked critical.
     */
    public Control[] getRequestControls(byte[] cookie) throws IOException  {
        return new Control[] {new PagedResultsControl(cfg.getPagingSize(), cookie, true)};
    }

    /**
     * Parse and return the ID from the given SearchResult instance.
     * @param attrs the Attributes object associated with the current search result.
     * @param sr the current SearchResult instance.
     * @return the Attribute object holding the principal's ID.
     * @throws NamingException if an error occurs during processing of directory information.
     */
    protected abstract Attribute extractIDAttr(Attributes attrs, SearchResult sr) throws NamingException;
    /**
     * Extract the ID String value from the Attribute instance.
     * @param attr the raw attribute.
     * @return the string ID value.
     * @throws NamingException if an error occurs during processing of directory information.
     */
    protected abstract String extractID(Attribute attr) throws NamingException;
    /**
     * Extract a name for the current object instance. Subclasses may choose to use an arbitrary or user defined 
     * attribute from the LDAP entry for naming the object.
     * @param attrs the attributes list associated with the current search result instance.
     * @param sr the search result currently being processed.
     * @return the name to use for this principal.
     * @throws NamingException if an error occurs during processing of directory information. 
     */
    protected abstract String extractFallbackName(Attributes attrs, SearchResult sr) throws NamingException;

    /**
     * Extract the distinguished name from the LDAP entry for the current search result instance.
     * @param attrs the attributes list associated with the current search result instance.
     * @param sr the current search result being processed.
     * @return the distinguished name.
     * @throws NamingException if an error occurs during processing of directory information.
     */
    protected abstract String extractDN(Attributes attrs, SearchResult sr) throws NamingException;
    
    /**
     * Create and return a principal for the given inputs.
     * @param attrs the raw attributes for the search result.
     * @param sr the current search result being processed.
     * @param attributeName the name of the attribute to use as the object's name.
     * @param nameRequired whether failure to retrieve a name attribute is an error.
     * @param gidRequired whether failure to retrieve a primary SID value is an error.
     * @param principalType the type of the active principal.
     * @return an instance of an {@link BradatoPrincipal} object.
     */
    protected BradatoPrincipal createPrincipal(Attributes attrs, SearchResult sr, String attributeName, boolean nameRequired, boolean gidRequired, BradatoPrincipal.PrincipalType principalType) {
        // Returns null when attributes are missing, the ID attribute has no value, or any step
        // throws; every caller skips null results.
        BradatoPrincipal principal = null;
        if (attrs != null) {
            try {
                // process SID (used as ID)
                Attribute attr = extractIDAttr(attrs, sr);
                // An entry without an ID value yields null silently, with no log line.
                if (attr != null && attr.size() > 0) {
                    String sid = extractID(attr);
                    log.trace("Got SID " + sid + " for search result " + sr.getName());
                    
                    String name = null;
                                        
                    // nameRequired is passed on to getAttribute and also controls the info log
                    // below when the SID has to stand in as the name.
                    Attribute nameAttr = DirectoryUtils.getAttribute(attrs, sr, attributeName, nameRequired);
                    if (nameAttr != null && nameAttr.size() > 0) {
                        name = String.valueOf(nameAttr.get());
                    } else {
                        name = extractFallbackName(attrs, sr);
                    }
                    // Name precedence: the named attribute, then the subclass fallback, then the
                    // SID's text.
                    if (name == null) {
                        name = String.valueOf(sid);
                        if (nameRequired) {
                            log.info("No name attribute found, using SID " + sid + " for search result " + sr.getName());
                        }
                    }
                    principal = new BradatoPrincipal(cfg.getRealmId(), sid, name, principalType);
                    
                    // The DN is set before memberships, so subclasses and callers can read it as a
                    // property afterwards.
                    setDN(principal, extractDN(attrs, sr));
                    
                    findGroupMemberships(principal, sid, attrs, sr, gidRequired);
                    if (log.isTraceEnabled()) {
                        log.trace("Processed principal: "+ principal.toString());
                    }
                    
                    // Any returned attribute not in the requested list is copied as a string
                    // property. Only its first value is kept.
                    NamingEnumeration<String> ids = attrs.getIDs();
                    while (ids.hasMoreElements()) {
                        String id = ids.nextElement();
                        // Matches on the attribute ID exactly as the server returned it.
                        if (!getReturnedAttributes().contains(id)) {
                            Object val = attrs.get(id).get().toString();
                            if (val != null) {
                                principal.getProperties().put(id, val);
                            }
                        }
                    }
                }
                
            } catch (Exception ex) {
                // The failing entry is discarded and the loop in processResults moves on to the
                // next result.
                log.error(SecurityError.USER_DIRECTORY_ERROR, ex, "Error when processing search result '" + sr.getName() + "'.");
                principal = null;
            }
        } else {
            log.error(SecurityError.USER_DIRECTORY_ERROR, "Could not get attributes for search result '" + sr.getName() + "'.");
        }
        return principal;
    }
    
    /**
     * Sets the distinguished name for the current principal.
     * @param principal the principal currently being processed.
     * @param dnName the distinguished name for the current principal instance.
     */
    abstract void setDN(BradatoPrincipal principal, String dnName);
    
    /**
     * Set the group membership information for the given principal instance.
     * @param principal the current active principal object.
     * @param sid the SID for the current principal.
     * @param attrs the raw LDAP attributes for the search result entry.
     * @param sr the current search result object being processed.
     * @param gidRequired whether we must get SID membership information.
     * @throws NamingException if an error occurs during processing of the group membership info.
     */
    abstract protected void findGroupMemberships(BradatoPrincipal principal, String sid, Attributes attrs, SearchResult sr, boolean gidRequired) throws NamingException;
}
