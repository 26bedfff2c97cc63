package com.vellalin.bpm.core.service;

import com.vellalin.bpm.core.dto.action.TaskActionDTO;
import com.vellalin.bpm.core.vo.FreeSelectNodeVO;

/**
 * 任务跳转回退
 */
public interface BpmFreeSelectService {

    /**
     * 获取可以跳转或回退的节点
     */
    FreeSelectNodeVO getFreeSelectNodes(TaskActionDTO param);

    /**
     * 任务跳转
     *
     * @param taskId  任务ID
     * @param userId  指定的用户ID
     */
    void redirectTask(String taskId, String userId);

    /**
     * 任务回退
     *
     * @param taskId 任务ID
     */
    void rollbackTask(String taskId);
}
