package com.vellalin.bpm.engine.plugin.candidate;

import java.util.List;

/**
 * 批注插件配置。
 */
public interface ExplainConfig {

    /**
     * 是否显示
     *
     * @return true or false
     */
    boolean isExplainVisible();

    /**
     * 是否是必填项
     *
     * @return true or false
     */
    boolean isExplainRequired();

    /**
     * 是否可以编辑
     *
     * @return true or false
     */
    boolean isExplainEditable();

    /**
     * A flag separate from isExplainEditable; this interface does not tie the two together.
     */
    boolean isExplainDisabled();

    /**
     * 哪些节点需要批注
     *
     * @return 节点ID
     */
    List<String> getExplainNodeIds();
}
