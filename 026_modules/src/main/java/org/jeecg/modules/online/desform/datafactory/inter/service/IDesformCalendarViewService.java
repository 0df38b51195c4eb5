/*
 * Contract for loading the form data shown in one calendar view, chosen by form code and view
 * code, with extra query parameters.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service;

import java.util.List;

import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;

public interface IDesformCalendarViewService {
    List<DesignFormData> queryCalendarList(String code, String viewCode, DesformExtentdParam param);
}
