package com.vellalin.base.common.utils;

import cn.hutool.core.util.StrUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vellalin.base.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the platform's JSON helper: one shared Jackson ObjectMapper that ignores unknown properties.
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .findAndRegisterModules();

    private JsonUtils() {
    }

    /**
     * Parses json; null or blank gives an empty object node.
     */
    public static JsonNode toJSONNode(String json) {
        if (StrUtil.isBlank(json)) {
            return MAPPER.createObjectNode();
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new BusinessException("JSON 解析失败：" + e.getOriginalMessage(), e);
        }
    }

    public static ObjectNode createObjectNode() {
        return MAPPER.createObjectNode();
    }

    public static <T> T parseObject(JsonNode node, Class<T> type) {
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, type);
        } catch (JsonProcessingException e) {
            throw new BusinessException("JSON 转换失败：" + e.getOriginalMessage(), e);
        }
    }

    public static <T> T parseObject(String json, Class<T> type) {
        return StrUtil.isBlank(json) ? null : parseObject(toJSONNode(json), type);
    }

    public static <T> T parseObject(String json, TypeReference<T> type) {
        if (StrUtil.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new BusinessException("JSON 解析失败：" + e.getOriginalMessage(), e);
        }
    }

    /**
     * The elements of an array node as type; null or a non-array gives an empty list.
     */
    public static <T> List<T> parseArray(JsonNode node, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            node.forEach(element -> list.add(parseObject(element, type)));
        }
        return list;
    }

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new BusinessException("JSON 序列化失败：" + e.getOriginalMessage(), e);
        }
    }
}
