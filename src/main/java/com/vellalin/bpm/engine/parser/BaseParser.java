/*
 * Base of configuration parsers: a subclass names one settings field, and the caller parses that
 * JSON value, checks it and applies it to a definition, in that order. The default parse resolves
 * T from the subclass's generic declaration, so a subclass must bind T concretely or override
 * parseJson.
 */
package com.vellalin.bpm.engine.parser;

import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.model.BpmDef;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

/**
 * 配置解析器基类：把配置 JSON 中 getKey() 字段的值解析为 T（数组时为 List&lt;T&gt;），再应用到定义 D 上
 *
 * @param <T> 解析结果的类型
 * @param <D> 被配置的定义
 */
public abstract class BaseParser<T, D extends BpmDef> {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * 读取的配置字段名
     */
    public abstract String getKey();

    public boolean isEnabled() {
        return true;
    }

    /**
     * 默认按 T 的类型转换：JSON 数组得到 List&lt;T&gt;，其余得到 T
     */
    public Object parseJson(D def, JsonNode json) {
        // getUserClass unwraps a CGLIB proxy subclass, so the generic argument is read from the
        // real parser class rather than from the proxy.
        Class<?> type = ResolvableType.forClass(ClassUtils.getUserClass(getClass())).as(BaseParser.class).resolveGeneric(0);
        if (json.isArray()) {
            return JsonUtils.parseArray(json, type);
        }
        return JsonUtils.parseObject(json, type);
    }

    /**
     * 解析后、应用前的检查，默认不检查
     */
    public void checkJson(D def, Object value, JsonNode json) {
    }

    public abstract void applyToNode(D def, Object value);

    /**
     * 解析结果转回配置文本
     */
    public String formatValue(Object value) {
        return JsonUtils.toJSONString(value);
    }
}
