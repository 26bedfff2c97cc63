/*
 * MyBatis mapper for BpmByteArray rows; besides the inherited base methods it adds one update that
 * replaces the stored bytes of the row with a given id.
 */
package com.vellalin.bpm.core.mapper;

import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.bpm.core.entity.BpmByteArray;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BpmByteArrayMapper extends AbBaseMapper<BpmByteArray> {
    int updateBytesById(@Param("byteArray") byte[] byteArray,@Param("id") String id);
}
