package com.vellalin.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * Replacement for the platform's base mapper: MyBatis-Plus BaseMapper.
 */
public interface AbBaseMapper<T> extends BaseMapper<T> {
}
