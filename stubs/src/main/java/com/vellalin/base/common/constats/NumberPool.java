package com.vellalin.base.common.constats;

/**
 * Replacement for the platform's shared number constants (flags stored as 0/1).
 */
public final class NumberPool {

    public static final Integer BOOLEAN_TRUE = 1;

    private NumberPool() {
    }
}
