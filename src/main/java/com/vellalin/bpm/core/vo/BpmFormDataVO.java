/*
 * Gathers what a process form page needs into one object: the definition's name, id and key, the
 * form definition, the inner business form data, the buttons to show, the node configuration, and
 * the current instance and task. Callers fill every field through setters. The only preset value
 * is an empty BpmNodeProperties, so getBpmNodeConfig returns a non-null object until a caller sets
 * it to null. Fields are protected, so subclasses read and write them directly.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.biz.api.form.IBizFormDataVO;
import com.vellalin.bpm.api.model.BpmDef;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeProperties;

import java.util.List;

/**
 * 流程表单Data数据 其中包含： 业务表单，普通的数据 流程表单数据： 按钮 表单定义信息 流程任务信息 流程实例信息 节点属性
 */
public class BpmFormDataVO {

    /**
     * 流程定义名字
     */
    protected String defName;


    /**
     * 定义ID
     */
    protected String defId;
    /**
     * 流程定义Key
     */
    protected String defKey;


    /**
     * 流程表单
     */
    protected BpmForm bpmForm;

    /**
     * 内置的数据，包含业务数据、用户信息、以及流程的
     */
    protected IBizFormDataVO innerFormData;

    /**
     * 不同状态下的不同的按钮显示
     */
    protected List<BpmButton> buttonList;


    /**
     * 是否确保人员已经参与了流程 是则 流程没有参与的人员角色，不能进行 审批
     */
    protected boolean ensureCandidate;


    /**
     * 节点的配置
     */
    protected BpmNodeProperties bpmNodeConfig = new BpmNodeProperties();


    /**
     * 实例信息
     */
    protected BpmInstance bpmInstance;
    /**
     * 任务信息
     */
    protected BpmTask bpmTask;



    public String getDefName() {
        return defName;
    }

    public void setDefName(String defName) {
        this.defName = defName;
    }

    public String getDefId() {
        return defId;
    }

    public void setDefId(String defId) {
        this.defId = defId;
    }

    public String getDefKey() {
        return defKey;
    }

    public void setDefKey(String defKey) {
        this.defKey = defKey;
    }

    /**
     * Returns the stored BpmForm under its BpmDef type. Callers that need members found only on
     * BpmForm must cast the result.
     */
    public BpmDef getBpmForm() {
        return bpmForm;
    }

    public void setBpmForm(BpmForm form) {
        this.bpmForm = form;
    }

    public List<BpmButton> getButtonList() {
        return buttonList;
    }

    public void setButtonList(List<BpmButton> buttonList) {
        this.buttonList = buttonList;
    }

    public IBizFormDataVO getInnerFormData() {
        return innerFormData;
    }

    public void setInnerFormData(IBizFormDataVO innerFormData) {
        this.innerFormData = innerFormData;
    }

    /**
     * The field is a primitive boolean, so it reads false when never set and can never be null.
     */
    public boolean isEnsureCandidate() {
        return ensureCandidate;
    }

    public void setEnsureCandidate(boolean ensureCandidate) {
        this.ensureCandidate = ensureCandidate;
    }

    public BpmNodeProperties getBpmNodeConfig() {
        return bpmNodeConfig;
    }

    /**
     * Replaces the preset empty configuration. Passing null makes getBpmNodeConfig return null.
     */
    public void setBpmNodeConfig(BpmNodeProperties bpmNodeConfig) {
        this.bpmNodeConfig = bpmNodeConfig;
    }

    /**
     * Null until a caller sets it; nothing here derives it from the task.
     */
    public BpmInstance getBpmInstance() {
        return bpmInstance;
    }

    public void setBpmInstance(BpmInstance bpmInstance) {
        this.bpmInstance = bpmInstance;
    }

    public BpmTask getBpmTask() {
        return bpmTask;
    }

    public void setBpmTask(BpmTask bpmTask) {
        this.bpmTask = bpmTask;
    }

}
