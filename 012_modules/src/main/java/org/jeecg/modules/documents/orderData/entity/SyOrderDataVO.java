/*
 * Holds one order line's lookup key and the purchase or outsourcing order details fetched for it.
 * Lombok @Data supplies the accessors, but setId is written by hand so one combined key fills both
 * id and account.
 */
package org.jeecg.modules.documents.orderData.entity;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class SyOrderDataVO {




    private String id;

    private String account;

    private String coustomer;

    private String ompoId;

    private String ompoIdItem;

    private String ompoCode;

    private String poIrowno;

    private String supplierCode;

    private String supplier;

    private BigDecimal iTaxPrice;

    private BigDecimal ymoney;

    private String omSupplier;

    private String ompoAccount;

    private String guangpeiGateWidth;

    // the first three characters are the account code, the rest is the id
    public void setId(String id) {

        // A null id or one shorter than three characters makes these substring calls throw.
        this.id=id.substring(3);
        this.account=id.substring(0,3);
    }
}
