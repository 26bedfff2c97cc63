/*
 * Adds the Groovy script text to the shared settings, read from a nested field:
 * {"script":{"script":"..."}} sets script, and a missing outer or inner key leaves it unchanged.
 */
package com.vellalin.bpm.engine.plugin.identityresolver.script;

import cn.hutool.core.lang.Opt;

import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScriptResolverConfig extends IdentityResolverConfig {

    private static final long serialVersionUID = 4789579405779900661L;

    private String script;

    @Override
    public void readConfig(JsonNode config) {
        super.readConfig(config);
        Opt.ofNullable(config.get("script"))
                .map(o -> o.get("script"))
                .map(JsonNode::asText)
                .ifPresent(this::setScript);
    }
}
