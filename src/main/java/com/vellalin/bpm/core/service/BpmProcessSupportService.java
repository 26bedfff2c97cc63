/*
 * Declares process-support operations that act on plugins and extensions configured on a
 * BpmProcessDef rather than on business data. They cover candidate resolution for nodes, node
 * skipping, conversion of opinions into view objects and variables defined on the process
 * definition.
 */
package com.vellalin.bpm.core.service;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.vo.BpmTaskOpinionVO;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.BpmVariable;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.plugin.candidate.ExplainConfig;

import java.util.List;

/**
 * 流程执行支持
 * <P>支持流程执行不涉及具体业务，主要操作定制的插件或扩展增强流程引擎功能</P>
 */
public interface BpmProcessSupportService {
	/**
	 * Keys naming the ensure-candidate, node-skip and process-variable extensions; interface
	 * fields are implicitly public static final.
	 */
	String ensureCandidateKey = "ensureCandidate";
	String nodeSkipKey = "nodeSkip";
	String bpmVariableKey = "bpmVariable";

	/**
	 * Boolean form of the ensure-candidate check; BpmFormDataService tests
	 * getEnsureCandidatePlugin for null instead.
	 */
	boolean hasEnsureCandidate(BpmProcessDef processDef);

	/**
	 * 取到下一个确认节点人插件
	 *
	 * @return
	 */
	ExplainConfig getEnsureCandidatePlugin(BpmProcessDef processDef);

	/**
	 * 获取特殊指定的候选人(bpmConnectPass候选人、补录人)
	 *
	 * @param callerNode
	 * @param actionModel
	 * @return
	 */
	List<SysIdentity> getCandidates(BpmNodeDef callerNode, ActionModel actionModel);

	/**
	 * 获取可选候选人(配置、bpmConnect候选人)
	 * @param callerNode
	 * @param actionModel
	 * @return 返回：候选人
	 */
	List<SysIdentity> getOptionalCandidates(BpmNodeDef callerNode, ActionModel actionModel);

	/**
	 * 节点是否跳过
	 *
	 * @param bpmNodeDef
	 * @return
	 */
	public boolean isNodeSkip(BpmNodeDef bpmNodeDef);

	/**
	 * Converts an instance's stored opinions into view objects; the instance is passed along with
	 * the list.
	 */
	List<BpmTaskOpinionVO> convertOpinions(BpmInstance instance, List<BpmTaskOpinion> opinionList);

	/**
	 * 返回定义上下中设置的流程变量
	 *
	 * @return
	 */
	List<BpmVariable> getBpmVariables(BpmProcessDef processDef);

}
