package com.vellalin.biz.api.object;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement for the platform's business object relation: names the object whose data a map holds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BizObjectRel {

    private String boCode;
}
