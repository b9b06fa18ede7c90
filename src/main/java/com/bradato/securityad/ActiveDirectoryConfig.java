package com.bradato.securityad;

import com.bradato.securityad.api.ActiveDirectoryConstants;

/**
 * Settings of an Active Directory: users and groups are identified by objectSid.
 */
public class ActiveDirectoryConfig extends AbstractDirectoryConfig {

    public ActiveDirectoryConfig() {
        super(new DirectorySchema(ActiveDirectoryConstants.OBJECT_CLASS_USER, ActiveDirectoryConstants.OBJECT_CLASS_GROUP,
                ActiveDirectoryConstants.PRINCIPAL_ID_ATTR, ActiveDirectoryConstants.PRINCIPAL_NAME_ATTR,
                ActiveDirectoryConstants.NAME_ATTRIBUTE, ActiveDirectoryConstants.DISPLAY_NAME_ATTRIBUTE, "member"));
    }
}
