/*
 * A node whose candidates must be confirmed, with its key, name and proposed identities.
 */
package com.vellalin.bpm.core.vo.plugin;

import com.vellalin.base.common.identityconvert.SysIdentity;

import lombok.Data;

import java.util.List;

/**
 * 需确认候选人的节点
 */
@Data
public class EnsureNodeInfoVo {
    private String nodeKey;
    private String nodeName;
    private List<SysIdentity> identityList;
}
