/*
 * Runs the registered plugins for a process event in a fixed order. At construction, the order
 * customizers adjust a BpmPluginOrderRegistration. Each plugin then gets its registered order, or
 * Integer.MAX_VALUE if it has none, and its supported events are cached. execute walks the sorted
 * list and calls only the plugins whose cached events include the event type. Configurable plugins
 * receive a definition looked up on the process or a node, runtime plugins receive only the action
 * model, and each call is timed for the debug logs.
 */
package com.vellalin.bpm.engine.plugin;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;

import com.vellalin.base.common.utils.CastUtils;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.OrderComparator;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

/**
 * 流程插件执行者。
 * 触发流程相关事件执行对应插件的配置
 */
@Component("bpmPluginExecutor")
public class BpmPluginExecutor {
    private static final Logger logger = LoggerFactory.getLogger(BpmPluginExecutor.class);

    /**
     * 有序的插件
     */
    private final List<BpmPlugin> orderedPlugins;
    /**
     * 插件支持的事件
     */
    private Map<BpmPlugin, Set<PluginEvent>> pluginEvents;

    public BpmPluginExecutor(Collection<BpmPlugin> bpmPlugins, Collection<BpmPluginOrderCustomizer> customizers) {
        // sortPlugins also fills pluginEvents as a side effect, so both fields are ready when the
        // constructor returns.
        this.orderedPlugins = sortPlugins(bpmPlugins, customizers);
    }

    private List<BpmPlugin> sortPlugins(Collection<BpmPlugin> bpmPlugins, Collection<BpmPluginOrderCustomizer> customizers) {
        BpmPluginOrderRegistration bpmPluginOrderRegistration = new BpmPluginOrderRegistration();
        // Every customizer runs before any order is read, so addPluginAtBefore or addPluginAtAfter
        // can see the built-in orders and entries added by earlier customizers.
        for (BpmPluginOrderCustomizer customizer : customizers) {
            customizer.customize(bpmPluginOrderRegistration);
        }

        this.pluginEvents = MapUtil.newHashMap(bpmPlugins.size() << 1);
        List<PluginOrderEntry> bpmPluginOrderList = new ArrayList<>(bpmPlugins.size());
        for (BpmPlugin bpmPlugin : bpmPlugins) {
            // The order is looked up on the class behind any Spring proxy, walking up its
            // superclasses; a plugin with no registered order gets Integer.MAX_VALUE and runs
            // after all registered plugins.
            Integer order = ObjectUtil.defaultIfNull(bpmPluginOrderRegistration.getOrder(AopUtils.getTargetClass(bpmPlugin)), Integer.MAX_VALUE);
            bpmPluginOrderList.add(new PluginOrderEntry(bpmPlugin, order));


            // The events are copied into a HashSet, so the check in execute is a set lookup; the
            // map is keyed by the plugin instance itself.
            pluginEvents.put(bpmPlugin, new HashSet<>(bpmPlugin.getSupportEvents()));
        }
        // Sorts by ascending order, and List.sort is stable, so plugins with equal orders keep the
        // collection's iteration order. For example, orders 100, MAX, 200 sort to 100, 200, MAX.
        bpmPluginOrderList.sort(OrderComparator.INSTANCE);

        logger.info("ab bpm plugin execute order: {}", bpmPluginOrderList.stream().map(PluginOrderEntry::getPlugin).map(AopUtils::getTargetClass).map(Class::getSimpleName).collect(Collectors.joining(" -> ")));

        return bpmPluginOrderList.stream().map(PluginOrderEntry::getPlugin).collect(Collectors.toList());
    }

