package com.vellalin.base.api.vo;

import com.vellalin.base.api.dto.PageListDTO;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the platform's page view: rows plus paging numbers as JSON fields.
 */
@Data
@NoArgsConstructor
public class PageListVO<T> {

    private List<T> rows;

    private int pageNo;

    private int pageSize;

    private long total;

    public PageListVO(PageListDTO<T> page) {
        this.rows = new ArrayList<>(page);
        this.pageNo = page.getPageNo();
        this.pageSize = page.getPageSize();
        this.total = page.getTotal();
    }
}
