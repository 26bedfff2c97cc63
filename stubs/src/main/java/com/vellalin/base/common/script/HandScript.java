package com.vellalin.base.common.script;

import lombok.Data;

import java.io.Serializable;

/**
 * Replacement for the platform's hand-written script: the Groovy text to run.
 */
@Data
public class HandScript implements Serializable {

    private static final long serialVersionUID = 1L;

    private String script;
}
