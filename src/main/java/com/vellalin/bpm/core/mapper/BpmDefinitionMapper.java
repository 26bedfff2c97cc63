package com.vellalin.bpm.core.mapper;

import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.bpm.core.entity.BpmDefinition;

import org.apache.ibatis.annotations.Mapper;

/**
 * 流程定义 mapper接口
 */
@Mapper
public interface BpmDefinitionMapper extends AbBaseMapper<BpmDefinition> {

}
