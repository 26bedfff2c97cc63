/*
 * Inserts each record into sys_connect_record, first generating any empty id, and deletes by
 * source id, filtering by type only when non-null.
 */
package com.vellalin.sys.impl;

import cn.hutool.core.util.StrUtil;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.sys.api.SysConnectRecordApi;
import com.vellalin.sys.api.dto.SysConnectRecordDTO;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * Replacement for the platform's connection record API: keeps the records in the stub table sys_connect_record.
 */
@Service
public class SysConnectRecordApiImpl implements SysConnectRecordApi {

    private final SysConnectRecordMapper sysConnectRecordMapper;

    public SysConnectRecordApiImpl(SysConnectRecordMapper sysConnectRecordMapper) {
        this.sysConnectRecordMapper = sysConnectRecordMapper;
    }

    @Override
    public void save(List<SysConnectRecordDTO> records) {
        for (SysConnectRecordDTO record : records) {
            if (StrUtil.isEmpty(record.getId())) {
                record.setId(IdGeneratorUtils.nextId());
            }
            sysConnectRecordMapper.insert(record);
        }
    }

    @Override
    public void removeBySourceId(String sourceId, String type) {
        sysConnectRecordMapper.delete(Wrappers.lambdaQuery(SysConnectRecordDTO.class)
                .eq(SysConnectRecordDTO::getSourceId, sourceId)
                .eq(type != null, SysConnectRecordDTO::getType, type));
    }
}
