/*
 * MyBatis mapper for BpmTaskOpinion flow records. It looks records up by task id, by instance,
 * node, parent task and execution, by a collection of task ids, and lists an instance's records
 * that have no opinion. It also deletes them by instance.
 */
package com.vellalin.bpm.core.mapper;

import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 任务流转记录(意见)Mapper接口
 */
@Mapper
public interface BpmTaskOpinionMapper extends AbBaseMapper<BpmTaskOpinion> {
    /**
     * 根据任务ID 获取对应的意见
     * @param taskId
     * @return
     */
    BpmTaskOpinion getByTaskId(String taskId);

    /**
     * 通过执行流和对应的任务去获取任务意见
     * @param instId
     * @param nodeId
     * @param parentTaskId
     * @param actExecutionId
     * @return
     */
    List<BpmTaskOpinion> getByParam(@Param("instId") String instId,
                                    @Param("nodeId") String nodeId,
                                    @Param("parentTaskId") String parentTaskId,
                                    @Param("actExecutionId")String actExecutionId);

    void removeByInstId(@Param("instId") String instId);

    /**
     * The collection is bound under the name taskIds for the statement to iterate.
     */
    List<BpmTaskOpinion> selectByTaskIds(@Param("taskIds") Collection<String> taskIds);

    /**
     * Same Set-returning shape as the method of this name on the task mapper.
     */
    Set<String> selectTaskIdByInstId(String instId);

    List<BpmTaskOpinion> getNoOpinionTaskByInstanceId(String instanceId);
}
