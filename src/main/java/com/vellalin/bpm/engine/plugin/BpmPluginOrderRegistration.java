/*
 * Holds the execution order of plugins, keyed by fully qualified class name, where smaller numbers
 * run first. The constructor seeds the built-in plugins 100 apart. Customizers then place their
 * own plugins relative to an already registered class with addPluginAtBefore or addPluginAtAfter,
 * and the executor reads the result through getOrder.
 */
package com.vellalin.bpm.engine.plugin;

import cn.hutool.core.lang.Assert;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 插件顺序注册
 */
public class BpmPluginOrderRegistration {

    private static final int ORDER_STEP = 100;

    /**
     * 插件的顺序
     * key 插件全限类名 value 顺序(小的先执行)
     */
    private final Map<String, Integer> pluginToOrder = new HashMap<>();

    public BpmPluginOrderRegistration() {
        // Orders rise by ORDER_STEP: the first entry gets 100, the second 200, and so on up to
        // 1300 for the thirteenth, which leaves room between neighbours.
        AtomicInteger step = new AtomicInteger();
        //指定后面所有的插件一定在变量插件后面执行
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.variable.BpmVariablePlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.node.taskskip.BpmNodeSkipPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.node.nodeuser.BpmNodeUserPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.agency.BpmTaskAgencyPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.ensurecandidate.EnsureCandidatePlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.node.sign.SignPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.script.BpmGlobalEventPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.node.event.BpmNodeEventPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.endevent.BpmInstanceEndEventPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.nodemessage.NodeMessagePlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.carboncopy.BpmCarbonCopyPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.reminder.BpmReminderPlugin", step.addAndGet(ORDER_STEP));
        pluginToOrder.put("com.vellalin.bpm.engine.plugin.global.nodeexplain.NodeExplainPlugin", step.addAndGet(ORDER_STEP));
    }

    /**
     * Checks the class and then each superclass, and returns the first registered order;
     * interfaces are not checked, and null means none was found.
     */
    Integer getOrder(Class<?> clazz) {
        while (clazz != null) {
            Integer order = pluginToOrder.get(clazz.getName());
            if (order != null) {
                return order;
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * 添加排序
     *
     * @param clazz    bpm插件类
     * @param position 位置(越小越优先执行)
     */
    void put(Class<? extends BpmPlugin> clazz, int position) {
        this.pluginToOrder.put(clazz.getName(), position);
    }

    /**
     * 在指定插件类的前面添加新的插件执行
     *
     * @param pluginClass 需要被执行的插件
     * @param beforeClass 指定插件类
     */
    public void addPluginAtBefore(Class<? extends BpmPlugin> pluginClass, Class<? extends BpmPlugin> beforeClass) {
        Integer order = getOrder(beforeClass);

        Assert.notNull(order, "指定插件类({})不存在", beforeClass.getName());

        // One below the target, so the plugin runs just before it: placing before a plugin at 300
        // gives 299. Two plugins placed before the same target both get 299 and then keep the
        // plugin collection's order.
        put(pluginClass, order - 1);
    }

    /**
     * 在指定插件类的后面添加新的插件执行
     *
     * @param pluginClass 需要被执行的插件
     * @param afterClass  指定插件类
     */
    public void addPluginAtAfter(Class<? extends BpmPlugin> pluginClass, Class<? extends BpmPlugin> afterClass) {
        Integer order = getOrder(afterClass);

        Assert.notNull(order, "指定插件类({})不存在", afterClass.getName());

        // One above the target: placing after a plugin at 300 gives 301, which still runs before
        // the next built-in plugin at 400.
        put(pluginClass, order + 1);
    }
}
