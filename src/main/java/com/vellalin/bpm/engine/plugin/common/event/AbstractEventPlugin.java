/*
 * Turns a JSON object of event-key to event-model entries into a BpmEventPluginDef, and when a
 * matching event fires, hands the stored model to BpmEventPluginInvoker. parseConfig must run
 * first to build the def that execute later searches by PluginEvent. Failures other than
 * BusinessMessage go through handleException, which subclasses override to reshape the error.
 */
package com.vellalin.bpm.engine.plugin.common.event;

import cn.hutool.core.map.MapUtil;

import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.common.model.BpmEventModel;
import com.vellalin.bpm.engine.plugin.service.BpmEventPluginInvoker;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

public abstract class AbstractEventPlugin implements BpmConfigPlugin<BpmEventPluginDef> {

    private final BpmEventPluginInvoker bpmEventPluginInvoker;

    public AbstractEventPlugin(BpmEventPluginInvoker bpmEventPluginInvoker) {
        this.bpmEventPluginInvoker = bpmEventPluginInvoker;
    }

    @Override
    public BpmEventPluginDef parseConfig(JsonNode config) {
        // A null or empty config leaves this immutable empty map, so the def never holds a null
        // map and lookups just miss.
        Map<PluginEvent, BpmEventModel> pluginEventMap = Collections.emptyMap();
        if (null != config && config.size() > 0) {
            pluginEventMap = MapUtil.newHashMap(config.size());
            Iterator<Map.Entry<String, JsonNode>> iterator = config.fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> nodeEntry = iterator.next();
                // Each field name is mapped through PluginEvent.fromKey. If two names resolve to
                // the same event, the later field overwrites the earlier one.
                pluginEventMap.put(PluginEvent.fromKey(nodeEntry.getKey()), JsonUtils.parseObject(nodeEntry.getValue(), BpmEventModel.class));
            }
        }

        BpmEventPluginDef bpmEventPluginDef = new BpmEventPluginDef();
        bpmEventPluginDef.setPluginEventMap(pluginEventMap);
        return bpmEventPluginDef;
    }

    @Override
    public void execute(PluginEvent pluginEvent, BpmEventPluginDef pluginDef, ActionModel actionModel) {
        // A null def is treated as having no events, so execute does nothing instead of failing.
        BpmEventModel bpmEventModel = (BpmEventModel) (null == pluginDef ? Collections.emptyMap() : pluginDef.getPluginEventMap()).get(pluginEvent);
        if (null != bpmEventModel) {
            try {
                bpmEventPluginInvoker.invoke(pluginEvent, bpmEventModel, actionModel);
            } catch (Throwable e) {
                // BusinessMessage errors escape unchanged and bypass handleException and any
                // subclass wrapping.
                if (e instanceof BusinessMessage) {
                    throw (BusinessMessage) e;
                }
                this.handleException(pluginEvent, bpmEventModel, actionModel, e);
            }
        }
    }

    protected void handleException(PluginEvent pluginEvent, BpmEventModel bpmEventModel, ActionModel actionModel, Throwable e) {
        // Spring rethrows RuntimeException and Error as they are and wraps checked throwables in
        // UndeclaredThrowableException.
        ReflectionUtils.rethrowRuntimeException(e);
    }

}
