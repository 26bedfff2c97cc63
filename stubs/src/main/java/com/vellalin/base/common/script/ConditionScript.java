package com.vellalin.base.common.script;

import lombok.Data;

import java.io.Serializable;

/**
 * Replacement for the platform's condition script: resultScript is the Groovy text whose result is a boolean.
 */
@Data
public class ConditionScript implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resultScript;
}
