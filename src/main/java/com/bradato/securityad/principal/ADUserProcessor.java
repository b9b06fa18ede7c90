/*
 * Supplies the Active Directory steps that the generic user loop needs. The ID is the binary SID
 * converted to a string, and the DN is stored as a property. Group membership combines the primary
 * group with the memberOf values. No fallback name is offered, so a user without a username
 * attribute is named by its SID string. Before each user is fed or stored, processUserBeforeFeed
 * may pass it, with a mapper's map, to DirectoryUtils.replaceNameWithId.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.SecurityUtils;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.ActiveDirectoryConstants;
import com.bradato.securityad.api.DirectoryConstants;
import com.bradato.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * ActiveDirectory specific logic to process user information. 
 * extracts IDs, group membership, and distinguishedName information.
 */
public class ADUserProcessor extends AbstractUserProcessor {

    @Override
    protected String extractID(Attribute attr) throws NamingException {
        // The cast expects the SID value as raw bytes; any other type throws, and createPrincipal
        // catches that, logs it and discards the entry.
        byte[] binSid = (byte[])attr.get();
        return SecurityUtils.getSidString(binSid);
    }

    public ADUserProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, PrincipalMapper groupMapper) {
        super(cfg, listener, feedImmediately, groupMapper);
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#extractFallbackName(javax.naming.directory.Attributes, javax.naming.directory.SearchResult)
     */
    @Override
    protected String extractFallbackName(Attributes attrs, SearchResult sr) throws NamingException {
        // Returning null makes createPrincipal use the SID string as the name, with an info log
        // line when a name was required.
        return null; // do nothing here
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#extractDN(javax.naming.directory.Attributes, javax.naming.directory.SearchResult)
     */
    @Override
    protected String extractDN(Attributes attrs, SearchResult sr) throws NamingException {
        Attribute dn = DirectoryUtils.getAttribute(attrs, sr, DirectoryConstants.DN_ATTRIBUTE, false);        
        // Only the first DN value is read; a missing attribute gives null, which setDN skips.
        return dn != null ? dn.get().toString() : null;
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#extractIDAttr(javax.naming.directory.Attributes, javax.naming.directory.SearchResult)
     */
    @Override
    protected Attribute extractIDAttr(Attributes attrs, SearchResult sr) throws NamingException {
        // The SID is looked up as required; without a value createPrincipal builds no principal.
        return DirectoryUtils.getAttribute(attrs, sr, cfg.getSchema().getSidAttr(), true);
    }

    @Override
    public void processUserBeforeFeed(BradatoPrincipal principal, PrincipalMapper mapper) {
        // With a null mapper the principal is left unchanged.
        if (mapper != null) {
            DirectoryUtils.replaceNameWithId(mapper.getMap(), principal);
        }
    }
    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#setDN(com.bradato.sdk.security.BradatoPrincipal, java.lang.String)
     */
    @Override
    protected void setDN(BradatoPrincipal principal, String dnName) {
        if (dnName != null) {
            principal.setProperty(DirectoryConstants.DN_ATTRIBUTE, dnName);            
        }
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#findGroupMemberships(com.bradato.sdk.security.BradatoPrincipal, java.lang.String, javax.naming.directory.Attributes, javax.naming.directory.SearchResult, boolean)
     */
    @Override
    protected void findGroupMemberships(BradatoPrincipal principal, String sid, Attributes attrs, SearchResult sr, boolean gidRequired) throws NamingException {
        List<String> groupNames = new ArrayList<String>();
        // The primary group is sought only for users, and only when the caller requires it: the
        // user loop passes true, the deleted-principal path false.
        if (gidRequired && principal.getPrincipalType() == BradatoPrincipal.PrincipalType.USER) {
            Attribute primaryGroupAttr = DirectoryUtils.getAttribute(attrs, sr, ActiveDirectoryConstants.PRIMARY_GROUP_ID, gidRequired);
            if (primaryGroupAttr != null && primaryGroupAttr.size() > 0) {
                // In Active Directory, memberOf does not list a user's primary group, so its SID
                // is derived here from the user's own SID and the primaryGroupID value.
                String gidSid = DirectoryUtils.createPrimaryGroupSid(sid, String.valueOf(primaryGroupAttr.get()));
                // If no primary group SID could be derived, nothing is added.
                if (!StringUtils.isEmpty(gidSid)) {
                    log.trace("Got primary group SID " + gidSid + " for search result " + sr.getName());
                    // The primary group goes first in the list, ahead of any memberOf entries.
                    groupNames.add(gidSid);
                }
            }
        }
        
        Attribute memberOfAttr = DirectoryUtils.getAttribute(attrs, sr, ActiveDirectoryConstants.MEMBEROF_ATTRIBUTE, false);
        if (memberOfAttr != null) {
            NamingEnumeration<?> e = memberOfAttr.getAll();
            while (e.hasMore()) {
                groupNames.add(String.valueOf(e.next()));
            }
        } 
        // Called even when neither source gave anything, so addGroups may receive an empty list.
        DirectoryUtils.addGroups(groupNames, cfg.getRealmId(), principal);
    }
}
