/*
 * Supplies the Active Directory steps that the shared group loop uses to build group principals.
 * The ID is the binary SID attribute converted to its string form. If the display-name attribute
 * is missing, the name falls back to the distinguished name. Membership comes only from the
 * memberOf values. createPrincipal copies any returned attribute not in the returned-attribute
 * list into the principal's properties.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.SecurityUtils;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.ActiveDirectoryConstants;
import com.bradato.securityad.api.DirectoryConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * ActiveDirectory specific logic for processing groups and their 
 * membership information. 
 */
public class ADGroupProcessor extends AbstractGroupProcessor {

    @Override
    protected String extractID(Attribute attr) throws NamingException {
        // The SID value must arrive as raw bytes; any other type makes this cast throw, and
        // createPrincipal catches that, logs it and drops the entry.
        byte[] binSid = (byte[])attr.get();
        return SecurityUtils.getSidString(binSid);
    }

    @Override
    protected String[] getReturnedAttrs() {
        // createPrincipal leaves out exactly these names when it copies an entry's other
        // attributes into properties; the group name attribute is requested but not otherwise read
        // in this class.
        return new String[]{cfg.getSchema().getSidAttr(), cfg.getSchema().getGroupNameAttr(), 
                cfg.getSchema().getGroupDisplayNameAttr(), DirectoryConstants.DN_ATTRIBUTE, ActiveDirectoryConstants.MEMBEROF_ATTRIBUTE};
    }

    public ADGroupProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, Map<String, String> groupSidMap) {
        super(cfg, listener, feedImmediately, groupSidMap);
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#extractFallbackName(javax.naming.directory.Attributes, javax.naming.directory.SearchResult)
     */
    @Override
    protected String extractFallbackName(Attributes attrs, SearchResult sr) throws NamingException {
        // Reached only when the display-name attribute is missing or empty; if this returns null
        // too, createPrincipal uses the SID string as the name.
        Attribute fallbackNameAttr = DirectoryUtils.getAttribute(attrs, sr, DirectoryConstants.DN_ATTRIBUTE, false);
        if (fallbackNameAttr != null && fallbackNameAttr.size() > 0) {
            return String.valueOf(fallbackNameAttr.get());
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#extractDN(javax.naming.directory.Attributes, javax.naming.directory.SearchResult)
     */
    @Override
    protected String extractDN(Attributes attrs, SearchResult sr) throws NamingException {
        Attribute dn = DirectoryUtils.getAttribute(attrs, sr, DirectoryConstants.DN_ATTRIBUTE, false);        
        // Only the first value of the DN attribute is read; a missing attribute yields null, which
        // setDN then ignores.
        return dn != null ? dn.get().toString() : null;
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#extractIDAttr(javax.naming.directory.Attributes, javax.naming.directory.SearchResult)
     */
    @Override
    protected Attribute extractIDAttr(Attributes attrs, SearchResult sr) throws NamingException {
        // The SID is looked up as required, unlike the optional DN and memberOf lookups.
        return DirectoryUtils.getAttribute(attrs, sr, cfg.getSchema().getSidAttr(), true);
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.securityad.principal.AbstractDirectoryPrincipalProcessor#setDN(com.bradato.sdk.security.BradatoPrincipal, java.lang.String)
     */
    @Override
    protected void setDN(BradatoPrincipal principal, String dnName) {
        // A null DN leaves the property unset instead of storing null.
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
        // For groups the sid and gidRequired arguments are unused: no primary group is looked up,
        // only the groups this group itself belongs to.
        List<String> groupNames = new ArrayList<String>();
        
        Attribute memberOfAttr = DirectoryUtils.getAttribute(attrs, sr, ActiveDirectoryConstants.MEMBEROF_ATTRIBUTE, false);
        if (memberOfAttr != null) {
            NamingEnumeration<?> e = memberOfAttr.getAll();
            while (e.hasMore()) {
                // Each memberOf value is added as text, in the order the attribute enumerates
                // them.
                groupNames.add(String.valueOf(e.next()));
            }
            // Called only when the attribute exists, so a group without memberOf gets no addGroups
            // call at all.
            DirectoryUtils.addGroups(groupNames, cfg.getRealmId(), principal);
        } 
    }
    
    
}
