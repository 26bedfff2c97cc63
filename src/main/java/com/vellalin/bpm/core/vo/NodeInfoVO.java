/*
 * Describes one node of a process diagram. It extends Activiti's GraphicInfo, so each instance
 * carries the node's position and size. It adds a type, a description, an image id and type,
 * multi-instance markers, linked sub-process instances and their definition, and sign-task and
 * dynamic-task details. Most markers are strings rather than booleans, and callers fill them
 * through setters.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;

import java.io.Serializable;
import java.util.List;

import org.activiti.bpmn.model.GraphicInfo;

public class NodeInfoVO extends GraphicInfo implements Serializable {
    private static final long serialVersionUID = -1151872785774556884L;
    private String type;
    private String desc;
    /**
     * Image id and image type are kept as plain strings.
     */
    private String imagId;
    private String imagType;
    /**
     * Multi-instance marker, held as a string whose values are chosen by callers.
     */
    private String multInst;
    //多实例是否为主流程实例
    private String multInstEnd;
    private String multInstStart;

    //子流程关联实例列表
    private List<BpmInstance> subInstanceList;
    /**
     * Definition of the sub-process, kept next to subInstanceList, which holds that sub-process's
     * instances.
     */
    private BpmDefinition subDefinition;

    //特殊处理
    private String signTask;//会签任务
    private String dynamicTask;//动态任务

    /**
     * An Integer, so it stays null when no count was set.
     */
    private Integer dynamicTaskCounts;//动态任务实例数
    private String dynamicTaskUsers;//动态任务办理人



    public NodeInfoVO() {
    }

    /**
     * super() leaves the inherited geometry at GraphicInfo's defaults, so x, y, width and height
     * must be set before the node can be placed. Only type and desc are filled here.
     */
    public NodeInfoVO(String type, String desc) {
        super();
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImagId() {
        return imagId;
    }

    public void setImagId(String imagId) {
        this.imagId = imagId;
    }

    public String getImagType() {
        return imagType;
    }

    public void setImagType(String imagType) {
        this.imagType = imagType;
    }

    public String getMultInst() {
        return multInst;
    }

    public void setMultInst(String multInst) {
        this.multInst = multInst;
    }

    public String getMultInstEnd() {
        return multInstEnd;
    }

    public void setMultInstEnd(String multInstEnd) {
        this.multInstEnd = multInstEnd;
    }

    public String getMultInstStart() {
        return multInstStart;
    }

    public void setMultInstStart(String multInstStart) {
        this.multInstStart = multInstStart;
    }

    public List<BpmInstance> getSubInstanceList() {
        return subInstanceList;
    }

    public void setSubInstanceList(List<BpmInstance> subInstanceList) {
        this.subInstanceList = subInstanceList;
    }

    public BpmDefinition getSubDefinition() {
        return subDefinition;
    }

    public void setSubDefinition(BpmDefinition subDefinition) {
        this.subDefinition = subDefinition;
    }

    public String getSignTask() {
        return signTask;
    }

    public void setSignTask(String signTask) {
        this.signTask = signTask;
    }

    public String getDynamicTask() {
        return dynamicTask;
    }

    public void setDynamicTask(String dynamicTask) {
        this.dynamicTask = dynamicTask;
    }

    public Integer getDynamicTaskCounts() {
        return dynamicTaskCounts;
    }

    public void setDynamicTaskCounts(Integer dynamicTaskCounts) {
        this.dynamicTaskCounts = dynamicTaskCounts;
    }

    public String getDynamicTaskUsers() {
        return dynamicTaskUsers;
    }

    public void setDynamicTaskUsers(String dynamicTaskUsers) {
        this.dynamicTaskUsers = dynamicTaskUsers;
    }
}
