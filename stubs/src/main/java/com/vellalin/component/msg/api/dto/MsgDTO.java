package com.vellalin.component.msg.api.dto;

import com.vellalin.base.common.identityconvert.SysIdentity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * Replacement for the platform's message to send.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MsgDTO {

    private String subject;

    private String templateCode;

    private List<SysIdentity> receivers;

    private String bizId;

    /**
     * Inner message kind, e.g. InnerMsgEnum.WF_NODE_MESSAGE.
     */
    private String innerType;

    /**
     * Sending channels.
     */
    private List<String> msgTypes;

    /**
     * Variables for the template.
     */
    @ToString.Exclude
    private Map<String, Object> params;
}
