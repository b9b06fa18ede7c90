/*
 * Builds user principals from LDAP search results by filling the hooks of AbstractUserProcessor.
 * The configured SID attribute is required and read through DirectoryUtils.extractLdapID, which
 * also accepts binary values. The DN is stored lower-cased, and it is the key for all of a user's
 * group links. The user entry itself is never read for memberships. Instead, processUserBeforeFeed
 * looks up the user's DN in the LdapGroupMapper's member map and adds one membership per group
 * found.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.DirectoryConstants;

import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * LDAP user processor.
 */
public class LdapUserProcessor extends AbstractUserProcessor {
    
    @Override
    protected String extractID(Attribute attr) throws NamingException {
        return DirectoryUtils.extractLdapID(attr);
    }
    
    @Override
    protected void setDN(BradatoPrincipal principal, String dnName) {
        if (dnName != null) {
            principal.setProperty(DirectoryConstants.DN_ATTRIBUTE, dnName);
        }
    }

    public LdapUserProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalMapper groupMapper) {
        super(cfg, listener, feedImmediately, groupMapper);
    }
    
    /**
     * Do whatever merge of groups you need for your specific directory type
     * @param user BradatoPrincipal
     * @param mapper PrincipalMapper
     */
    @Override
    public void processUserBeforeFeed(BradatoPrincipal user, PrincipalMapper mapper){
        // Set by setDN from the lower-cased extractDN value, which is what lets it match the
        // lower-cased member DNs in the map.
        String normalizedDN = (String)user.getProperty(DirectoryConstants.DN_ATTRIBUTE);
        // The mapper must be an LdapGroupMapper, or this cast throws ClassCastException.
        LdapGroupMapper groupMapper = (LdapGroupMapper)mapper;
        Map<String, Set<BradatoPrincipal>> groupMembershipMap = groupMapper.getMemberDNToGroupMembershipMap();
        Set<BradatoPrincipal> groups = groupMembershipMap.get(normalizedDN);
        // A user listed by no group is fed with no memberships added.
        if((groups == null) || (groups.size() == 0)){
            return;
        }
        for(BradatoPrincipal group : groups){
            user.addGroupMembership( new BradatoGroupMembership(user.getPrincipalKey(), group.getPrincipalKey()) );
        }
    }
    
    @Override
    protected String extractFallbackName(Attributes attrs, SearchResult sr) throws NamingException {
        // Users get no fallback name.
        return null; // for ldap, there is no such thing
    }
    
    @Override
    protected String extractDN(Attributes attrs, SearchResult sr) throws NamingException {
        return DirectoryUtils.normalizeDN(sr.getNameInNamespace());
    }
    
    @Override
    protected Attribute extractIDAttr(Attributes attrs, SearchResult sr) throws NamingException {
        return DirectoryUtils.getAttribute(attrs, sr, cfg.getSchema().getSidAttr(), true);
    }
    
    /**
     * Left empty on purpose, since memberships are added from the group map instead.
     */
    @Override
    protected void findGroupMemberships(BradatoPrincipal principal, String sid, Attributes attrs, SearchResult sr, boolean isPrimary) throws NamingException{
        // user memberships are added from the group map in processUserBeforeFeed
    }
}
