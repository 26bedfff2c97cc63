/*
 * An instance row extended with the current user's approval status and time, for the list of
 * handled tasks.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmInstance;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * 已办：实例与当前用户的审批信息
 */
@Getter
@Setter
public class BpmTaskApproveVO extends BpmInstance {
    private static final long serialVersionUID = 1L;

    private String approveStatus;
    private Date approveTime;
}
