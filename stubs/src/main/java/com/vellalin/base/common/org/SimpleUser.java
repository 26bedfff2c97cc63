package com.vellalin.base.common.org;

import com.vellalin.org.api.model.IUser;
import lombok.Data;

import java.io.Serializable;

/**
 * Replacement for the platform's plain user value, e.g. the system user of automatic tasks.
 */
@Data
public class SimpleUser implements IUser, Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String username;

    private String fullName;

    private boolean admin;

    public SimpleUser withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public SimpleUser withUsername(String username) {
        this.username = username;
        return this;
    }

    public SimpleUser withFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }
}
