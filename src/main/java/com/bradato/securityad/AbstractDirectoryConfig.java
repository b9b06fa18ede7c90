package com.bradato.securityad;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.securityad.api.DirectoryConstants;
import com.bradato.securityad.principal.DirectoryUtils;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * The connection and search settings of a user directory, shared by its scanners and authentication providers.
 */
public abstract class AbstractDirectoryConfig implements Cloneable {

    /**
     * Set only by the subclass constructor and shared, not copied, by clone(); DirectorySchema has
     * only final String fields, so sharing it is harmless.
     */
    private final DirectorySchema schema;
    private String url;
    private String bindDn;
    private String bindPassword;
    private String realmId;
    private String userSearchBase;
    private String userSearchFilter;
    private String groupSearchBase;
    private String groupSearchFilter;
    /**
     * Used when setPagingSize is never called.
     */
    private int pagingSize = 1000;

    protected AbstractDirectoryConfig(DirectorySchema schema) {
        this.schema = schema;
    }

    public DirectorySchema getSchema() {
        return schema;
    }

    /**
     * Bind to the directory as the configured bind user.
     * @return the context; the schema's id attribute comes back binary.
     * @throws NamingException if the directory can't be reached or the bind fails.
     */
    public LdapContext createContext() throws NamingException {
        return createContext(bindDn, bindPassword);
    }

    /**
     * Bind to the directory as the given user.
     * @param userDn the user's distinguished name
     * @param password the user's password
     * @return the context; the schema's id attribute comes back binary.
     * @throws NamingException if the directory can't be reached or the bind fails.
     */
    public LdapContext createContext(String userDn, String password) throws NamingException {
        // Every bind, as the bind user or as a user being authenticated, uses simple
        // authentication against the same url and asks for the schema's id attribute as binary.
        return DirectoryUtils.connect(DirectoryConstants.AUTH_METHOD_SIMPLE, userDn, password, url, schema.getSidAttr());
    }

    /**
     * Open and close a context as the bind user.
     * @throws BradatoException if that fails.
     */
    public void testConnection() throws BradatoException {
        try {
            // The context is closed as soon as it opens; only a successful bind counts. If
            // createContext throws, there is nothing to disconnect.
            DirectoryUtils.disconnect(createContext(), url);
        } catch (NamingException e) {
            // The message names the url and bind DN but not the password.
            throw new BradatoException(SecurityError.USER_DIRECTORY_ERROR, e, "Could not connect to %s as %s: %s", url, bindDn, e.getMessage());
        }
    }

    /**
     * A shallow copy: the String fields are immutable, so setters on the copy leave the original
     * alone.
     */
    @Override
    public AbstractDirectoryConfig clone() {
        try {
            return (AbstractDirectoryConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBindDn() {
        return bindDn;
    }

    public void setBindDn(String bindDn) {
        this.bindDn = bindDn;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getUserSearchBase() {
        return userSearchBase;
    }

    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    /**
     * @return the group search base, or the user search base when none is set.
     */
    public String getGroupSearchBase() {
        // Only null falls back; an empty string is returned as is. With no group base and
        // userSearchBase "CN=Users,DC=example,DC=com", groups are searched under CN=Users.
        return groupSearchBase == null ? userSearchBase : groupSearchBase;
    }

    public void setGroupSearchBase(String groupSearchBase) {
        this.groupSearchBase = groupSearchBase;
    }

    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public void setGroupSearchFilter(String groupSearchFilter) {
        this.groupSearchFilter = groupSearchFilter;
    }

    public int getPagingSize() {
        return pagingSize;
    }

    public void setPagingSize(int pagingSize) {
        this.pagingSize = pagingSize;
    }
}
