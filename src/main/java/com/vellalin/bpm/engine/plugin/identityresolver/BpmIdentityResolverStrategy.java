/*
 * Turns JSON identity-rule configs into typed config objects, then resolves them into candidate
 * identities through the registered resolvers. The constructor indexes resolvers by type string
 * for parseIdentityConfigs and by config class for collectIdentities. collectIdentities runs the
 * configs in order, skips any whose condition script is false, and folds each result into an
 * ordered map keyed "type:id" through the inner logic operator. OR results are added, AND results
 * intersect and EXCLUDE results remove. resolveIdentities also expands group identities into users
 * and deduplicates them, while resolveAndRefreshIdentities fills in missing user names.
 */
package com.vellalin.bpm.engine.plugin.identityresolver;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Tuple;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.script.ConditionScript;
import com.vellalin.base.common.utils.CastUtils;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.ExtractType;
import com.vellalin.bpm.api.enums.LogicType;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.util.BpmActionUtil;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;
import com.vellalin.org.api.UserApi;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.stereotype.Component;

/**
 * 流程人员规则解析器策略
 *
 */
@Component("bpmIdentityResolverStrategy")
public class BpmIdentityResolverStrategy {
    private static final Logger logger = LoggerFactory.getLogger(BpmIdentityResolverStrategy.class);
    private final Map<String, BpmIdentityResolver<IdentityResolverConfig>> resolverByType;
    private final Map<Class<IdentityResolverConfig>, BpmIdentityResolver<IdentityResolverConfig>> resolverByConfigClass;
    private final IGroovyScriptEngine groovyScriptEngine;
    private final UserApi userApi;


    public BpmIdentityResolverStrategy(Collection<BpmIdentityResolver<? extends IdentityResolverConfig>> bpmIdentityResolvers, IGroovyScriptEngine groovyScriptEngine, UserApi userApi) {
        resolverByType = MapUtil.newHashMap(bpmIdentityResolvers.size());
        resolverByConfigClass = MapUtil.newHashMap(bpmIdentityResolvers.size());
        for (BpmIdentityResolver<? extends IdentityResolverConfig> bpmIdentityResolver : bpmIdentityResolvers) {
            // If two resolvers share a type or a config class, the later one overwrites the
            // earlier one in that map.
            resolverByType.put(bpmIdentityResolver.getType(), CastUtils.cast(bpmIdentityResolver));
            resolverByConfigClass.put(CastUtils.cast(bpmIdentityResolver.getConfigClass()), CastUtils.cast(bpmIdentityResolver));
        }
        this.groovyScriptEngine = groovyScriptEngine;
        this.userApi = userApi;
    }


    /**
     * 解析配置
     *
     * @param configJsonNode 配置
     * @return 配置列表
     */
    public List<IdentityResolverConfig> parseIdentityConfigs(JsonNode configJsonNode) {
        if (configJsonNode == null) {
            return new ArrayList<>();
        }
        List<IdentityResolverConfig> configList = new ArrayList<>(configJsonNode.size());
        Iterator<JsonNode> iterator = configJsonNode.elements();
        while (iterator.hasNext()) {
            JsonNode json = iterator.next();
            // Each element needs a "type" field. JsonNode.get returns null for a missing field, so
            // asText then fails.
            String type = json.get("type").asText();
            BpmIdentityResolver<IdentityResolverConfig> bpmIdentityResolver = resolverByType.get(type);
            // An unregistered type stops parsing with a BusinessException carrying that type.
            Assert.notNull(bpmIdentityResolver, () -> new BusinessException(BpmStatusCode.BPM_IDENTITY_PLUGIN_NOT_SUPPORT.formatDefaultMessage(type)));
            // The config object is built through its no-arg constructor and then fills itself from
            // the same JSON element.
            IdentityResolverConfig bpmIdentityConfig = ReflectUtil.newInstance(bpmIdentityResolver.getConfigClass());
            bpmIdentityConfig.readConfig(json);
            configList.add(bpmIdentityConfig);
        }
        return configList;
    }

    /**
     * 解析相关人员信息和按照IdentityKey去重
     *
     * @param actionModel         执行
     * @param bpmIdentityConfigs  人员信息
     * @return 人员信息
     */
    public List<SysIdentity> resolveIdentities(ActionModel actionModel, List<IdentityResolverConfig> bpmIdentityConfigs) {
        // Names are not refreshed on this path. Deduplication also expands groups, so the result
        // holds users only.
        List<SysIdentity> bpmIdentities = collectIdentities(actionModel, bpmIdentityConfigs, false);
        return distinctIdentities(bpmIdentities);
    }


