package com.vellalin.sys.api.dto;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * Replacement for the platform's connection record: the source (e.g. a process definition) uses the
 * target (e.g. a form). Stored as a row of the stub table sys_connect_record.
 */
@Data
@TableName("sys_connect_record")
public class SysConnectRecordDTO {

    @TableId(type = IdType.INPUT)
    private String id;

    private String type;

    private String sourceId;

    private String targetId;

    private String notice;
}
