/*
 * Enumerates task and instance actions, each with a lookup key, a display name and an sn value.
 * toString yields the key, and fromKey maps a key back to its constant.
 */
package com.vellalin.bpm.api.enums;

import com.vellalin.base.common.enums.IEnumEqual;
import com.vellalin.base.common.exceptions.ApiException;
import com.vellalin.bpm.api.IActionType;

/**
 * 流程节点操作按钮类型
 *
 */
public enum ActionType implements IEnumEqual,IActionType {

    /**
     * sn values repeat across constants: START, AGREE, SIGNAGREE, CREATE and END all use 10, so sn
     * alone does not identify an action.
     */
    START("start", "启动", 10),
    AGREE("agree", "同意", 10),
    OPPOSE("oppose", "反对", 20),
    DRAFT("draft", "保存草稿", 20),
    SAVE("save", "保存", 20),
    CARBONCOPY("carbonCopy", "传阅", 30),

    /** 会签 */
    SIGNSTART("signStart", "发起会签", 85),
    SIGNAGREE("signAgree", "会签同意", 10),
    SIGNOPPOSE("signOppose", "会签反对", 20),
    SIGNWAIVE("signWaive", "会签弃权", 20),
    SIGNMANAGE("signManage", "会签管理", 30),

    REJECT("reject", "驳回", 40),
    TASKOPINION("taskOpinion", "审批历史", 50),
    FLOWIMAGE("flowImage", "流程图", 60),
    PRINT("printed", "打印",61),
    REJECT2START("reject2Start", "驳回发起人", 80),
    REVOKE("revoke", "撤销", 80),
    DISPENDSE("dispense", "分发", 80),
    LOCK("lock", "锁定", 71),
    UNLOCK("unlock", "解锁", 71),
    TURN("turn", "转办", 80),
    REMINDER("reminder", "催办", 80),
    MANUALEND("manualEnd", "人工终止", 90),
    CUSTMULTIEXECUTION("custMultiExecution", "自定义新实例", 91),
    
    INSTANCE_END("instanceEnd", "超管终止", 990),
    TASK_FREE_JUMP("taskFreeJump", "超管跳转", 990),
    INSTANCE_RESTART("instanceRestart", "重启实例", 990),
    RECALL("recall", "撤回", 70),
    ADDSIGN("addSign", "加签", 70),
    CREATE("create", "创建时", 10),
    END("end", "流程结束", 10),
    
    CLOSE("closeWindow", "返回", 990),
    TASKCANCELLED("taskCancelled", "任务取消", 990),
    /**
     * Shares its display name with AGREE, so the two can be told apart only by key.
     */
    DYNAMICTASKAGREE("dynamicTaskAgree", "同意", 20),
    DYNAMICTASKOPPOSE("dynamicTaskOppose", "反对", 10),
    CUSTTASK("custTask", "自定义任务", 70),
    
    ADDSIGNTASK("addSignTasK", "自定义任务加签专用处理器", 80),
    CARBONCOPYREVIEW("carbonCopyReview", "审阅", 30),
    NODEEXPLAIN("nodeExplain", "流程指引", 62),
    RECYCLE("recycle", "任务回收", 990),
    SUBFLOW_RECYCLE("subFlowRecycle", "子流程回收", 991),
    RElEVANT_DATA("relevantData", "复制历史数据", 50);

    private final String key;
    private final String name;

    private int sn;
    
    ActionType(String key, String name, int sn) {
        this.key = key;
        this.name = name;
        this.sn = sn;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public int getSn() {
		return sn;
	}

    /**
     * Returns the key rather than the constant name, so AGREE prints as agree in string
     * concatenation and logging.
     */
    @Override
    public String toString() {
        return this.key;
    }

    /**
     * Scans constants in declaration order and compares keys case-insensitively, so "AGREE" and
     * "agree" both give AGREE. A null or unknown key matches nothing and throws ApiException with
     * NO_TASK_ACTION.
     */
    public static ActionType fromKey(String key) {
        for (ActionType c : ActionType.values()) {
            if (c.getKey().equalsIgnoreCase(key)) {
                return c;
            }
        }
        throw new ApiException(BpmStatusCode.NO_TASK_ACTION);
    }
}
