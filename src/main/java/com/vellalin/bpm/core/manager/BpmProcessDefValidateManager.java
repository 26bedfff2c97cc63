/*
 * Checks an assembled process model; the definition save keeps the result for the current thread.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.bpm.core.vo.BpmProcessDefValidateResultVO;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;

/**
 * 流程定义校验
 */
public interface BpmProcessDefValidateManager {

    BpmProcessDefValidateResultVO validate(BpmProcessDef processDef);
}
