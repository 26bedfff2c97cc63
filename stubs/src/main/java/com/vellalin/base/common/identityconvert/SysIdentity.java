package com.vellalin.base.common.identityconvert;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.org.api.model.IGroup;
import com.vellalin.org.api.model.IUser;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Replacement for the platform's identity: a user or a group, told apart by type; equal on id and type.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "type"})
public class SysIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    /**
     * {@link IdentityType} key: "user" or a group type.
     */
    private String type;

    private String orgId;

    public SysIdentity(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public SysIdentity(IUser user) {
        this(user.getUserId(), user.getFullName(), IdentityType.USER.getKey());
    }

    /**
     * A group identity typed by its group type; null for a null group.
     */
    public static SysIdentity of(IGroup group) {
        return group == null ? null : new SysIdentity(group.getId(), group.getName(), group.getType());
    }
}
