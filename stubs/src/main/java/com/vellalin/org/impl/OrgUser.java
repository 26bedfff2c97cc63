package com.vellalin.org.impl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.vellalin.org.api.model.IUser;
import lombok.Data;

/**
 * Replacement for the platform's user: a row of the stub table org_user.
 */
@Data
@TableName("org_user")
public class OrgUser implements IUser {

    @TableId(value = "id", type = IdType.INPUT)
    private String userId;

    private String username;

    private String fullName;

    private boolean admin;
}
