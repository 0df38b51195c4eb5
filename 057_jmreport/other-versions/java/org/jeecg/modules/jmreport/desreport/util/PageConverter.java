/*
 * Copies the paging fields of a MiniDaoPage (page number, page size, page count, result rows and
 * total) onto a new JmPage, so callers get the report's own page type.
 */
package org.jeecg.modules.jmreport.desreport.util;

import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public class PageConverter {

    public static JmPage<?> toJmPage(MiniDaoPage<?> pager) {
        JmPage page = new JmPage<>();
        page.setPageNo(pager.getPage());
        page.setPageSize(pager.getRows());
        page.setPages(pager.getPages());
        page.setRecords(pager.getResults());
        page.setTotal(pager.getTotal());
        return page;
    }
}
