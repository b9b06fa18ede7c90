/*
 * An example of what a caller writes on AbstractDirectoryAuthenticationProvider (its javadoc: a base for custom
 * implementations), for Active Directory: users log in by the schema's user name attribute, are identified by
 * their objectSid and get a role for each group in their memberOf.
 */
package example;

import com.bradato.sdk.security.BradatoRole;
import com.bradato.sdk.security.SecurityUtils;
import com.bradato.securityad.authentication.AbstractDirectoryAuthenticationProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class ActiveDirectoryAuthenticationProvider extends AbstractDirectoryAuthenticationProvider {

    @Override
    protected String getAuthUserAttribute() {
        return adConfig.getSchema().getUsernameAttr();
    }

    @Override
    protected String getSid(SearchResult sr) {
        try {
            return SecurityUtils.getSidString((byte[]) sr.getAttributes().get(adConfig.getSchema().getSidAttr()).get());
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Set<BradatoRole> getUserRolesByDn(LdapContext ctx, String userDn) throws NamingException {
        Set<BradatoRole> roles = new HashSet<BradatoRole>();
        Attribute memberOf = ctx.getAttributes(userDn, new String[] {"memberOf"}).get("memberOf");
        if (memberOf != null) {
            NamingEnumeration<?> groups = memberOf.getAll();
            while (groups.hasMore()) {
                List<Rdn> rdns = new LdapName(groups.next().toString()).getRdns();
                roles.add(new BradatoRole(rdns.get(rdns.size() - 1).getValue().toString()));
            }
        }
        return roles;
    }
}
