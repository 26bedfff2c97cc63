/*
 * Handles the "nodeForm" key: applyToNode casts the parsed value to BpmForm and sets it as the
 * node's form, so any other type throws ClassCastException.
 */
package com.vellalin.bpm.engine.parser.node;

import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;

import org.springframework.stereotype.Component;

@Component
public class NodeFormParse extends BaseNodeParser<BpmForm> {
    @Override
    public String getKey() {
        return "nodeForm";
    }

    @Override
    public void applyToNode(BpmNodeDef nodeDef, Object object) {
        BpmForm form = (BpmForm) object;
        nodeDef.setNodeForm(form);
    }
}
