/*
 * Catalogues the flow module's error codes, each pairing a code string with a message template
 * read through getCode and getMessage. ActionType.fromKey, for example, raises NO_TASK_ACTION when
 * a key is not found.
 */
package com.vellalin.bpm.api.enums;

import com.vellalin.base.common.codes.IBaseCode;

/**
 * 流程的异常码
 * 
 */
public enum BpmStatusCode implements IBaseCode {

	/**
	 * Messages hold {} slots in text order, and the count differs per constant: NO_TASK_ACTION has
	 * one, CANNOT_BACK_NODE and INST_NOT_SUPPORT_ACTION have two, and DEF_FORBIDDEN has none.
	 */
	ACTIONCMD_ERROR("bpm_actionCMD_error","线程ActionCmd 数据异常：{}"),
	NO_PERMISSION("bpm_noOperationPermission", "没有{}操作权限！"),
	DEF_FORBIDDEN("bpm_definitionForbidden","流程定义被禁用"),
	INST_FORBIDDEN("bpm_instanceForbidden","流程实例被挂起！"),
	INST_DRAFT_REPETITION("bpm_instanceDraftRepetition","流程实例草稿重复启动！"),
	INST_REPETITION("bpm_instanceRepetition","流程实例状态已在运行中！"),
	INST_NOT_SUPPORT_ACTION("bpm_instanceNotSupportAction","流程实例不支持【{}】操作！{}"),
	DEF_SAVE_ERROR("bpm_definitionSaveError","流程定义保存失败{}"),
	OPINION_LOST("bpm_taskOpinionNotFound","通过id 【{}】 找不到对应的审批意见！"),
	DEF_LOST("bpm_definitionLost","流程定义丢失：{}"),
	INST_LOST("bpm_instanceLost","流程实例丢失：{}"),
	TASK_NOT_FOUND("bpm_taskNotFound","任务状态已经发生变化，请刷新后重新操作！"),
	NO_TASK_USER("bpm_taskIdentityNotAllowedEmpty", "任务{}候选人不允许为空"),
	/**
	 * Codes come in two forms. Most are readable keys, while this entry, HANDLER_ERROR and
	 * FLOW_BUS_DATA_PK_LOSE use numeric strings; getCode returns both forms as String.
	 */
	USER_CALC_ERROR("30003", "人员计算出现异常"),
	NO_TASK_ACTION("bpm_actionNotFound", "流程插件缺失，请联系管理员。ACTION 处理器查找不到：{}"),
	HANDLER_ERROR("30005", "执行URL表单处理器处理器失败，请检查:{}"),
	TASK_ACTION_BTN_ERROR("30006", "任务处理器生成按钮异常"),
	VARIABLES_NO_SYNC("30007", "流程变量尚未同步,不应该存在的获取时机"),
	NO_ASSIGN_USER("30008", "任务尚未分配候选人"),
	INSTANCE_NOT_RUNNING("30009", "实例状态未在运行中"),
	INSTANCE_NOT_EXISTS("30010", "实例不存在"),
	BPM_SKIP_TARGET_NODE_LOST("bpm_skipTargetNodeLost", "流程跳转目标节点查找不到：{}"),
	CANNOT_BACK_NODE("bpm_backNodeNotSupport", "流程{}不支持跳转该节点:{}"),
	PLUGIN_ERROR("31000", "执行插件异常"),
	PLUGIN_USERCALC_RULE_CONDITION_ERROR("31100", "用户计算插件前置条件解析异常"),
	GATEWAY_ERROR("30051", "网关分支判断脚本异常:{}"),
	PARSER_FLOW_ERROR("bpm_flowParseError", "流程解析器异常 {}"),
	PARSER_NODE_ERROR("bpm_nodeParseError", "流程节点解析器异常"),
	PARSER_PLUGIN_ERROR("bpm_pluginParseError", "流程插件【{}】解析器异常: {}"),
	FLOW_DATA_GET_BUTTONS_ERROR("bpm_flowDataGetButtonsError", "获取流程按钮失败:[{}]"),
	FLOW_BUS_DATA_PK_LOSE("40101", "流程数据保存异常主键缺失"),
	FLOW_FORM_LOSE("bpm_flowFormLose", "请配置流程{}的{}表单！"),
	FLOW_BUS_DATA_LOSE("bpm_flowBusDataLose", "流程关联的业务数据丢失"),
	BPM_TASK_ADDSIGN_ERROR("bpm_taskAddSignError", "加签失败{}"),
	BPM_TASK_DELETE_SIGN_ERROR("bpm_taskDeleteSignError", "减签失败{}"),
	ERROR_UNKNOWN("bpm_unknown_error", "未知异常：{}"),
	BPM_NODE_NOT_SUPPORT_ACTION("bpm_nodeNotSupportAction", "当前节点不支持{}操作"),
	/**
	 * The only English template; its text states the expected beanId.methodName form.
	 */
	SERVICE_BEAN_SYNTAX_ERROR("ServiceBeanSyntaxError", "{} syntax error, example: beanId.methodName"),
	SAME_NODE_APPROVER_NOT_FOUND("SameNodeApproverNotFound", "({})节点候选人配置的相同节点({})候选人未找到"),
	SAME_NODE_APPROVER_EMPTY("SameNodeApproverEmpty", "({})节点候选人配置的相同节点({})候选人为空"),
	BPM_IDENTITY_PLUGIN_NOT_SUPPORT("BpmIdentityPluginNotSupport", "BPM人员插件不支持({})类型"),
	RELATIVE_POST_API_NOT_IMPLEMENT("RelativePostApiNotImplement", "相对岗位接口未实现"),
	/**
	 * This constant and CARBON_COPY_RECEIVE_LOST differ in code and wording, but each takes the
	 * carbonId as its one slot.
	 */
	CARBON_COPY_RECODE_LOST("BpmPluginCarbonCopyRecodeLost", "carbonId【{}】对应的抄送记录丢失，请联系管理员"),
	CARBON_COPY_RECEIVE_LOST("BpmPluginCarbonCopyReceiveLost", "carbonId【{}】对应的抄送接受记录丢失，请联系管理员"),
	REMINDER_CONTENT_LOST("bpmPluginReminderContentLost", "催办提醒内容不能为空"),
	REMINDER_INSTANCE_LOST("bpmPluginReminderInstanceLost", "当前实例任务不存在，无需催办！"),
	BPM_SIGN_PLUGIN("bpmSignPlugin", "会签异常：{}"),
	BPM_REJECT("bpmReject", "驳回异常：{}"),
	BPM_NOT_SUPPORT_PLUGIN("bpm_notSupportPlugin", "流程不支持【{}】插件"),
	BPM_ENSURE_CANDIDATE_ERROR("bpm_ensureCandidate", "明确候选人插件获取节点失败！"),
	/**
	 * The message is a single {} slot, so the template adds no fixed text of its own.
	 * BPM_EXPORT_ERROR, BPM_IMPORT_ERROR and EVENT_PLUGIN_EXECUTE_ERROR have the same form.
	 */
	BPM_CONFIRM("bpmConfirm", "{}"),
	
