/*
 * Persists a definition's byte-array record by id: one method overwrites only the stored bytes
 * through the mapper, while the other loads the record and either updates its category and bytes
 * or inserts a new one.
 */
package com.vellalin.bpm.core.manager.impl;

import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.core.entity.BpmByteArray;
import com.vellalin.bpm.core.manager.BpmByteArrayManager;
import com.vellalin.bpm.core.mapper.BpmByteArrayMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("bpmByteArrayManager")
public class BpmByteArrayManagerImpl extends AbBaseManagerImpl<BpmByteArray> implements BpmByteArrayManager {

    @Autowired
    private BpmByteArrayMapper mapper;

    @Override
    public int updateBytesById(byte[] buffer, String id) {
        return mapper.updateBytesById(buffer, id);
    }



    @Override
    public int updateOrCreate(String id, String setting,String type) {

        // A missing id takes the insert path below, using that same id.
        BpmByteArray byteArray = this.getById(id);

        if (byteArray != null) {
            byteArray.setCategory(type);
            byteArray.setBytes(setting);
            return this.update(byteArray);
        }

        return this.create(new BpmByteArray(id, setting,type));
    }

}
