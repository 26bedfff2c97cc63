package com.vellalin.base.api.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the platform's page result: the rows of one page plus the paging numbers.
 */
@Getter
@Setter
public class PageListDTO<T> extends ArrayList<T> {

    private int pageNo;

    private int pageSize;

    private long total;

    public PageListDTO() {
    }

    public PageListDTO(List<T> rows, int pageNo, int pageSize, long total) {
        super(rows);
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.total = total;
    }
}
