/*
 * Contract for loading the data rows of a Gantt view; unlike the calendar contract it takes the
 * DesignForm itself rather than a form code.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service;

import java.util.List;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;

public interface IDesformGanttViewService {

	List<DesignFormData> queryGanttDataList(DesignForm designForm, String viewCode, DesformExtentdParam param);
}
