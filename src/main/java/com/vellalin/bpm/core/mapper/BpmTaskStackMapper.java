/*
 * MyBatis mapper for BpmTaskStack entries, read singly by task id or all for an instance, and
 * removed together per instance.
 */
package com.vellalin.bpm.core.mapper;

import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.bpm.core.entity.BpmTaskStack;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BpmTaskStackMapper extends AbBaseMapper<BpmTaskStack> {

    /**
     * 通过任务获取节点
     *
     * @param taskId
     * @return
     */
    BpmTaskStack getByTaskId(String taskId);

    /**
     * 通过流程实例删除所有的任务栈
     *
     * @param instanceId
     */
    void removeByInstanceId(String instanceId);
    List<BpmTaskStack> getByInstanceId(String instanceId);
}
