package com.vellalin.org.impl;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Mapper;

/**
 * Replacement for the platform's group store: the stub table org_group.
 */
@Mapper
public interface OrgGroupMapper extends BaseMapper<OrgGroup> {
}
