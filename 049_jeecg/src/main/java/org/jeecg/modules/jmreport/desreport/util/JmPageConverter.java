/*
 * Copies MiniDaoPage paging data (page number, page size, page count, records and total) into a
 * new JmPage.
 */
package org.jeecg.modules.jmreport.desreport.util;

import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public class JmPageConverter {
    /**
     * The raw JmPage type lets records of any element type be set.
     */
    public static JmPage<?> toJmPage(MiniDaoPage<?> miniDaoPage) {
        JmPage jmPage = new JmPage<>();
        jmPage.setPageNo(miniDaoPage.getPage());
        jmPage.setPageSize(miniDaoPage.getRows());
        jmPage.setPages(miniDaoPage.getPages());
        jmPage.setRecords(miniDaoPage.getResults());
        jmPage.setTotal(miniDaoPage.getTotal());
        return jmPage;
    }
}
