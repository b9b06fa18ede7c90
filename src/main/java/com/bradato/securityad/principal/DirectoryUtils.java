package com.bradato.securityad.principal;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.securityad.api.DirectoryConstants;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Static helpers for the LDAP and AD crawl. DN comparisons work only because both sides go through
 * normalizeDN.
 */
public class DirectoryUtils {
    
    private static final BradatoLogger log = BradatoLogger.getLogger(DirectoryUtils.class);
    
    /**
     * Connect to the ldap server and return the context.
     * @return The {@link LdapContext} connection to the ldap server.
     */
    public static LdapContext connect(String authMethod, String bindName, String bindPassword, 
            String ldapUri, String userIdAttribute) throws NamingException {
        
        Hashtable<String,String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, authMethod);
        env.put(Context.SECURITY_PRINCIPAL, bindName);
        env.put(Context.SECURITY_CREDENTIALS, bindPassword);
        env.put(Context.PROVIDER_URL, ldapUri);
        // The JNDI LDAP provider returns the attributes named here as byte[] instead of String,
        // which is why extractLdapID must handle both forms.
        env.put("java.naming.ldap.attributes.binary", userIdAttribute);

        if (log.isTraceEnabled()) {
            log.trace("Connecting to \"%s\"", ldapUri);
        }
        // Null connection controls: the bind happens with just the environment above.
        return new InitialLdapContext(env, null);
    }
    
    /**
     * Take the given LDAP API attribute and extract its id as a String.
     * String values are returned as they are; binary values are decoded as UTF-8,
     * falling back to a hex string.
     */
    public static String extractLdapID(Attribute attr) throws NamingException {
        Object value = attr.get();
        if (value instanceof String) {
            return (String) value;
        }
        else {
            // turn byte objectGuid into String
            StringBuilder sb = new StringBuilder();
            byte[] bytes = (byte[]) value;
            try {
                // A fresh decoder reports malformed input rather than replacing it, so invalid
                // UTF-8 throws and falls through to hex. For example, bytes 0x0A 0xFF give "0AFF".
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            }catch(Exception ex){
                for (byte b : bytes) {
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        }
    }
    
    /**
     * Lowercases so that group and member DNs from different entries match as map keys. Null stays
     * null.
     */
    public static String normalizeDN(String dn){
        return dn == null ? null : dn.toLowerCase();
    }
    
    /**
     * Disconnect the directory context
     * @param context the context
     * @param ldapUri the ldap uri, just for logging
     * @throws NamingException if there's a naming error.
     */
    public static void disconnect(DirContext context, String ldapUri) throws NamingException {
        if(context != null) {
            context.close();
        }
        
        // Logged even when the context was null and nothing was closed.
        if (log.isTraceEnabled()) {
            log.trace("Disconnected from \"%s\".", ldapUri);
        }
    }
    
    /**
     * The raw maps create here contain things like DN and group memberships that say "CN=xxxx,DC=foo,DC=com". That value is not useful to
     * search. We need to look up the user by SID. So we have to replace the fake groupkey name with the sid and that is what happens here.
     * @param groupNameMap the map
     * @param principal the user
     */
    public static void replaceNameWithId(Map<String, String>groupNameMap, BradatoPrincipal principal){
        
        for (BradatoGroupMembership group : principal.getGroupMemberships()){
            BradatoPrincipalKey groupKey = group.getGroupKey();
            String name = groupKey.getPrincipalId();
            // Changes the group key in place. Names that are already a value in the map count as
            // resolved and are not logged as missing.
            if (groupNameMap.containsKey(name)){
                String sid = groupNameMap.get(name);
                groupKey.setPrincipalId(sid);
                log.trace("Replacing object " + name + " with " + sid);
            }
            else if(! groupNameMap.containsValue(name)){
                log.trace("Group %s has been referenced by %s but was not found.", name, principal.getPrincipalId());
            }
        }
    }
    
    /**
     * Add each of these groups to the user.
     * @param groups A list of group distinguishedNames (ldap) or object sids (ad)
     */
    public static void addGroups(Iterable<String> groups, String securityRealmId, BradatoPrincipal principal){
        Iterator<String> i = groups.iterator();
        while(i.hasNext()){
            String rawName = i.next();
            // The raw name serves as both id and display name until replaceNameWithId swaps in the
            // SID.
            BradatoPrincipal group = new BradatoPrincipal(securityRealmId, rawName, rawName, BradatoPrincipal.PrincipalType.GROUP);
            BradatoGroupMembership gm = new BradatoGroupMembership(principal.getPrincipalKey(), group.getPrincipalKey());
            principal.addGroupMembership(gm);
         }
    }
    
    /**
     * Create the Windows SID for the Primary Group out of the Windows Object SID and the primary group Id.
     * The userSid parameter is a Windows AD sid, like "S-1-4-5-21-8383234-7474343-3734376-518".
     * @param userSid String
     * @param primaryGroupId String
     * @return String
     */
    public static String createPrimaryGroupSid(String userSid, String primaryGroupId){
        String groupSid = "";
        if (StringUtils.isNotEmpty(primaryGroupId)) {
            // Replaces only the last component, the RID. For example, "S-1-5-21-1-2-3-1105" with
            // primaryGroupId "513" gives "S-1-5-21-1-2-3-513". On failure the result stays empty,
            // and the method logs instead of throwing.
            int idx = userSid.lastIndexOf('-');
            if(idx != -1){
                groupSid = userSid.substring(0, idx) + "-" + primaryGroupId;
            }
            else {
                log.error(SecurityError.USER_DIRECTORY_ERROR, "Malformed SID, could not find RID: " + userSid);
            }
        }
        else {
            log.error(SecurityError.USER_DIRECTORY_ERROR, "Empty primaryGroupId for " + userSid);
        }
        return groupSid;
    }
    
    /**
     * Returns null when the attribute is missing. isRequired only raises the log level and never
     * throws.
     */
    public static Attribute getAttribute(Attributes attrs, SearchResult sr, String attributeName, boolean isRequired){
        Attribute attr = attrs.get(attributeName);
        if (attr != null) {
            if (log.isTraceEnabled()) {
                log.trace("Got attribute '" + attr.toString() + "' for search result " + sr.getName());
            }
        }
        else {
            if(isRequired) {
                log.error(SecurityError.USER_DIRECTORY_ERROR, "Attribute " + attributeName + " has no values for search result " + sr.getName());
            }
            else if(log.isTraceEnabled()){
                log.trace("Attribute " + attributeName + " has no values for search result " + sr.getName());
            }
        }
        return attr;
    }
    
    /**
     * Whether a search has another result. A size or time limit error is thrown, so that a crawl is not taken
     * as complete; continuation references, which are not followed, end the results of this server.
     * @param results the search results
     * @return true if there is another result
     * @throws NamingException if the directory reports an error
     */
    public static boolean hasMoreResults(NamingEnumeration<SearchResult> results) throws NamingException {
        try {
            return results.hasMore();
        } catch (PartialResultException e) {
            log.debug(e, "Continuation references not followed.");
            return false;
        }
    }

    /**
     * Returns a query to search for objects changed since the last crawled USN.
     * @param lastCrawledUsn String
     * @return String
     * @throws NamingException
     */
    public static String getVersionedSearchFilter(String lastCrawledUsn) throws NamingException {
        // Example: "1000" yields "<USN_CHANGED_ATTRIBUTE>>=1001", which means strictly after the
        // last crawl. The filter has no parentheses; getANDFilter adds them. Null means no USN
        // condition.
        if (StringUtils.isNotEmpty(lastCrawledUsn)) {
            return String.format("%s>=%s",
                    DirectoryConstants.USN_CHANGED_ATTRIBUTE, 
                    incrementHighestCommittedUsn(lastCrawledUsn)
                    );
        }
        return null;
    }
    
    public static String getANDFilter(String ... args){
        // A single argument is returned unchanged, without parentheses. With several arguments,
        // blank ones are dropped. For example, ("a=1", null, "b=2") gives "(& (a=1) (b=2) )", and
        // a lone survivor gives "(a=1) ".
        if(args.length == 0){
            return null;
        }
        if(args.length == 1){
            return args[0];
        }
        int hit = 0;
        StringBuilder sb = new StringBuilder();
        for(String s : args){
            if(! StringUtils.isBlank(s)){
                sb.append("(");
                sb.append(s);
                sb.append(") ");
                hit ++;
            }
        }
        if(hit == 0){
            return null;
        }
        if(hit == 1){
            return sb.toString();
        }
        return "(& " + sb.toString() + ")";
    }

    public static String getObjectClassFilter(String oClass){
        return getBasicFilter("objectClass", oClass);
    }
    
    public static String getBasicFilter(final String attr, final String value){
        // Null if either part is null, so getANDFilter skips it as blank. The value is inserted as
        // given.
        if(attr == null || value == null){
            return null;
        }
        return String.format("%s=%s",
                attr,
                value);
    }
    
    /**
     * Returns the specified usn plus 1.
     * In order to get from a reference point of usn, we need to ask for everything at usn plus 1
     * @param usn String
     * @return String
     */
    public static String incrementHighestCommittedUsn(String usn) {
        String incremented = usn;
        // Example: "41" becomes "42". A non-numeric value is logged and returned unchanged, so the
        // caller still gets a string.
        try {
            incremented = Long.toString(Long.valueOf(usn) + 1);
        } catch (NumberFormatException ex) {
            log.error(SecurityError.USER_DIRECTORY_ERROR, ex, "highestCommittedUSN value is not a number: " + usn);
        }
        return incremented;
    }
    
    /**
     * Extracts the base DN from our main search DN.  For example, the main
     * search DN might be "OU=users,OU=foo,ou=bus,dc=rd,dc=example,dc=com".
     * The result of this function is "dc=rd,dc=example,dc=com"
     * @param dn String
     * @return String
     */
    public static String getRootDN(String dn) {
        
        if (dn == null) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        // DC components keep their original case and order. A DN with no DC part yields an empty
        // string, not null.
        String[] split = dn.split(","); 
        for (String s : split) {
            if (s.toUpperCase().startsWith("DC=")) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(s);
            }
        }
        
        return sb.toString();
    }

    public static String getDeletedOrgUnit(String dn) {
        // The deleted-objects container is addressed under the domain root, not under the
        // configured search base.
        return DirectoryConstants.CN_DELETED_OBJECTS + "," + DirectoryUtils.getRootDN(dn);
    }
    
    /**
     * Perform a directory search to retrieve the current Highest
     * Committed USN value. The Naming enumeration that results
     * should consist of a single item for "highestCommittedUSN".
     * @param ctx LdapContext
     * @return Highest Committed USN value
     */
    public static String getHighestCommittedUsn(LdapContext ctx) throws BradatoException {
        long startTime = System.nanoTime();
        String highestCommittedUsn = "";
        try {
            String[] returnedAtts = {DirectoryConstants.HIGHEST_USN_ATTRIBUTE};
            // An empty base with OBJECT_SCOPE reads only the root DSE, where the server publishes
            // its highest committed USN. The filter just has to match that one entry.
            String searchFilter = "(&(objectClass=*))";
            String searchBase = "";
            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            searchCtls.setReturningAttributes(returnedAtts);
            
            if (log.isTraceEnabled()) {
                log.trace("Searching for %s searchBase=\"%s\", searchFilter=\"%s\"", 
                        returnedAtts[0], searchBase, searchFilter);
            }
                    
            // Search for objects using the filter
            NamingEnumeration<SearchResult> answer = ctx.search(searchBase, searchFilter, searchCtls);
            // If the attribute is absent, the empty string is returned. If it has several values,
            // the last one wins.
            while (answer.hasMoreElements()) {
                SearchResult sr = answer.next();
                Attributes attrs = sr.getAttributes();
                
                if (attrs != null) {
                    NamingEnumeration<? extends Attribute> ae = attrs.getAll();
                    while (ae.hasMore()) {
                        Attribute attr = ae.next();
                        NamingEnumeration<?> e = attr.getAll();
                        while (e.hasMore()) {
                            Object o = e.next();
                            try{
                                String value = String.valueOf(o);
                                String id = attr.getID();
                                if(returnedAtts[0].equals(id)){
                                    highestCommittedUsn = value;
                                    if (log.isTraceEnabled()) {
                                        log.trace(returnedAtts[0] + " = " + highestCommittedUsn);
                                    }
                                }
                                else{
                                    log.warn(SecurityError.USER_DIRECTORY_ERROR, "Ignoring attribute " + id + " for object " + value);
                                }
                            }catch(Exception ex){
                                log.error(SecurityError.USER_DIRECTORY_ERROR, "Unexpected exception " + ex + " when processing user " + o);
                            }
                        }
                    }
                }
            }
        } catch (InvalidSearchFilterException e) {
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search filter.");
        } catch (InvalidSearchControlsException e) {
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Invalid search controls");
        } catch (NamingException e) {
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Naming error");
        } catch (Exception e) {
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Unexpected error");            
        }
        
        
        // Nanoseconds divided by 1,000,000 gives whole milliseconds, e.g. 2,500,000 ns gives 2 ms.
        // Logged only when the search succeeded.
        log.debug("getHighestCommittedUsn() elapsed time %d ms", ((System.nanoTime() - startTime)/1000000L));
        return highestCommittedUsn;
    }
    
}
