/*
 * MyBatis mapper for BpmInstance that adds filter-driven reads to the inherited base methods. It
 * covers a paged apply list, a paged approval history, and type-tree lists with and without counts
 * for those views and for instances. It also looks up business data for a list of instance ids.
 */
package com.vellalin.bpm.core.mapper;

import com.vellalin.base.api.dto.PageListDTO;
import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.base.query.AbQueryFilter;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.vo.BpmInstanceBizVo;
import com.vellalin.bpm.core.vo.BpmTaskApproveVO;
import com.vellalin.bpm.core.vo.BpmTypeTreeCountVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 实例Mapper接口【Instance】
 */
@Mapper
public interface BpmInstanceMapper extends AbBaseMapper<BpmInstance> {

    PageListDTO<BpmInstance> getApplyList(AbQueryFilter queryFilter);

    PageListDTO<BpmTaskApproveVO> getApproveHistoryList(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getApproveHistoryListTypeCount(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getApproveHistoryListType(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getApplyListTypeCount(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getApplyListType(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getInstanceListType(AbQueryFilter queryFilter);

    List<BpmInstanceBizVo> getInstanceListByBizIds(List<String> instList);
}
