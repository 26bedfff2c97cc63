/*
 * Abstract base for node-level parsers whose target is a BpmNodeDef; isNodeSupported accepts every
 * node unless a subclass overrides it.
 */
package com.vellalin.bpm.engine.parser.node;

import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.parser.BaseParser;

/**
 * 基类节点解析
 */
public abstract class BaseNodeParser<T> extends BaseParser<T, BpmNodeDef> {

    /**
     * 是否支持当前节点类型
     *
     * @param nodeDef 节点定义
     * @return 是否支持
     */
    public boolean isNodeSupported(BpmNodeDef nodeDef) {
        return true;
    }
}
