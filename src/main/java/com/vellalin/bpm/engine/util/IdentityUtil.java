package com.vellalin.bpm.engine.util;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.bpm.core.entity.BpmTaskIdentitylink;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 候选人工具
 */
public class IdentityUtil {
    private IdentityUtil() {
    }

    /**
     * 分配信息：每个候选人为 类型/名称/ID，多个以逗号分隔
     */
    public static String getAssignInfo(List<SysIdentity> identities) {
        // For example, type t, name n and id 1 give "t/n/1"; an empty list gives an empty string.
        return identities.stream().map(identity -> identity.getType() + "/" + identity.getName() + "/" + identity.getId()).collect(Collectors.joining(","));
    }

    /**
     * 候选人名称，以逗号分隔
     */
    public static String getAssignNames(List<SysIdentity> identities) {
        return identities.stream().map(SysIdentity::getName).collect(Collectors.joining(","));
    }

    public static SysIdentity transToSysIdentity(BpmTaskIdentitylink identitylink) {
        // The arguments go in the order id, name, type, the same order the test helpers use.
        return new SysIdentity(identitylink.getIdentity(), identitylink.getIdentityName(), identitylink.getType());
    }
}
