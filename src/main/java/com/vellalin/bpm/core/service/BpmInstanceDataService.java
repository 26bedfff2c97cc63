/*
 * Declares the read side of a process instance (business data for task and view pages, approval
 * opinions and the flow image) plus one write, updateInstanceStatus, which applies an
 * InstanceStatus in the context of an ActionCmd.
 */
package com.vellalin.bpm.core.service;

import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.dto.GetBpmInstanceDataDTO;
import com.vellalin.bpm.core.dto.GetFlowImageDTO;
import com.vellalin.bpm.core.dto.GetOpinionDTO;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.vo.FlowImageInfoVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.data.DefaultBpmBusData;

import java.util.List;

/**
 * 流程实例数据（业务、流程、表单）
 */
public interface BpmInstanceDataService {
	DefaultBpmBusData getInstanceBusData(GetBpmInstanceDataDTO param);

	List<BpmTaskOpinion> getOpinions(GetOpinionDTO getOpinion);

	FlowImageInfoVO getFlowImage(GetFlowImageDTO getFlowImage);

	DefaultBpmBusData getInstanceBusDataForTask(GetBpmInstanceDataDTO param);

	/**
	 * Variant of getInstanceBusData for viewing, alongside getInstanceBusDataForTask for task
	 * handling.
	 */
	DefaultBpmBusData getInstanceBusDataForView(GetBpmInstanceDataDTO param);

	void updateInstanceStatus(ActionCmd actionCmd, InstanceStatus instanceStatus);

	/**
	 * Opinion lookup by bare instance ID, next to the DTO-based getOpinions.
	 */
	List<BpmTaskOpinion> getOpinionsByInstId(String instId);
}
