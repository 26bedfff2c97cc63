/*
 * Collects validation findings for a process definition in three lists by severity: warn, danger
 * and info. Each list starts null and is created on the first call to its add method. A getter
 * therefore returns null for any severity that got no messages, unless a setter supplied a list
 * first.
 */
package com.vellalin.bpm.core.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程定义的验证信息
 */
public class BpmProcessDefValidateResultVO implements Serializable {
    private static final long serialVersionUID = 2364466453414447590L;
    /**
     * 警告消息，必须解决，否则严重影响业务
     */
    List<String> warnMessages;
    /**
     * 危险，不解决直接发布，可能会导致错误
     */
    List<String> dangerMessages;
    /**
     * 提示 最优建议，比如节点名字不是中文的等等
     */
    List<String> infoMessages;

    public List<String> getWarnMessages() {
        return warnMessages;
    }

    public void setWarnMessages(List<String> warnMessages) {
        this.warnMessages = warnMessages;
    }

    public List<String> getDangerMessages() {
        return dangerMessages;
    }

    public void setDangerMessages(List<String> dangerMessages) {
        this.dangerMessages = dangerMessages;
    }

    public List<String> getInfoMessages() {
        return infoMessages;
    }

    public void setInfoMessages(List<String> infoMessages) {
        this.infoMessages = infoMessages;
    }

    /**
     * A list that was never created prints as "null", not as an empty list.
     */
    @Override
    public String toString() {
        return "BpmProcessDefValidateResultVO{" +
                "warnMessages=" + warnMessages +
                ", dangerMessages=" + dangerMessages +
                ", infoMessages=" + infoMessages +
                '}';
    }

    /**
     * Creates the list on the first call and then appends. Duplicate and null messages are kept as
     * given. If setWarnMessages installed a list that does not support add, this call throws.
     */
    public void addWarnMessage(String message) {
        if (warnMessages == null) {
            warnMessages = new ArrayList<>();
        }
        warnMessages.add(message);
    }

    /**
     * Uses the same lazy creation as addWarnMessage, applied to the danger list.
     */
    public void addDangerMessage(String message) {
        if (dangerMessages == null) {
            dangerMessages = new ArrayList<>();
        }
        dangerMessages.add(message);
    }

    /**
     * Uses the same lazy creation as addWarnMessage, applied to the info list.
     */
    public void addInfoMessage(String message) {
        if (infoMessages == null) {
            infoMessages = new ArrayList<>();
        }
        infoMessages.add(message);
    }
}
