package org.jeecg.modules.spapl.entity;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One size of a packing line: the size, its place in the size row (num), its share of a box
 * (proportion), its pieces (quantity) and the line it stands for (itemId).
 */
@Data
public class SizeTable implements Serializable {
    private static final long serialVersionUID = 1L;

    private String size;
    private Integer num;
    private Integer proportion;
    private BigDecimal quantity;
    private String itemId;
}
