package com.vellalin.sys.api;

import com.vellalin.sys.api.dto.SysConnectRecordDTO;

import java.util.List;

/**
 * Replacement for the platform's connection record API.
 */
public interface SysConnectRecordApi {

    void save(List<SysConnectRecordDTO> records);

    /**
     * Removes the records of this source; a null type removes those of every type.
     */
    void removeBySourceId(String sourceId, String type);
}
