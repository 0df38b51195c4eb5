/*
 * Declares map-source operations: saving, paging a filtered list, removing by id, and looking up
 * by name, delete flag, type and label.
 */
package org.jeecg.modules.jmreport.desreport.service;

import org.jeecg.modules.jmreport.desreport.entity.JmReportMap;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

public interface IJmReportMapService {

    void saveMapSource(JmReportMap report);

	JmPage<JmReportMap> queryPageList(JmReportMap report, Integer pageNo, Integer pageSize);

	void removeById(String id);

	JmReportMap queryMapByCode(String name, String delFlag, String mapType, String label);
}
