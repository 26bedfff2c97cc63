package com.vellalin.biz.api.persistence;

/**
 * Replacement for the platform's business data persistence.
 */
public interface IBizDataService {

    /**
     * The stored data of this business object row, null if there is none.
     */
    IBizData createBizData(String boCode, String bizId);

    /**
     * A copy of the stored row without its id (new data), null if there is none.
     */
    IBizData cloneData(String boCode, String bizId);

    /**
     * Inserts or updates the row; an empty id is filled first. Returns the id.
     */
    String saveData(IBizData bizData);
}
