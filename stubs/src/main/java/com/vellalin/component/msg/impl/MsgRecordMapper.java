package com.vellalin.component.msg.impl;

import com.vellalin.component.msg.api.dto.MsgDTO;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Replacement for the platform's message store: the stub table msg_record.
 */
@Mapper
public interface MsgRecordMapper {

    @Insert("insert into msg_record(id, subject, template_code, receivers, biz_id, inner_type, msg_types, create_time)"
            + " values (#{id}, #{msg.subject}, #{msg.templateCode}, #{receivers}, #{msg.bizId}, #{msg.innerType}, #{msgTypes}, current_timestamp)")
    int insert(@Param("id") String id, @Param("msg") MsgDTO msg, @Param("receivers") String receivers, @Param("msgTypes") String msgTypes);
}
