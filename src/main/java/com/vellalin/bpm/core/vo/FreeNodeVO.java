/*
 * Describes one selectable node: its display name, its key, and the identities chosen for it.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.base.common.identityconvert.SysIdentity;

import java.util.List;

/**
 * 多选节点信息VO类
 */
public class FreeNodeVO {
    private String name;
    private String nodeKey;
    private List<SysIdentity> identityList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public List<SysIdentity> getIdentityList() {
        return identityList;
    }

    public void setIdentityList(List<SysIdentity> identityList) {
        this.identityList = identityList;
    }

    /**
     * The text is labelled FreeSelectNodeInfoVO, so log output shows that label rather than
     * FreeNodeVO.
     */
    @Override
    public String toString() {
        return "FreeSelectNodeInfoVO{" +
                "name='" + name + '\'' +
                ", nodeKey='" + nodeKey + '\'' +
                ", identityList=" + identityList +
                '}';
    }
}
