package com.vellalin.biz.api.object;

/**
 * Replacement for the platform's business object.
 */
public interface IBizObject {

    String getCode();

    String getName();

    BizObjectRel getRel();
}
