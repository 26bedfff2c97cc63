package com.vellalin.component.msg.impl;

import cn.hutool.core.collection.CollUtil;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.component.msg.api.MsgApi;
import com.vellalin.component.msg.api.dto.MsgDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * Replacement for the platform's message API: delivers nothing, but logs each message and records it in
 * the stub table msg_record.
 */
@Service
public class MsgApiImpl implements MsgApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(MsgApiImpl.class);

    private final MsgRecordMapper msgRecordMapper;

    public MsgApiImpl(MsgRecordMapper msgRecordMapper) {
        this.msgRecordMapper = msgRecordMapper;
    }

    @Override
    public void sendMsg(List<MsgDTO> msgList) {
        for (MsgDTO msg : msgList) {
            String receivers = JsonUtils.toJSONString(msg.getReceivers());
            String msgTypes = CollUtil.join(msg.getMsgTypes(), ",");
            LOGGER.info("send message [{}] template {} via {} to {} (biz {})", msg.getSubject(), msg.getTemplateCode(), msgTypes, receivers, msg.getBizId());
            msgRecordMapper.insert(IdGeneratorUtils.nextId(), msg, receivers, msgTypes);
        }
    }
}
