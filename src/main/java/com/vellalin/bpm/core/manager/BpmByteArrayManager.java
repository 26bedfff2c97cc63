/*
 * Declares storage for byte-array rows keyed by id; the definition manager upserts each
 * definition's setting JSON here under the definition's own id.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.entity.BpmByteArray;

/**
 * 流程大字段（定义配置 JSON 等）
 */
public interface BpmByteArrayManager extends AbBaseManager<BpmByteArray> {

    int updateBytesById(byte[] buffer, String id);

    /**
     * 按 id 更新，不存在时新建
     */
    int updateOrCreate(String id, String setting, String type);
}
