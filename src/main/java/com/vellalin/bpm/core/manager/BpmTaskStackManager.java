/*
 * Declares per-task stack records of an instance, each saved with its parent stack and action
 * name, and read back by instance with or without a trace filter.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskStack;

import java.util.List;

/**
 * 任务堆栈
 */
public interface BpmTaskStackManager extends AbBaseManager<BpmTaskStack> {

    /**
     * 保存任务的堆栈记录并返回
     */
    BpmTaskStack createStackByTask(BpmTask task, BpmTaskStack parentStack, String actionName);

    List<BpmTaskStack> getByInstanceId(String instId);

    /**
     * trace 为空时为实例全部堆栈
     */
    List<BpmTaskStack> getByInstIdAndTrace(String instId, String trace);
}
