package com.vellalin.bpm.engine.data;

import com.vellalin.bpm.engine.action.ActionCmd;

/**
 * 流程命令执行处理程序接口
 */
public interface ActionCmdHandler {

    /**
     * 处理流程命令
     */
    void handle(ActionCmd actionCmd);


}
