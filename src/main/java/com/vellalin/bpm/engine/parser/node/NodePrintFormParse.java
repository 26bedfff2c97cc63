/*
 * Handles the "printForm" key: the parsed BpmForm is set as the node's print form, kept apart from
 * the form stored under "nodeForm".
 */
package com.vellalin.bpm.engine.parser.node;

import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;

import org.springframework.stereotype.Component;

@Component
public class NodePrintFormParse extends BaseNodeParser<BpmForm> {

    @Override
    public String getKey() {
        return "printForm";
    }

    @Override
    public void applyToNode(BpmNodeDef nodeDef, Object object) {
        BpmForm form = (BpmForm) object;
        nodeDef.setPrintForm(form);
    }

}
