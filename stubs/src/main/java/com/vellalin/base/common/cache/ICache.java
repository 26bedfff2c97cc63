package com.vellalin.base.common.cache;

/**
 * Replacement for the platform's cache: values by region and key.
 */
public interface ICache {

    Object getIfPresent(String region, String key);

    void put(String region, String key, Object value);

    void invalidate(String region, String key);

    void invalidateRegion(String region);

    void invalidateAll();
}
