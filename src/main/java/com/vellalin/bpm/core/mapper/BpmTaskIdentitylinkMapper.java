package com.vellalin.bpm.core.mapper;

import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.bpm.core.entity.BpmTaskIdentitylink;

import org.apache.ibatis.annotations.Mapper;

/**
 * 任务候选人 mapper接口
 */
@Mapper
public interface BpmTaskIdentitylinkMapper extends AbBaseMapper<BpmTaskIdentitylink> {

}
