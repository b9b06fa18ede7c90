/*
 * Builds two lookup tables from a set of LDAP group principals: one from each group's DN to the
 * group, and one from each member DN to every group that lists it. The constructor does all the
 * work, reading the member DN array that LdapGroupProcessor stored on each group and then clearing
 * that property, so after construction the maps are the only record of membership.
 * LdapUserProcessor reads the member map per user, and LdapGroupProcessor.addGroupMemberships
 * joins both maps to add group-in-group memberships.
 */
package com.bradato.securityad.principal;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.securityad.api.DirectoryConstants;
import com.bradato.securityad.api.LdapConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class contains all of the info needed to add group membership on all users
 */
public class LdapGroupMapper implements  PrincipalMapper{
    
    /**
     * Keys are member DNs as stored on the groups, lower-cased by the group processor; a group
     * that lists the same DN twice still appears once in that DN's set.
     */
    private Map<String, Set<BradatoPrincipal>> memberDNToGroupMembershipMap;
    /**
     * Keyed by the group's DN property; two groups with the same DN leave only the later one.
     */
    private Map<String, BradatoPrincipal>      dnToGroupMap;
    
    /**
     * Not supported for LDAP; always throws.
     */
    @Override
    public Map<String, String> getMap() {
        // Consumers cast to LdapGroupMapper and use the typed getters instead of this map.
        throw new RuntimeException("Not supported by Ldap");
    }
    
    public LdapGroupMapper(Set<BradatoPrincipal> groups){
        createMaps(groups);
    }
    
    /**
     * Read only, used when doing the merge.
     * @return Map<String, Set<BradatoPrincipal>>
     */
    public Map<String, Set<BradatoPrincipal>> getMemberDNToGroupMembershipMap() {
        return memberDNToGroupMembershipMap;
    }

    public Map<String, BradatoPrincipal> getDnToGroupMap() {
        return dnToGroupMap;
    }

    private void createMaps(Set<BradatoPrincipal> groups) {
        memberDNToGroupMembershipMap = new HashMap<String, Set<BradatoPrincipal>>();
        dnToGroupMap = new HashMap<String, BradatoPrincipal>();
        
        // making these maps pulls all the data out of the groups.
        for(BradatoPrincipal p : groups){
            dnToGroupMap.put((String)p.getProperty(DirectoryConstants.DN_ATTRIBUTE), p);            
            
            String[] members = (String[])p.getProperty(LdapConstants.BRADATO_PRINCIPAL_MEMBERS_ATTRIBUTE);
            // Clearing the property means a second mapper built over the same groups would find no
            // members.
            p.setProperty(LdapConstants.BRADATO_PRINCIPAL_MEMBERS_ATTRIBUTE, null);
         
            if(members != null){
                for(String member : members){
                    Set<BradatoPrincipal> memberGroups = memberDNToGroupMembershipMap.get(member);
                    if(memberGroups == null){
                        memberGroups = new HashSet<BradatoPrincipal>();
                        memberDNToGroupMembershipMap.put(member, memberGroups);    
                    }
                    memberGroups.add(p);    
                }
            }
        }
  
    }

}
