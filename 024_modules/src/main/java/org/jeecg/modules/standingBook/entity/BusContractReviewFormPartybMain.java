/*
 * Pairs a party-B review head with its list of detail rows; callSuper makes equality include the
 * inherited head fields.
 */
package org.jeecg.modules.standingBook.entity;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusContractReviewFormPartybMain extends BusContractReviewFormPartyb {

    private static final long serialVersionUID = 1L;

    private List<BusContractReviewFormPartybDetail> busContractReviewFormPartybDetailList;
}
