/*
 * Mutable parameter holder for a task action. It carries the action name, business key, preset
 * destination and variables, next-node identities per key, opinion and extension config through
 * plain getters and setters.
 */
package com.vellalin.bpm.api;

import cn.hutool.core.map.MapUtil;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

public class TaskActionParams {

	
	protected String defId;
	
	/**
	 * Checked as non-blank only when a javax.validation validator is run on this object; the
	 * setter itself accepts any value, null included.
	 */
	@NotBlank(message = "动作名字不能为空")
	protected String actionName;
	/**
	 * 业务主键
	 */
	protected String bizId;
	/**
	 * 预置后续节点变量
	 */
	protected Map<String, Object> data;
	/**
	 * 预置后续走向
	 */
	protected String presetDestination;
	/**
	 * 预置当前变量
	 */
	protected Map<String, Object> presetVariable;
	/**
	 * 下一节点人员
	 */
	protected Map<String,List<SysIdentity>> identityMap;
	/**
	 * 审批意见
	 */
	protected String opinion;
	/**
	 * 扩展配置，为空时设置为空的 JSON 节点
	 */
	protected JsonNode extendConf;
	
	
	public String getActionName() {
		return actionName;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}
	public Map<String, Object> getPresetVariable() {
		return presetVariable;
	}
	public void setPresetVariable(Map<String, Object> presetVariable) {
		this.presetVariable = presetVariable;
	}
	public Map<String, List<SysIdentity>> getIdentityMap() {
		return identityMap;
	}
	public void setIdentityMap(Map<String, List<SysIdentity>> identityMap) {
		this.identityMap = identityMap;
	}

	/**
	 * Adds one entry without replacing the whole map. If the map is null or empty, a new HashMap
	 * is installed first, so an empty map given earlier through the other overload stops receiving
	 * entries. A repeated taskKey overwrites its previous list.
	 */
	public void setIdentityMap(String taskKey,List<SysIdentity> identity) {
		if(MapUtil.isEmpty(identityMap)) {
			this.identityMap =  new HashMap<String,List<SysIdentity>>();
		}
		identityMap.put(taskKey, identity);

	}

	public JsonNode getExtendConf() {
		return extendConf;
	}
	public void setExtendConf(JsonNode extendConf) {
		// A null argument is replaced by the result of JsonUtils.toJSONNode("") before storing;
		// any non-null node is stored as given.
		if(extendConf==null)extendConf = JsonUtils.toJSONNode("");
		this.extendConf = extendConf;
	}
	public Map<String, Object> getData() {
		return data;
	}
	public void setData(Map<String, Object> data) {
		this.data = data;
	}
	public String getPresetDestination() {
		return presetDestination;
	}
	public void setPresetDestination(String presetDestination) {
		this.presetDestination = presetDestination;
	}
	public String getOpinion() {
		return opinion;
	}
	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}
	public String getDefId() {
		return defId;
	}
	public void setDefId(String defId) {
		this.defId = defId;
	}
	
	
}
