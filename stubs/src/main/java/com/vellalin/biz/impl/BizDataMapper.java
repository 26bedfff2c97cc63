package com.vellalin.biz.impl;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Replacement for the platform's business data store: JSON rows of the stub table biz_data.
 */
@Mapper
public interface BizDataMapper {

    @Select("select data from biz_data where id = #{id} and bo_code = #{boCode}")
    String selectData(@Param("boCode") String boCode, @Param("id") String id);

    @Insert("insert into biz_data(id, bo_code, data) values (#{id}, #{boCode}, #{data})")
    int insert(@Param("boCode") String boCode, @Param("id") String id, @Param("data") String data);

    @Update("update biz_data set data = #{data} where id = #{id} and bo_code = #{boCode}")
    int update(@Param("boCode") String boCode, @Param("id") String id, @Param("data") String data);
}
