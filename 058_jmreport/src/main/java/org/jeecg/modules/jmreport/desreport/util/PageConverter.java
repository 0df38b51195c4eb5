/*
 * Copies the paging fields of a MiniDao page into a JmPage: page becomes pageNo, rows becomes
 * pageSize, results becomes records, and pages and total are copied across.
 */
package org.jeecg.modules.jmreport.desreport.util;

import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public class PageConverter {

    /**
     * 将 MiniDaoPage 转为 JmPage
     * @param miniDaoPage MiniDao 分页对象
     * @return JimuReport 分页对象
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
