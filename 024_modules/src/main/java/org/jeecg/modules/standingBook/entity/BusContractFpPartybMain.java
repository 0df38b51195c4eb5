/*
 * Adds a detail list to the party-B record; callSuper makes equals and hashCode compare the
 * inherited fields too.
 */
package org.jeecg.modules.standingBook.entity;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusContractFpPartybMain extends BusContractFpPartyb {

    private static final long serialVersionUID = 1L;

    private List<BusContractFpPartybDetail> busContractFpPartybDetailList;
}
