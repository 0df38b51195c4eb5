/*
 * Adds a list of BusContractManagementDetail objects to a BusContractManagement record, so one
 * object holds the contract and its detail entries. Equality includes the inherited fields.
 */
package org.jeecg.modules.projectstart.entity;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusContractManagementMain extends BusContractManagement {

    private static final long serialVersionUID = 1L;

    private List<BusContractManagementDetail> busContractManagementDetailList;
}
