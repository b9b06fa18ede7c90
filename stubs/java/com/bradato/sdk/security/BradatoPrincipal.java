/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A user or group of a security realm, with its group memberships, roles and properties.
 * Two principals are equal when their keys are.
 */
public class BradatoPrincipal {

    public enum PrincipalType {
        USER, GROUP
    }

    private final BradatoPrincipalKey key;
    private final String name;
    private final PrincipalType type;
    private final List<BradatoGroupMembership> groupMemberships = new ArrayList<BradatoGroupMembership>();
    private final Map<String, Object> properties = new TreeMap<String, Object>();
    private Set<BradatoRole> roles = new TreeSet<BradatoRole>((a, b) -> a.toString().compareTo(b.toString()));

    public BradatoPrincipal(String realmId, String principalId, String name, PrincipalType type) {
        this.key = new BradatoPrincipalKey(realmId, principalId);
        this.name = name;
        this.type = type;
    }

    public BradatoPrincipalKey getPrincipalKey() {
        return key;
    }

    public String getPrincipalId() {
        return key.getPrincipalId();
    }

    public String getPrincipalName() {
        return name;
    }

    public PrincipalType getPrincipalType() {
        return type;
    }

    public boolean isUser() {
        return type == PrincipalType.USER;
    }

    public void addGroupMembership(BradatoGroupMembership membership) {
        groupMemberships.add(membership);
    }

    public List<BradatoGroupMembership> getGroupMemberships() {
        return groupMemberships;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void setRoles(Set<BradatoRole> roles) {
        this.roles.clear();
        this.roles.addAll(roles);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BradatoPrincipal && key.equals(((BradatoPrincipal) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        List<String> groups = new ArrayList<String>();
        for (BradatoGroupMembership m : groupMemberships) {
            groups.add(m.getGroupKey().getPrincipalId());
        }
        return "BradatoPrincipal[" + key + ", name=" + name
                + ", type=" + type + ", groups=" + groups + ", roles=" + roles + ", properties=" + properties + "]";
    }
}
