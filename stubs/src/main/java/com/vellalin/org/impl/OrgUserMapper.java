package com.vellalin.org.impl;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.Collection;
import java.util.List;

/**
 * Replacement for the platform's user store: the stub table org_user, joined to groups by org_relation.
 */
@Mapper
public interface OrgUserMapper extends BaseMapper<OrgUser> {

    @Select("<script>select distinct u.id as user_id, u.username, u.full_name, u.admin from org_user u"
            + " join org_relation r on r.user_id = u.id join org_group g on g.id = r.group_id"
            + " where g.type = #{groupType} and g.id in"
            + " <foreach collection='groupIds' item='groupId' open='(' separator=',' close=')'>#{groupId}</foreach>"
            + "</script>")
    List<OrgUser> selectByGroups(@Param("groupType") String groupType, @Param("groupIds") Collection<String> groupIds);
}
