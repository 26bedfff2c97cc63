/*
 * Describes the action bound to a plugin event: a model type string, a HandScript to run and a set
 * of event keys, plus a nested holder for a URL and an async flag. Only the model type is
 * interpreted here, to build a label for error messages.
 */
package com.vellalin.bpm.engine.plugin.common.model;

import cn.hutool.core.text.CharSequenceUtil;

import com.vellalin.base.common.script.HandScript;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;

import java.io.Serializable;
import java.util.Set;

/**
 * 事件模型。
 */
public class BpmEventModel implements BpmPluginDef {

    private static final long serialVersionUID = -1743267211879042484L;
    private String model;
    private HandScript script;
    private Set<String> eventKeys;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelDescription() {
        // Matching ignores case, so "Script" or "SCRIPT" also yields the Groovy label. Any other
        // value, including null, throws IllegalStateException.
        if (CharSequenceUtil.equalsIgnoreCase(this.model, "script")) {
            return "Groovy脚本";
        }else {
            throw new IllegalStateException("无法翻译"+ this.model +"其描述");
        }
    }

    public HandScript getScript() {
        return script;
    }

    public void setScript(HandScript script) {
        this.script = script;
    }

    public Set<String> getEventKeys() {
        return eventKeys;
    }

    public void setEventKeys(Set<String> eventKeys) {
        this.eventKeys = eventKeys;
    }

    public static class HttpConfig implements Serializable {

        private static final long serialVersionUID = 1908268459438345440L;
        private String url;
        /**
         * This is a boxed Boolean, so it stays null when not set.
         */
        private Boolean isAsync;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Boolean getIsAsync() {
            return isAsync;
        }

        public void setIsAsync(Boolean async) {
            isAsync = async;
        }
    }

}
