/*
 * Holds the settings every identity-resolver configuration shares: extraction mode, logic type and
 * an optional condition script. GroupResolverConfig, ScriptResolverConfig and UserResolverConfig
 * each call readConfig here first, then read their own fields from the same JSON node.
 */
package com.vellalin.bpm.engine.plugin.identityresolver;

import com.vellalin.base.common.script.ConditionScript;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.enums.ExtractType;
import com.vellalin.bpm.api.enums.LogicType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class IdentityResolverConfig implements Serializable {

    private static final long serialVersionUID = 3797800420628461111L;

    /**
     * 抽取方式
     */
    private ExtractType extractType = ExtractType.EXACT_NOEXACT;
    /**
     * 逻辑条件
     */
    private LogicType logicType = LogicType.OR;
    /**
     * 判断条件
     */
    private ConditionScript condition;

    /**
     * A field is overwritten only when its key is present, so absent keys keep the defaults
     * EXACT_NOEXACT and OR and a null condition.
     */
    public void readConfig(JsonNode config) {
        JsonNode jsonNode;
        if ((jsonNode = config.get("extractType")) != null) {
            this.extractType = ExtractType.fromKey(jsonNode.asText());
        }
        if ((jsonNode = config.get("logicType")) != null) {
            this.logicType = LogicType.fromKey(jsonNode.asText());
        }
        if ((jsonNode = config.get("condition")) != null) {
            this.condition = JsonUtils.parseObject(jsonNode, ConditionScript.class);
        }
    }
}
