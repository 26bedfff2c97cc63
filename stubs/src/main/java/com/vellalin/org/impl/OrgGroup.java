package com.vellalin.org.impl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.vellalin.org.api.model.IGroup;
import lombok.Data;

/**
 * Replacement for the platform's group: a row of the stub table org_group.
 */
@Data
@TableName("org_group")
public class OrgGroup implements IGroup {

    @TableId(type = IdType.INPUT)
    private String id;

    private String code;

    private String name;

    private String type;
}
