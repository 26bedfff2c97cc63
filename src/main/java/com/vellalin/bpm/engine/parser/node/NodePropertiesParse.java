/*
 * Handles the "bpmProperties" key: applyToNode casts the parsed value to BpmNodeProperties and
 * sets it on the node, so any other type throws ClassCastException.
 */
package com.vellalin.bpm.engine.parser.node;

import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeProperties;

import org.springframework.stereotype.Component;

@Component
public class NodePropertiesParse extends BaseNodeParser<BpmNodeProperties> {

    @Override
    public String getKey() {
        return "bpmProperties";
    }

    @Override
    public void applyToNode(BpmNodeDef nodeDef, Object object) {
        BpmNodeProperties prop = (BpmNodeProperties) object;
        nodeDef.setBpmProperties(prop);
    }
}
