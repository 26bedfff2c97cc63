package com.vellalin.base.common.property;

/**
 * Replacement for the platform's shared properties.
 */
public enum PropertyEnum implements IBaseProperty {

    /**
     * Action button names that are not default buttons, comma separated.
     */
    BPM_NOT_DEFAULT_BUTTONS("bpmNotDefaultButtons", new String[0]);

    private final String key;

    private final Object defaultValue;

    PropertyEnum(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