    /**
     * 人员信息去重
     *
     * @param bpmIdentityList 人员信息
     * @return 去重后的人员集合
     */
    private List<SysIdentity> distinctIdentities(List<SysIdentity> bpmIdentityList) {
        if (CollUtil.isEmpty(bpmIdentityList)) {
            return new ArrayList<>();
        }
        // The LinkedHashMap is keyed by (type, id). A repeated key keeps its first position but
        // takes the latest identity.
        Map<Tuple, SysIdentity> bpmIdentityMap = new LinkedHashMap<>((int) (bpmIdentityList.size() / 0.75F) + 1);
        // groupingBy returns a plain map, so the order in which identity types are processed is
        // not the input order.
        Map<String, List<SysIdentity>> identityTypeMap = bpmIdentityList.stream().collect(Collectors.groupingBy(SysIdentity::getType, Collectors.toList()));
        for (Map.Entry<String, List<SysIdentity>> entry : identityTypeMap.entrySet()) {
            //用户直接去重构造
            if (IdentityType.USER.getKey().equals(entry.getKey())) {
                entry.getValue().forEach(o -> {
                    bpmIdentityMap.put(new Tuple(o.getType(), o.getId()), o);
                });
                continue;
            }
            // Every non-user type is treated as a group. All ids of that type go to userApi in a
            // single call, and each returned user becomes a user identity. For example, direct
            // user u1 plus a group holding u1 and u2 yields u1 and u2 once each.
            Set<String> groupIds = entry.getValue().stream().map(SysIdentity::getId).collect(Collectors.toSet());
            //组需要查询所有属于组的用户构造
            CollUtil.forEach(userApi.getByGroupTypeAndGroupIds(entry.getKey(), groupIds), (user, index) -> {
                bpmIdentityMap.put(new Tuple(IdentityType.USER.getKey(), user.getUserId()), new SysIdentity(user));
            });
        }
        return new ArrayList<>(bpmIdentityMap.values());
    }


    /**
     * 解析相关人员信息和去重,并刷新人员名称
     *
     * @param actionModel        执行
     * @param bpmIdentityConfigs 人员信息
     * @return 人员信息
     */
    public List<SysIdentity> resolveAndRefreshIdentities(ActionModel actionModel, List<IdentityResolverConfig> bpmIdentityConfigs) {
        return collectIdentities(actionModel, bpmIdentityConfigs, true);
    }


    /**
     * 收集相关人员信息，根据配置设置的顺序及逻辑收集
     *
     * @param actionModel         动作
     * @param bpmIdentityConfigs  所有相关人员信息
     * @param refreshIdentityName 更新人员姓名
     * @return 人员信息
     */
    public List<SysIdentity> collectIdentities(ActionModel actionModel, List<IdentityResolverConfig> bpmIdentityConfigs, boolean refreshIdentityName) {
        if (CollUtil.isEmpty(bpmIdentityConfigs)) {
            return CollUtil.newArrayList();
        }
        Map<String, SysIdentity> bpmIdentityCollectMap = new LinkedHashMap<>();
        //逻辑处理器
        BpmIdentityLogicOperator bpmIdentityLogicOperator = new BpmIdentityLogicOperator();
        //执行所有的人员规则配置
        for (IdentityResolverConfig bpmIdentityConfig : bpmIdentityConfigs) {
            // A config without a condition gets an empty script and is always applied.
            String conditionScript = Optional.ofNullable(bpmIdentityConfig.getCondition()).map(ConditionScript::getResultScript).orElse("");
            // The script sees the action model's variables, and its result is cast to boolean. Any
            // other result type fails the cast.
            if (StrUtil.isNotEmpty(conditionScript) && !(boolean) groovyScriptEngine.evaluate(conditionScript, BpmActionUtil.getModelVariableMap(actionModel))) {
                continue;
            }
            // reset keeps the operator holding at most the current config's result, so each rule
            // is applied on its own against the running map.
            bpmIdentityLogicOperator.reset();
            // The lookup uses the unproxied class, so a config must be an instance of a resolver's
            // registered config class.
            BpmIdentityResolver<IdentityResolverConfig> bpmIdentityResolver = resolverByConfigClass.get(AopUtils.getTargetClass(bpmIdentityConfig));
            List<SysIdentity> bpmIdentityPartList = bpmIdentityResolver.resolve(actionModel, bpmIdentityConfig);
            if (logger.isDebugEnabled()) {
                logger.debug("调用人员插件【{}】，解析返回人员信息{}条", bpmIdentityResolver.getTitle(),CollUtil.size(bpmIdentityPartList));
            }
            bpmIdentityLogicOperator.addConfigResult(bpmIdentityConfig, bpmIdentityPartList);
            //应用逻辑到人员信息
            bpmIdentityLogicOperator.applyLogic(bpmIdentityCollectMap);
        }
        // Names are refreshed only after every rule has run, so excluded identities are never
        // looked up.
        if (refreshIdentityName && CollUtil.isNotEmpty(bpmIdentityCollectMap)) {
            refreshIdentityNames(bpmIdentityCollectMap.values());
        }
        return new ArrayList<>(bpmIdentityCollectMap.values());
    }