	BPM_EXPORT_ERROR("bpmExportError", "{}"),
	BPM_IMPORT_ERROR("bpmImportError", "{}"),
	
	BPM_THREAD_ACTION("bpmThreadAction", "线程驱动流程异常：{}"),
	UNSUPPROT_JOB_HANDLER_TYPE("UnSupportJobHandlerType", "自动启动任务 TimerEntity Handler [{}] not support !"),
	/**
	 * Takes two slots, the instance ID first and the node key second.
	 */
	TASK_DATA_LOSE("TaskDataLose", "流程任务数据异常 instanceID:{} nodeKey:{}"),
	
	BPM_FORM_DATA("BpmFormData", "流程表单异常：{}"),

	BPM_NODE_INIT("BpmNodeInit", "表单初始化插件异常：{}"),
	BPM_REF_INNER_FORM_NOT_EXISTS("BpmRefInnerFormNotExists", "在线表单 [{}] 已经被移除！请重新配置[{}]的表单！！!"),
	BPM_REF_BO_NOT_EXISTS("BpmRefBoNotExists", "在线表单 [{}] 对应的业务对象已经被移除！请重新配置[{}]的表单！！!"),
	EVENT_PLUGIN_EXECUTE_ERROR("BpmEventExecuteError", "{}");

	private final String code;

	private final String desc;

	/**
	 * The argument is named description, but it is stored in desc and returned by getMessage.
	 */
	BpmStatusCode(String code, String description) {
		this.code = code;
		this.desc = description;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return desc;
	}

}
