package com.vellalin.base.common.cache;

import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the platform's cache service: one in-memory map per region.
 */
@Component
public class MemoryCache implements ICache {

    private final Map<String, Map<String, Object>> regions = new ConcurrentHashMap<>();

    @Override
    public Object getIfPresent(String region, String key) {
        Map<String, Object> values = regions.get(region);
        return values == null ? null : values.get(key);
    }

    @Override
    public void put(String region, String key, Object value) {
        if (value == null) {
            invalidate(region, key);
            return;
        }
        regions.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public void invalidate(String region, String key) {
        Map<String, Object> values = regions.get(region);
        if (values != null) {
            values.remove(key);
        }
    }

    @Override
    public void invalidateRegion(String region) {
        regions.remove(region);
    }

    @Override
    public void invalidateAll() {
        regions.clear();
    }
}
