package com.vellalin.component.msg.api;

import com.vellalin.component.msg.api.dto.MsgDTO;

import java.util.List;

/**
 * Replacement for the platform's message API.
 */
public interface MsgApi {

    void sendMsg(List<MsgDTO> msgList);
}
