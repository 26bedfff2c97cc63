/*
 * Reply from a URL form handler: the business id it saved and variables to hand to the process.
 */
package com.vellalin.bpm.api.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * URL 表单处理器返回数据：业务主键与流程变量
 */
@Data
public class BpmUrlFormResponseDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizId;
    private Map<String, Object> variables;
}