    /**
     * 根据人员信息批量刷新名称
     *
     * @param bpmIdentities 人员信息
     */
    private void refreshIdentityNames(Collection<SysIdentity> bpmIdentities) {
        // Only user identities with an empty name are selected, so the outer map holds at most one
        // entry. The ids are unique because the collected map is keyed by type and id.
        Map<String, Map<String, SysIdentity>> identityTypeMap = bpmIdentities.stream().filter(o -> IdentityType.USER.getKey().equals(o.getType()) && StrUtil.isEmpty(o.getName())).collect(Collectors.groupingBy(SysIdentity::getType, Collectors.toMap(SysIdentity::getId, Function.identity())));
        for (Map.Entry<String, Map<String, SysIdentity>> entry : identityTypeMap.entrySet()) {
            Map<String, SysIdentity> bpmIdentityIdMap = entry.getValue();
            if (IdentityType.USER.getKey().equals(entry.getKey())) {
                // Names are set on the same objects held in the collected map, so the list
                // returned by collectIdentities shows them.
                CollUtil.forEach(userApi.getByUserIds(bpmIdentityIdMap.keySet()), (user, index) -> {
                    SysIdentity sysIdentity = bpmIdentityIdMap.get(user.getUserId());
                    if (sysIdentity != null) {
                        sysIdentity.setName(user.getFullName());
                    }
                });
            }
        }
    }

    /**
     * 人员信息逻辑操作器
     */
    private class BpmIdentityLogicOperator {

        /**
         * 存放配置项及其对应的结果
         * [0] Tuple IdentityResolverConfig 规则
         * [1] Tuple Map<identityKey, SysIdentity>  人员信息
         *
         */
        private final List<Tuple> configResults = CollUtil.newArrayList();


        /**
         * This must run before addConfigResult for each config, or earlier results would be merged
         * again.
         */
        void reset() {
            configResults.clear();
        }

        /**
         * 人员信息key
         *
         * @param bpmIdentity 人员信息
         * @return key
         */
        private String identityKey(SysIdentity bpmIdentity) {
            // Null parts become empty strings, for example type "T" and id "1" give "T:1". This is
            // the key shape used by collectMap.
            return StrUtil.concat(true, bpmIdentity.getType(), ":", bpmIdentity.getId());
        }

        /**
         * 添加收集到的人员信息到结果集
         *
         * @param config 规则
         * @param bpmIdentityList 人员信息
         */
        void addConfigResult(IdentityResolverConfig config, List<SysIdentity> bpmIdentityList) {
            // An empty or null result adds nothing, so applyLogic returns early. In that case an
            // AND rule with no matches leaves the collected identities unchanged.
            if (CollUtil.isNotEmpty(bpmIdentityList)) {
                //处理提取去重
                if (ExtractType.EXACT_EXACT_USER.equals(config.getExtractType())) {
                    // For EXACT_EXACT_USER, groups are expanded into their users before keying, so
                    // the rule contributes users only.
                    bpmIdentityList = distinctIdentities(bpmIdentityList);
                }
                // The identities are stored as an ordered map keyed by identityKey, sized so that
                // it avoids rehashing.
                configResults.add(new Tuple(config, CollUtil.toMap(bpmIdentityList, new LinkedHashMap<>((int) (bpmIdentityList.size() / 0.75F) + 1), this::identityKey)));
            }
        }

        /**
         * 应用逻辑规则到人员信息
         *
         * @param collectMap 收集的人员信息
         */
        void applyLogic(Map<String, SysIdentity> collectMap) {
            if (configResults.isEmpty()) {
                return;
            }
            for (Tuple tuple : configResults) {
                IdentityResolverConfig bpmIdentityConfig = tuple.get(0);
                //or直接跳过
                if (bpmIdentityConfig.getLogicType() == null || LogicType.OR.equals(bpmIdentityConfig.getLogicType())) {
                    continue;
                }
                Map<String, SysIdentity> bpmIdentityMap = tuple.get(1);
                //共匹配
                if (LogicType.AND.equals(bpmIdentityConfig.getLogicType())) {
                    // Removal iterates over a copy, because removing from collectMap while
                    // iterating it would throw. For example, collected {a,b} with an AND result
                    // {b,c} leaves {b}. AND on an empty collected map stays empty.
                    Map copyMap = MapUtil.newHashMap(collectMap.size());
                    copyMap.putAll(collectMap);
                    copyMap.forEach((k,v) -> {
                        if(!bpmIdentityMap.containsKey(k)) { collectMap.remove(k);}
                    });
                    // Clearing stops the final merge from adding the AND rule's own identities, so
                    // AND only narrows the set.
                    bpmIdentityMap.clear();
                    continue;
                }
                //排除
                if (LogicType.EXCLUDE.equals(bpmIdentityConfig.getLogicType())) {
                    bpmIdentityMap.forEach((k,v) -> {
                        collectMap.remove(k);
                    });
                    // Cleared so that excluded identities are not re-added by the merge below.
                    bpmIdentityMap.clear();
                }
            }
            //将人员信息维护到总的result
            configResults.stream().flatMap(o -> ((Map<String, SysIdentity>) o.get(1)).values().stream()).forEach(o -> {
                collectMap.put(identityKey(o), o);
            });

        }
    }
}
