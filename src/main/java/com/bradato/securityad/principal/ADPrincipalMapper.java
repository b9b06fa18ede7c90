package com.bradato.securityad.principal;

import java.util.Map;

/**
 * Maps the distinguished names of Active Directory groups to their SIDs.
 */
public class ADPrincipalMapper implements PrincipalMapper {

    private final Map<String, String> groupSidMap;

    public ADPrincipalMapper(Map<String, String> groupSidMap) {
        this.groupSidMap = groupSidMap;
    }

    @Override
    public Map<String, String> getMap() {
        return groupSidMap;
    }
}
