/*
 * Extends a task with two display fields, a summary of the instance's document and the
 * definition's icon, which callers fill through setters.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmTask;

public class BpmTaskVo extends BpmTask {

    //流程单据摘要
    private String instanceSummary;
    //图标
    private String defIcon;

    public String getInstanceSummary() {
        return instanceSummary;
    }

    public void setInstanceSummary(String instanceSummary) {
        this.instanceSummary = instanceSummary;
    }

    public String getDefIcon() {
        return defIcon;
    }

    public void setDefIcon(String defIcon) {
        this.defIcon = defIcon;
    }

}
