package org.jeecg.modules.drag.config.page;

import java.util.List;

import lombok.Data;

import org.jeecgframework.minidao.pojo.MiniDaoPage;

/**
 * One page of a dashboard list, as the routes hand it to the front end.
 */
@Data
public class DragPage<T> {
    private List<T> records;
    private long total;
    private long current;
    private long size;
    private long pages;

    public DragPage(MiniDaoPage<T> page) {
        this.records = page.getResults();
        this.total = page.getTotal();
        this.current = page.getPage();
        this.size = page.getRows();
        this.pages = page.getPages();
    }
}
