package com.vellalin.biz.impl;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Mapper;

/**
 * Replacement for the platform's business object store: the stub table biz_object.
 */
@Mapper
public interface BizObjectMapper extends BaseMapper<BizObject> {
}
