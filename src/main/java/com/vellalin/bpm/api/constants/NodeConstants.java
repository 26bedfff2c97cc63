package com.vellalin.bpm.api.constants;

/**
 * <pre>
 *  描述：节点的一些常量配置
 * </pre>
 */
public class NodeConstants {

    /**
     * 扩展属性中节点用户
     */
    public final static String NODE_USER = "nodeUser";


}