    /**
     * 执行所有插件
     *
     * @param eventType   事件类型
     * @param actionModel 事件模型
     */
    public void execute(PluginEvent eventType, ActionModel actionModel) {
        logger.debug("\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u3010{}\u3011\u63d2\u4ef6\u6267\u884c\u5f00\u59cb\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193", eventType.getValue());
        for (BpmPlugin bpmPlugin : this.orderedPlugins) {
            // Every plugin in orderedPlugins has an entry here, because both come from the same
            // loop in sortPlugins.
            if (this.pluginEvents.get(bpmPlugin).contains(eventType)) {
                executePlugin(eventType, bpmPlugin, actionModel);
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("{} not support eventType {}", AopUtils.getTargetClass(bpmPlugin).getSimpleName(), eventType.getKey());
                }
            }
        }
        logger.debug("\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u3010{}\u3011\u63d2\u4ef6\u6267\u884c\u5b8c\u6bd5\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191", eventType.getValue());
    }

    private void executePlugin(PluginEvent eventType, BpmPlugin bpmPlugin, ActionModel actionModel) {
        if (logger.isDebugEnabled()) {
            if (actionModel instanceof TaskActionModel) {
                BpmNodeDef bpmNodeDef = ((TaskActionModel) actionModel).getNodeDef();
                logger.debug("==>【{}】【{}】节点执行插件【{}】Begin", actionModel.getBpmInstance().getId(),
                        bpmNodeDef.getName(), AopUtils.getTargetClass(bpmPlugin).getSimpleName());
            } else {
                logger.debug("==>【{}】执行插件【{}】Begin", actionModel.getBpmInstance().getId(),
                        AopUtils.getTargetClass(bpmPlugin).getSimpleName());
            }
        }
        StopWatch stopWatch = new StopWatch();

        // The definition is resolved before the stopwatch starts, so the logged time covers only
        // the plugin's own execute.
        if (bpmPlugin instanceof BpmConfigPlugin) {
            BpmConfigPlugin<BpmPluginDef> bpmConfigPlugin = CastUtils.cast(bpmPlugin);
            // This can be null when the process or node has no config for the plugin, and execute
            // receives it as it is.
            BpmPluginDef bpmPluginDef = resolvePluginDef(eventType, actionModel, bpmConfigPlugin);

            stopWatch.start();
            bpmConfigPlugin.execute(eventType, bpmPluginDef, actionModel);
            stopWatch.stop();
        } else if (bpmPlugin instanceof BpmRuntimePlugin) {
            stopWatch.start();
            ((BpmRuntimePlugin) bpmPlugin).execute(eventType, actionModel);
            stopWatch.stop();
        }

        if (logger.isDebugEnabled()) {
            if (actionModel instanceof TaskActionModel) {
                BpmNodeDef bpmNodeDef = ((TaskActionModel) actionModel).getNodeDef();
                logger.debug("==>【{}】【{}】节点执行插件【{}】End 耗时：{}ms ", actionModel.getBpmInstance().getId(),
                        bpmNodeDef.getName(), AopUtils.getTargetClass(bpmPlugin).getSimpleName(), stopWatch.getLastTaskTimeMillis());
            } else {
                logger.debug("==>【{}】执行插件【{}】End 耗时：{}ms ", actionModel.getBpmInstance().getId(),
                        AopUtils.getTargetClass(bpmPlugin).getSimpleName(), stopWatch.getLastTaskTimeMillis());
            }

        }
    }

    private BpmPluginDef resolvePluginDef(PluginEvent eventType, ActionModel actionModel, BpmConfigPlugin<BpmPluginDef> bpmConfigPlugin) {
        // A global plugin always reads its definition from the process-level map, whatever the
        // event.
        if (bpmConfigPlugin.isGlobal()) {
            return actionModel.getBpmProcessDef().getBpmPluginDefMap().get(bpmConfigPlugin.getKey());
        }

        // Task events read the current node's map; for other events, the event type selects either
        // the start event's map or the first END node's map.
        if (actionModel instanceof TaskActionModel) {
            BpmNodeDef nodeDef = ((TaskActionModel) actionModel).getNodeDef();
            return nodeDef.getBpmPluginDefMap().get(bpmConfigPlugin.getKey());
        } else if (PluginEvent.PROCESS_STARTED.equals(eventType)) {
            return actionModel.getBpmProcessDef().getStartEvent().getBpmPluginDefMap().get(bpmConfigPlugin.getKey());
        } else if (PluginEvent.PROCESS_COMPLETED.equals(eventType) || PluginEvent.PROCESS_MANUALEND.equals(eventType)) {
            return actionModel.getBpmProcessDef().getBpmNodeDefList().stream()
                    .filter(o -> NodeType.END.equals(o.getType())).findFirst()
                    .map(o -> o.getBpmPluginDefMap().get(bpmConfigPlugin.getKey()))
                    .orElse(null);
        }
        // Any other non-task event for a non-global plugin ends here, and the exception propagates
        // out of execute.
        throw new IllegalStateException("未识别的插件定义获取");
    }


    /**
     * Gives each plugin a fixed Ordered value so that OrderComparator can sort it.
     */
    private static final class PluginOrderEntry implements Ordered {

        private final BpmPlugin plugin;
        private final int order;

        public PluginOrderEntry(BpmPlugin bpmPlugin, int order) {
            this.plugin = bpmPlugin;
            this.order = order;
        }

        @Override
        public int getOrder() {
            return this.order;
        }

        BpmPlugin getPlugin() {
            return this.plugin;
        }
    }
}
