/*
 * Bundles a BusPlanning record with nine child lists: labour division, contract acceptance,
 * duties, external collaboration, financial and outsourcing plans, gjch, zscq and BusAqfxqd. One
 * object therefore carries a whole plan and its child rows. Equality covers the inherited planning
 * fields as well as the lists.
 */
package org.jeecg.modules.projectstart.entity;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusPlanningMain extends BusPlanning {

    private static final long serialVersionUID = 1L;

    private List<BusDivisionLabour> busDivisionLabourList;
    private List<BusContractAcceptance> busContractAcceptanceList;
    private List<BusDivisionDuties> busDivisionDutiesList;
    private List<BusExternalCollaboration> busExternalCollaborationList;
    /**
     * These two element types carry busPlanningId on top of projectId and departmentCode, so their
     * rows can be tied to one plan rather than only to a project.
     */
    private List<BusProjectFinancialPlanning> busProjectFinancialPlanningList;
    private List<BusProjectOutsourcingExpenditurePlanning> busProjectOutsourcingExpenditurePlanningList;
    private List<BusContractGjch> busContractGjchList;
    private List<BusContractZscq> busContractZscqList;
    private List<BusAqfxqd> busAqfxqdList;
}
