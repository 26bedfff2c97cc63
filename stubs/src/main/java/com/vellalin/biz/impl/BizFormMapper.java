package com.vellalin.biz.impl;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Mapper;

/**
 * Replacement for the platform's online form store: the stub table biz_form.
 */
@Mapper
public interface BizFormMapper extends BaseMapper<BizForm> {
}
