/*
 * Holds the variable definitions read from the plugin's JSON config. A null or empty list makes
 * the variable plugin skip all work.
 */
package com.vellalin.bpm.engine.plugin.global.variable;

import com.vellalin.bpm.engine.model.repostory.BpmVariable;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;

import java.util.List;

public class BpmVariablePluginDef implements BpmPluginDef {
    private List<BpmVariable> variables;

    public List<BpmVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<BpmVariable> variables) {
        this.variables = variables;
    }
}
