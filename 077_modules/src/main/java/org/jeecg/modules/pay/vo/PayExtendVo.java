/*
 * Plain Lombok data holder whose all-arguments constructor takes title, value and price in that
 * order.
 */
package org.jeecg.modules.pay.vo;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: 一个可购买的扩展包：名称、数量、价格
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PayExtendVo {
    /**
     * The package's display name.
     */
    private String title;
    /**
     * Quantity the package grants.
     */
    private Integer value;
    /**
     * Price kept as BigDecimal, so amounts stay exact decimals.
     */
    private BigDecimal price;
}
