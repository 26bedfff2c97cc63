package com.vellalin.sys.impl;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.vellalin.sys.api.dto.SysConnectRecordDTO;
import org.apache.ibatis.annotations.Mapper;

/**
 * Replacement for the platform's connection record store: the stub table sys_connect_record.
 */
@Mapper
public interface SysConnectRecordMapper extends BaseMapper<SysConnectRecordDTO> {
}
