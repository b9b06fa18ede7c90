package com.bradato.securityad.principal;

import java.util.Map;

/**
 * Provides the mapping used to resolve the group memberships of principals.
 */
public interface PrincipalMapper {
   /**
    * LdapGroupMapper does not support this and always throws.
    */
   public Map<String, String> getMap();
}
