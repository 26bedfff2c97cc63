package com.vellalin.bpm.core.mapper;

import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.bpm.core.entity.BpmBizRelation;

import org.apache.ibatis.annotations.Mapper;

/**
* 业务关联 mapper接口
*/
@Mapper
public interface BpmBizRelationMapper extends AbBaseMapper<BpmBizRelation> {

}
