/*
 * Serves the Gantt view by reusing the SQL calendar query, keyed by the form's code. It therefore
 * gets the same list-view lookup, title-or-five-field limit, advanced filtering and optional
 * paging.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

import java.util.List;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformGanttViewService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.FormDataDelegate;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 甘特图查询实现
 */
@Conditional(SqlDataFactory.class)
@Service("desformGanttViewServiceSqlImpl")
public class SqlGanttViewService implements IDesformGanttViewService {

    /**
     * This is injected by concrete class, which ties the service to the SQL calendar
     * implementation; the lazy proxy resolves on first call.
     */
    @Lazy
    @Autowired
    SqlCalendarViewService calendarViewServiceSql;

    @Override
    public List<DesignFormData> queryGanttDataList(DesignForm designForm, String superQueryString, DesformExtentdParam extendParams) {
        List<DesignFormData> dataList = calendarViewServiceSql.queryCalendarList(designForm.getDesformCode(), superQueryString, extendParams);
        // The calendar query has already passed this list to saveFormDataList; it is passed once
        // more here before returning.
        FormDataDelegate.saveFormDataList(dataList);
        return dataList;
    }
}
