/*
 * Maps to no table of its own. It adds one text field to the application entity, and equality
 * includes every inherited field.
 */
package org.jeecg.modules.zrzyqc.qcsb.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk;

/**
 * @Description: 按地块编号查询的地块，带实际用途的名称
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QcSsgqzysytdqkVo extends QcSsgqzysytdqk {
    private static final long serialVersionUID = 1L;

    /**实际用途名称*/
    private String sjytText;
}
