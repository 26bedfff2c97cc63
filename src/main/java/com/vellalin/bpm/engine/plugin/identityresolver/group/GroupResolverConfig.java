/*
 * Reads a group resolver's settings from JSON. After the shared fields it reads groupType and,
 * according to its GroupType, collects codes from one array field. ORG and ROLE entries give their
 * key field and POST entries give their id field. Any other type stops parsing with
 * IllegalStateException.
 */
package com.vellalin.bpm.engine.plugin.identityresolver.group;

import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;
import com.vellalin.org.api.enums.GroupType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GroupResolverConfig extends IdentityResolverConfig {

    private static final long serialVersionUID = 1618244029064429347L;

    /**
     * 用户组类型
     */
    private String groupType;
    /**
     * 用户组ID
     */
    private Set<String> groupCodes;

    @Override
    public void readConfig(JsonNode config) {
        super.readConfig(config);
        // groupType must be present, because config.get returns null for a missing key and asText
        // is then called on it.
        this.setGroupType(config.get("groupType").asText());
        GroupType groupTypeEnum = GroupType.fromType(groupType);
        if (groupTypeEnum == GroupType.ORG) {
            setGroupCodes(collectGroupCodes("orgs", "key", config));
        } else if (groupTypeEnum == GroupType.ROLE) {
            setGroupCodes(collectGroupCodes("roles", "key", config));
        } else if (groupTypeEnum == GroupType.POST) {
            setGroupCodes(collectGroupCodes("posts", "id", config));
        } else {
            throw new IllegalStateException("Not support groupType: " + this.getGroupType());
        }
    }

    /**
     * Returns an empty set when the array field is absent. The HashSet merges duplicates and keeps
     * no order, so {"roles":[{"key":"a"},{"key":"a"}]} yields the single code a. Every element
     * must carry keyFieldName, or get returns null before asText.
     */
    private Set<String> collectGroupCodes(String typeFieldName, String keyFieldName, JsonNode jsonNode) {
        Set<String> groupCodeList = new HashSet<>();
        JsonNode typeJsonNode = jsonNode.get(typeFieldName);
        if (typeJsonNode != null) {
            Iterator<JsonNode> iterator = typeJsonNode.elements();
            while (iterator.hasNext()) {
                JsonNode json = iterator.next();
                groupCodeList.add(json.get(keyFieldName).asText());
            }
        }
        return groupCodeList;
    }
}
