/*
 * Fetches a process model by definition id, or assembles one from a definition and its setting
 * JSON before validation.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;

/**
 * 流程定义模型（BPMN + 配置）的构建与缓存
 */
public interface BpmProcessDefManager {

    BpmProcessDef getProcessDef(String defId);

    BpmProcessDef createProcessDef(BpmDefinition bpmDefinition, String settingConfigJsonStr);
}
