package com.vellalin.base.common.property;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Replacement for the platform's system property service: a property code is read from the Spring
 * setting {@code ab.property.<code>}.
 */
@Service
public class SysPropertyService {

    private static final String PREFIX = "ab.property.";

    private static Environment environment;

    public SysPropertyService(Environment environment) {
        SysPropertyService.environment = environment;
    }

    public String getValByCode(String code) {
        return valueOf(code);
    }

    /**
     * For code outside Spring beans (property enums); null before the context is up.
     */
    public static String valueOf(String code) {
        return environment == null ? null : environment.getProperty(PREFIX + code);
    }
}
