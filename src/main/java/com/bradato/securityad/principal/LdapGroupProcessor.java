/*
 * Turns LDAP group search results into group principals by filling the hooks of
 * AbstractGroupProcessor. The configured group name attribute supplies the ID, the lower-cased
 * entry DN becomes the DN property, and the full DN serves as fallback name. The group's
 * membership attribute is not resolved here: its values are stored on the principal as lower-cased
 * DNs for LdapGroupMapper to index. addGroupMemberships then turns the mapper's two maps into
 * group-in-group memberships. Lower-casing both the stored DNs and the member DNs is what lets
 * them match whatever case the directory returns.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.api.DirectoryConstants;
import com.bradato.securityad.api.LdapConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * LDAP group processor.
 */
public class LdapGroupProcessor extends AbstractGroupProcessor {

    @Override
    protected String extractID(Attribute attr) throws NamingException {
        // Assumes the name attribute holds a String; a binary value would fail this cast with a
        // ClassCastException.
        return  (String)attr.get();
    }
    
    public LdapGroupProcessor(AbstractDirectoryConfig cfg, ProcessedPrincipalListener listener, boolean feedImmediately, Map<String, String> groupSidMap) {
        super(cfg, listener, feedImmediately, groupSidMap);
    }

    /**
     * A list of attributes of the found object that we'd like to get.
     * If an attribute is asked, but the item does not have that attribute, this is not an error.
     * @return String[]
     */
    @Override
    protected String[] getReturnedAttrs() {
        return  new String[] {  cfg.getSchema().getSidAttr(),
                cfg.getSchema().getGroupNameAttr(), 
                cfg.getSchema().getGroupDisplayNameAttr(),
                cfg.getSchema().getGroupMembershipAttr()
              };
    }
    
    @Override
    protected String extractFallbackName(Attributes attrs, SearchResult sr) throws NamingException{
        // Unlike extractDN, this keeps the DN's original case.
        return sr.getNameInNamespace();                // this is distinguished name with full canonical name
    }
    
    @Override
    protected String extractDN(Attributes attrs, SearchResult sr) throws NamingException{
        return DirectoryUtils.normalizeDN(sr.getNameInNamespace());
    }
    
    @Override
    protected Attribute extractIDAttr(Attributes attrs, SearchResult sr) throws NamingException{
        // Passed as required, so a group without a name attribute gets an error logged and a null
        // attribute back.
        return DirectoryUtils.getAttribute(attrs, sr, cfg.getSchema().getGroupNameAttr(), true);
    }
    
    @Override
    protected void setDN(BradatoPrincipal principal, String dnName) {
        // A null DN leaves the property unset, so the group is stored in the DN map under a null
        // key.
        if (dnName != null) {
            principal.setProperty(DirectoryConstants.DN_ATTRIBUTE, dnName);
        }
    }
    
    /**
     * Only member DNs that are themselves groups are handled; user DNs find no entry and are
     * skipped, since users get memberships in LdapUserProcessor. Example: group A lists
     * "cn=b,dc=x" and group B is keyed under "cn=b,dc=x", so B gains a membership in A.
     */
    public static void addGroupMemberships(Map<String, Set<BradatoPrincipal>> membershipMap, Map<String, BradatoPrincipal> dnToGroupMap){
        for(String memberDN : membershipMap.keySet()){
            BradatoPrincipal memberPrincipal = dnToGroupMap.get(memberDN);
            if(memberPrincipal == null) continue;
            Set<BradatoPrincipal> groupsThisIsMemberAt = membershipMap.get(memberDN);
            for(BradatoPrincipal membershipGroup : groupsThisIsMemberAt){
                memberPrincipal.addGroupMembership( new BradatoGroupMembership(memberPrincipal.getPrincipalKey(), membershipGroup.getPrincipalKey()) );
            }
        }
    }
    
    @Override
    protected void findGroupMemberships(BradatoPrincipal principal, String sid, Attributes attrs, SearchResult sr, boolean isPrimary) throws NamingException{
        // store the normalized member DNs on the group; they are mapped to memberships later
        Attribute memberAttribute = attrs.get(cfg.getSchema().getGroupMembershipAttr());
        
        List<String> members = new ArrayList<String>();
        
        if(memberAttribute != null){
            NamingEnumeration<?> membersEnum = memberAttribute.getAll();
            if(membersEnum != null){
                while(membersEnum.hasMoreElements()) {
                    String member = (String)membersEnum.nextElement();
                    members.add(DirectoryUtils.normalizeDN(member));
                }
                // The property is set only when the attribute has an enumeration; a group with no
                // membership attribute keeps the property unset and the mapper sees null.
                principal.setProperty(LdapConstants.BRADATO_PRINCIPAL_MEMBERS_ATTRIBUTE, members.toArray(new String[0]));
            }
        }
    }
}
