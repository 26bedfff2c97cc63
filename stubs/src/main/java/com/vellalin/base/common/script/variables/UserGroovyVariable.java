package com.vellalin.base.common.script.variables;

import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.org.api.model.IUser;
import lombok.Getter;

/**
 * Replacement for the platform's user variable given to Groovy scripts (currentUser, startUser).
 */
@Getter
public class UserGroovyVariable {

    private final String userId;

    private final String orgId;

    /**
     * The wrapped user; null when built from ids.
     */
    private final IUser user;

    /**
     * Wraps the current user (null when nobody is logged in); the org is the current context's group.
     */
    public UserGroovyVariable(IUser user) {
        this.user = user;
        this.userId = user == null ? null : user.getUserId();
        this.orgId = user == null ? null : UserContextUtils.getGroupId();
    }

    public UserGroovyVariable(String userId, String orgId) {
        this.user = null;
        this.userId = userId;
        this.orgId = orgId;
    }
}
