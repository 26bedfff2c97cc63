/*
 * Handles the "buttonList" key of a node's JSON: applyToNode casts the parsed value to a button
 * list and sets it on the BpmNodeDef, and isEnabled always reports this parser as active.
 */
package com.vellalin.bpm.engine.parser.node;

import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ButtonsParse extends BaseNodeParser<BpmButton> {


    @Override
    public String getKey() {
        return "buttonList";
    }

    @Override
    public void applyToNode(BpmNodeDef nodeDef, Object object) {
        // A value that is not a List throws ClassCastException here, but element types are not
        // checked at this point.
        List<BpmButton> btnList = (List<BpmButton>) object;
        nodeDef.setButtonList(btnList);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void checkJson(BpmNodeDef nodeDef, Object object, JsonNode thisJson) {
        if (thisJson.isEmpty()) {
        }
    }
}
