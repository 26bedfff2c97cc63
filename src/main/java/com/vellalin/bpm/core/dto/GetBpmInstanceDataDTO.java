/*
 * Query for a process instance's form data: id is read according to instanceDataType, with
 * definition, node, client and read-only hints.
 */
package com.vellalin.bpm.core.dto;

import com.vellalin.bpm.api.enums.FormClient;

import lombok.Data;

/**
 * 获取流程实例数据的参数
 */
@Data
public class GetBpmInstanceDataDTO {
    /**
     * 实例ID、意见ID 或业务ID，随 instanceDataType 而定
     */
    private String id;
    private String defId;
    private String defKey;
    private String nodeKey;
    private String formClient;
    private Boolean readonly;
    private InstanceDataType instanceDataType;

    /**
     * Null when formClient is missing or is neither pc nor mobile; case is ignored.
     */
    public FormClient getFormClientEnums() {
        return FormClient.fromValue(formClient);
    }

    /**
     * 实例数据的类型
     */
    public enum InstanceDataType {
        DRAFT_START,
        START_FLOW,
        OPINION_DETAIL,
        BIZ_DETAIL,
        APPLY_DETAIL,
        INSTANCE_DETAIL
    }
}
