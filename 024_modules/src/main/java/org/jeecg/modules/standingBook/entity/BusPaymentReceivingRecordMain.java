/*
 * Adds a detail list and update audit fields, which the base record lacks; callSuper makes
 * equality compare the inherited fields as well.
 */
package org.jeecg.modules.standingBook.entity;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusPaymentReceivingRecordMain extends BusPaymentReceivingRecord {

    private static final long serialVersionUID = 1L;

    private List<BusPaymentReceivingRecordDetail> busPaymentReceivingRecordDetailList;
    private String updateTime;
    private String updateUser;
}
