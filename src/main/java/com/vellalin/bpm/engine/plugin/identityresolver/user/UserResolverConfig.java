/*
 * Adds user-resolver settings to the shared ones. source is compared with the start, currentUser
 * and user constants, and accounts holds the account names read from the users array.
 */
package com.vellalin.bpm.engine.plugin.identityresolver.user;

import cn.hutool.core.lang.Opt;
import cn.hutool.core.text.CharSequenceUtil;

import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserResolverConfig extends IdentityResolverConfig {

    private static final long serialVersionUID = -3972802450253676104L;

    public static final String START_SOURCE = "start";
    public static final String CURRENT_USER_SOURCE = "currentUser";
    public static final String USER_SOURCE = "user";

    private String source;
    /**
     * 用户账号
     */
    private List<String> accounts = new ArrayList<>();

    @Override
    public void readConfig(JsonNode config) {
        super.readConfig(config);
        // An empty source string is ignored, so the field keeps its previous value, which is null
        // on a new object.
        Opt.ofNullable(config.get("source")).map(JsonNode::asText).filter(CharSequenceUtil::isNotEmpty).ifPresent(this::setSource);
        JsonNode jsonNode;
        // Accounts are appended to the existing list, so a second readConfig on the same object
        // keeps the first call's accounts. Each element must have an account field.
        if ((jsonNode = config.get("users")) != null) {
            Iterator<JsonNode> iterator = jsonNode.elements();
            while (iterator.hasNext()) {
                JsonNode json = iterator.next();
                accounts.add(json.get("account").asText());
            }
        }
    }
}
