/*
 * MyBatis mapper for BpmTask that adds several reads to the inherited base methods. Tasks can be
 * looked up by instance and node key, by parent task, or by an arbitrary parameter map. It also
 * declares a paged to-do list with its type-tree lists and counts. Deletes are provided by
 * instance and by parent task when a flow is sent back.
 */
package com.vellalin.bpm.core.mapper;

import com.vellalin.base.api.dto.PageListDTO;
import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.base.query.AbQueryFilter;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.vo.BpmTaskVo;
import com.vellalin.bpm.core.vo.BpmTypeTreeCountVO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 任务Mapper接口
 */
@Mapper
public interface BpmTaskMapper extends AbBaseMapper<BpmTask> {

    /**
     * 通过流程实例id和节点获取任务列表
     *
     * @param instId
     * @param nodeId
     * @return
     */
    List<BpmTask> getByInstIdNodeKey(@Param("instId") String instId, @Param("nodeKey") String nodeId);


    PageListDTO<BpmTaskVo> getTodoList(AbQueryFilter queryFilter);

    void removeByInstId(@Param("instId") String instId);

    /**
     * 通过父任务查询下级任务列表
     *
     * @param parentId
     * @return
     */
    List<BpmTask> getByParentId(@Param("parentId") String parentId);

    List<BpmTypeTreeCountVO> getTodoListTypeCount(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getTodoListType(AbQueryFilter queryFilter);

    List<BpmTypeTreeCountVO> getTaskListType(AbQueryFilter queryFilter);

    /**
     * Returned as a Set, so a task id produced by several rows appears only once.
     */
    Set<String> selectTaskIdByInstId(String instId);

    /**
     * The map's entries are passed as named parameters that the statement reads by key.
     */
    List<BpmTask> getByParam(Map<String, Object> params);

    // 被回退到任务，删除后续任务记录用的
    void rejectDeleteExecution(@Param("parentId") String parentId);
}
