/*
 * Declares the definition service: key lookups, the designer save and load round trip, version
 * promotion, duplication, cache eviction, and the Activiti model and deployment calls that the
 * save path reuses.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.dto.BpmDefinitionDuplicateDTO;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.vo.BpmDefinitionVO;

/**
 * 流程定义
 */
public interface BpmDefinitionManager extends AbBaseManager<BpmDefinition> {

    /**
     * 该 key 的主版本
     */
    BpmDefinition getByKey(String key);

    /**
     * Matches the engine's process-definition id, which names one deployed version, so the result
     * may be a non-main row; null when absent.
     */
    BpmDefinition getDefinitionByActDefId(String actDefId);

    /**
     * 保存设计：部署 BPMN、保存配置、校验，已部署过的定义生成新版本。返回保存后的（新版本）定义
     */
    BpmDefinition updateBpmnModel(BpmDefinitionVO bpmDefinition);

    /**
     * 定义及其部署的 BPMN 与配置 JSON
     */
    BpmDefinitionVO getDesign(String id);

    void setDefinition2Main(String id);

    BpmDefinition duplicate(BpmDefinitionDuplicateDTO duplicateDTO);

    /**
     * 清除流程定义缓存，defId 为空时清除全部
     */
    void clearBpmnModelCache(String defId);

    /**
     * 新建 Activiti Model，返回其 id
     */
    String createActModel(BpmDefinition bpmDefinition);

    /**
     * 在原定义上重新部署 BPMN
     */
    void updateProcessDef(BpmDefinition bpmDefinition, byte[] bpmnXml);
}
