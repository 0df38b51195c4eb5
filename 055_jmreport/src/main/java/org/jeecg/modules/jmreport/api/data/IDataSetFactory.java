package org.jeecg.modules.jmreport.api.data;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * A data set that the project's own code provides: a report's "java bean" data set names a class
 * or a Spring bean that implements this, and the report reads its rows from it.
 */
public interface IDataSetFactory {

    /** All rows, for the query's parameters. */
    List<Map<String, Object>> createData(Map<String, Object> param);

    /** One page of rows, for the query's parameters (page number and size among them). */
    JmPage createPageData(Map<String, Object> param);
}
