/*
 * Bundles a QR code string, pay number, name, year count and total amount; Lombok @Data adds
 * accessors, equals, hashCode and toString.
 */
package org.jeecg.modules.pay.vo;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class WeChatQrCodeVo {

    private String qrCode;

    private String payNo;

    private String payName;

    private Integer buyYears;

    private BigDecimal totalAmount;

    /**
     * Lombok generates no constructor once one is declared, so this keeps a no-argument form.
     */
    public WeChatQrCodeVo() {
    }

    /**
     * Stores each argument unchecked, so nulls stay null.
     */
    public WeChatQrCodeVo(String qrCode, String payNo, String payName, Integer buyYears, BigDecimal totalAmount) {
        this.qrCode = qrCode;
        this.payNo = payNo;
        this.payName = payName;
        this.buyYears = buyYears;
        this.totalAmount = totalAmount;
    }
}
