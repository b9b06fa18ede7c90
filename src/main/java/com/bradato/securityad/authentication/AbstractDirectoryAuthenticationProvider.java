/*
 * Authenticates a username and password against a directory and returns a principal carrying the
 * user's roles. authenticate first finds the user's entry through a connection built from the
 * stored config. It then opens a second context bound as that entry's DN with the given password,
 * which is where the password is checked. Roles are read through that bound context. Subclasses
 * decide which attribute matches the username, how the id is read from the search result and how
 * roles are looked up. setConfig must be called first, and every context opened here is closed in
 * a finally block.
 */
package com.bradato.securityad.authentication;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.bradato.security.authentication.AuthenticationProvider;
import com.bradato.security.authentication.AuthenticationProviderUtils;
import com.bradato.securityad.AbstractDirectoryConfig;
import com.bradato.securityad.principal.DirectoryUtils;
import com.bradato.util.BradatoLogger;

import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.LoginException;

/**
 * Base class for rolling custom implementations of {@link AuthenticationProvider}
 * that use directory services.
 */
public abstract class AbstractDirectoryAuthenticationProvider implements AuthenticationProvider {

    protected final BradatoLogger log = BradatoLogger.getLogger(AbstractDirectoryAuthenticationProvider.class);

    protected AbstractDirectoryConfig adConfig = null;


    public AbstractDirectoryAuthenticationProvider() {

    }


    public void setConfig(AbstractDirectoryConfig activeDirectoryConfig) {
        // Keeps the clone() of the given config rather than the caller's object; passing null
        // clears it, so authenticate then fails with INVALID_CONFIGURATION.
        this.adConfig = ((activeDirectoryConfig == null) ? null : activeDirectoryConfig.clone());
    }

    public AbstractDirectoryConfig getConfig() {
        return this.adConfig;
    }

    @Override
    public BradatoPrincipal authenticate(String username, String password) throws BradatoException {
        if (adConfig == null) {
            throw new BradatoException(SecurityError.INVALID_CONFIGURATION, "Active Directory Configuration not set");
        }

        SearchResult sr = null;
        LdapContext ctx = null;
        try {
            // The lookup uses its own context, closed before the bind below; an unknown username
            // surfaces as LoginException and ends as AUTH_FAILED, like a wrong password.
            sr = this.findUser(username);
            String userDn = sr.getNameInNamespace();

            // This actually will authenticate the user.  Until it's hit, no auth will occur
            ctx = this.adConfig.createContext(userDn, password);

            // The principal's id comes from the subclass's getSid on the same search result that
            // supplied the DN.
            BradatoPrincipal ap =  new BradatoPrincipal(this.adConfig.getRealmId(), this.getSid(sr), username, BradatoPrincipal.PrincipalType.USER);
            // Roles are fetched through the context bound as the user, so the lookup runs with the
            // user's own credentials.
            ap.setRoles(this.getUserRolesByDn(ctx, userDn));

            // Success is logged only when trace is enabled; failures are logged at debug.
            if (this.log.isTraceEnabled()) {
              AuthenticationProviderUtils.logAuthSuccess(this.log, ap);
            }
            return ap;

        } catch (LoginException e) {
            // Both failure kinds become AUTH_FAILED, so callers cannot tell an unknown user from a
            // bad password or a directory error.
            this.log.debug(e, "Failed to authenticate");
            throw new BradatoException(SecurityError.AUTH_FAILED, e, "Failed to authenticate");
        } catch (NamingException e) {
            this.log.debug(e, "Failed to authenticate");
            throw new BradatoException(SecurityError.AUTH_FAILED, e, "Failed to authenticate");
        } finally {
            // ctx is still null if findUser or the bind failed; close ignores null.
            this.close(ctx);
        }
    }


    private SearchResult findUser(String username) throws NamingException, LoginException, BradatoException {
        LdapContext ctx = null;
        try {
            ctx = this.adConfig.createContext();
            SearchControls ctls = new SearchControls();
            // Only one entry is read, so the username attribute is expected to identify a single
            // entry.
            ctls.setCountLimit(1);
            ctls.setDerefLinkFlag(true);
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // AND of the configured user filter, the schema's user object class and an equality
            // match of getAuthUserAttribute() against the username.
            String filter = DirectoryUtils.getANDFilter(this.adConfig.getUserSearchFilter(), DirectoryUtils.getObjectClassFilter(this.adConfig.getSchema().getUserObjectClass()),
                    DirectoryUtils.getBasicFilter(this.getAuthUserAttribute(), username));

            if (log.isDebugEnabled()) {
                log.debug("Searching for users with filter: '" + filter + "' from base dn: " + this.adConfig.getUserSearchBase());
            }

            SearchResult result = null;
            NamingEnumeration<?> results = ctx.search(this.adConfig.getUserSearchBase(), filter, ctls);
            try {

                boolean foundUser = results.hasMoreElements();
                this.log.trace("Found user?: " + foundUser);
                // An empty result is reported as a login failure, not as a naming error.
                if (!foundUser) {
                    throw new LoginException("Invalid Username");
                }

                result = (SearchResult) results.nextElement();
            } finally {
                // Closes the enumeration even when the login failure is thrown above.
                results.close();
            }
            return result;
        } finally {
            close(ctx);
        }
    }


    protected abstract String getAuthUserAttribute();

    protected abstract String getSid(SearchResult sr);


    /**
     * NamingException on close is logged, not thrown, so cleanup in a finally block cannot replace
     * the exception already in flight.
     */
    protected void close(LdapContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                this.log.error(SecurityError.COMMUNICATION_ERROR,e, "Failed to close connection");
            }
        }
    }


    /**
     * Called with the context bound as the authenticated user and that user's DN.
     */
    protected abstract Set<BradatoRole> getUserRolesByDn(LdapContext ctx, String userDn) throws LoginException, NamingException;

}
