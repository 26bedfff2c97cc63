/*
 * Holds the node message entries that NodeMessagePlugin parses from configuration and reads on
 * each event; a null or empty list makes the plugin skip execution.
 */
package com.vellalin.bpm.engine.plugin.global.nodemessage;

import com.vellalin.base.common.utils.ToStringUtils;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;

import java.util.List;

/**
 * 节点消息插件配置
 */
public class NodeMessagePluginDef implements BpmPluginDef {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -6811484510878045346L;

    /**
     * 节点消息配置列表
     */
    private List<NodeMessage> nodeMessageList;

    public List<NodeMessage> getNodeMessageList() {
        return nodeMessageList;
    }

    /**
     * Stores the given list reference; parseNodeMessagePluginDef sets it once with a freshly built
     * list.
     */
    public void setNodeMessageList(List<NodeMessage> nodeMessageList) {
        this.nodeMessageList = nodeMessageList;
    }

    @Override
    public String toString() {
        return ToStringUtils.toString(this);
    }

}
