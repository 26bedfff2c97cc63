/*
 * Request data sent to a URL form handler: the flow, instance and node concerned, the action taken
 * with its opinion, and the business id and data.
 */
package com.vellalin.bpm.api.dto.invoke;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * URL 表单处理器请求数据
 */
@Data
public class BpmUrlFormSaveDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String flowKey;
    private String flowId;
    private String instanceId;
    private String nodeKey;
    private String actionName;
    /**
     * 审批意见
     */
    private String option;
    private String bizId;
    private Map<String, Object> bizData;
}
