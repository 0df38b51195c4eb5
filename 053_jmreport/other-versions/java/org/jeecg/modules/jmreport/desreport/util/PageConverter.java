/*
 * Copies paging metadata and the result list from a MiniDaoPage into a new JmPage, field by field.
 */
package org.jeecg.modules.jmreport.desreport.util;

import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

/**
 * 用于分页对象的转换
 */
public class PageConverter {
    /**
     * MiniDaoPage 转换到 JmPage
     */
    public static JmPage<?> toJmPage(MiniDaoPage<?> miniDaoPage) {
        // The raw type lets the wildcard result list be set without a cast.
        JmPage jmPage = new JmPage<>();
        jmPage.setPageNo(miniDaoPage.getPage());
        jmPage.setPageSize(miniDaoPage.getRows());
        jmPage.setPages(miniDaoPage.getPages());
        jmPage.setRecords(miniDaoPage.getResults());
        jmPage.setTotal(miniDaoPage.getTotal());
        return jmPage;
    }
}
