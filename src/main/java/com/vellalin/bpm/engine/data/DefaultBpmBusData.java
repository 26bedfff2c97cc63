/*
 * Holds the data a process form screen works with: definition id and name, process instance, BPM
 * form, business JSON, field and list permissions, initial data, buttons, node settings, node key
 * and the candidate flag. Setters assign the given references directly and copy nothing. The only
 * derived value is defId, which setBpmInstance takes from the instance whenever the instance
 * carries a non-blank definition id.
 */
package com.vellalin.bpm.engine.data;

import cn.hutool.core.util.StrUtil;

import com.vellalin.bpm.api.model.BpmBusData;
import com.vellalin.bpm.api.model.BpmDef;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.List;

/**
 * 默认业务数据实现类
 */
public class DefaultBpmBusData implements BpmBusData, Serializable {

    protected String defId;
    protected String defName;
    private BpmInstance bpmInstance;
    /**
     * BPM 表单。
     */
    protected BpmForm bpmForm;

    /**
     * 业务数据，即表单所关联的业务数据
     */
    protected JsonNode busData;
    /**
     * 流程业务表单权限
     */
    protected JsonNode permission;
    /**
     * 列表字段权限
     */
    protected JsonNode tablePermission;
    /**
     * 表单业务数据初始化
     */
    protected JsonNode initBusData;

    protected List<BpmButton> buttonList;

    /**
     * Starts as an empty BpmNodeProperties, so getBpmNodeConfig returns a non-null object unless
     * setBpmNodeConfig is given null.
     */
    protected BpmNodeProperties bpmNodeConfig = new BpmNodeProperties();

    /**
     * 节点id
     */
    protected String nodeKey;
    /**
     * 是否需要确保 下一节点的处理人
     */
    protected Boolean ensureCandidate;


    /**
     * Assigns the instance and defId exactly as given and does not take defId from the instance,
     * unlike setBpmInstance.
     */
    public DefaultBpmBusData(BpmInstance instance, String defId) {
        this.bpmInstance = instance;
        this.defId = defId;
    }

    public DefaultBpmBusData() {
        super();
    }

    @Override
    public String getDefId() {
        return this.defId;
    }

    public void setDefId(String defId) {
        this.defId = defId;
    }

    public String getDefName() {
        return this.defName;
    }

    public void setDefName(String defName) {
        this.defName = defName;
    }

    /**
     * The interface method returns BpmDef, so the stored BpmForm is handed out typed as a BpmDef.
     */
    @Override
    public BpmDef getBpmForm() {
        return this.bpmForm;
    }

    public void setBpmForm(BpmForm form) {
        this.bpmForm = form;
    }

    @Override
    public JsonNode getBusData() {
        return this.busData;
    }

    public void setBusData(JsonNode busData) {
        this.busData = busData;
    }

    @Override
    public JsonNode getPermission() {
        return this.permission;
    }

    public void setPermission(JsonNode permission) {
        this.permission = permission;
    }
    @Override
    public JsonNode getTablePermission() {
        return tablePermission;
    }

    public void setTablePermission(JsonNode tablePermission) {
        this.tablePermission = tablePermission;
    }

    @Override
    public JsonNode getInitBusData() {
        return initBusData;
    }

    public void setInitBusData(JsonNode initData) {
        initBusData = initData;
    }

    /**
     * Returns a raw List to match the interface signature; the elements are the BpmButton objects
     * stored by setButtonList.
     */
    @Override
    public List getButtonList() {

        return buttonList;
    }

    public void setButtonList(List<BpmButton> buttonList) {
        this.buttonList = buttonList;
    }

    public BpmInstance getBpmInstance() {
        return this.bpmInstance;
    }

    public void setBpmInstance(BpmInstance bpmInstance) {
        this.bpmInstance = bpmInstance;
        // defId is replaced only when the instance has a non-blank defId. For example, with defId
        // "a", an instance whose defId is blank keeps "a", and a null instance clears bpmInstance
        // but also keeps "a".
        if (bpmInstance!=null && StrUtil.isNotBlank(bpmInstance.getDefId())) {
            this.defId = bpmInstance.getDefId();
        }

    }

    public BpmNodeProperties getBpmNodeConfig() {
        return bpmNodeConfig;
    }

    public void setBpmNodeConfig (BpmNodeProperties bpmNodeConfig) {
        this.bpmNodeConfig = bpmNodeConfig;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public Boolean getEnsureCandidate() {
        return ensureCandidate;
    }

    public void setEnsureCandidate(Boolean ensureCandidate) {
        this.ensureCandidate = ensureCandidate;
    }
}
