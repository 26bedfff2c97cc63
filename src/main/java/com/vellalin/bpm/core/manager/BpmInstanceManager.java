/*
 * Declares instance creation and lookups; generated instances are not stored until create runs,
 * and instances read back are marked as already stored.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;

import java.util.List;

import org.activiti.engine.impl.persistence.entity.ExecutionEntity;

/**
 * 流程实例
 */
public interface BpmInstanceManager extends AbBaseManager<BpmInstance> {

    /**
     * 按定义生成一个尚未保存的草稿实例
     */
    BpmInstance genInstanceByDefinition(BpmDefinition bpmDefinition);

    /**
     * 由引擎直接启动的流程生成运行中的实例（尚未保存）
     */
    BpmInstance createInstanceByExecution(ExecutionEntity executionEntity);

    BpmInstance getByActInstId(String actInstId);

    BpmInstance getByBizId(String bizId);

    List<BpmInstance> getByParentId(String parentId);

    /**
     * Filters the children of parentId down to those started from definition key defKey.
     */
    List<BpmInstance> getByPIdAndDefKey(String parentId, String defKey);

    /**
     * 最顶层的父实例，没有父实例时为自身
     */
    BpmInstance getTopInstance(BpmInstance bpmInstance);
}
