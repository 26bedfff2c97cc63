package com.vellalin.bpm.engine.action.handler.constant;

/**
 * action 动作常量
 */
public interface ActionConstants {

    /**
     * BpmProcessDef
     */
    String BPM_PROCESS_DEF = "bpmProcessDef";

    /**
     * BpmNodeDef
     */
    String BPM_NODE_DEF = "bpmNodeDef";

    /**
     * nodeKey
     */
    String NODE_KEY = "nodeKey";

    /**
     * 空事件
     */
    String START_NONE_EVENT = "StartNoneEvent";

    /**
     * 数字字符串 0
     */
    String ZERO_VALUE = "0";

    /**
     * ext中msgType
     */
    String MSG_TYPE = "msgType";

    /**
     * 传入文件
     */
    String FILES = "files";

    /**
     * 转办任务消息
     */
    String TRANSFER_TASK_MESSAGE = "您有一条新的转办任务，请及时办理。 转办备注为：%s。\r\n\r\n流程标题为：%s";

}
