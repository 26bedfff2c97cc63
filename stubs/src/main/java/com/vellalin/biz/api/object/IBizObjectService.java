package com.vellalin.biz.api.object;

/**
 * Replacement for the platform's business object service.
 */
public interface IBizObjectService {

    /**
     * The business object with its relation filled, null if there is none with this code.
     */
    IBizObject getFillObject(String code);
}
