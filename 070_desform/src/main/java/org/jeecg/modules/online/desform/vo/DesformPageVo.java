/*
 * Extends a MyBatis-Plus page with what the form data list page needs besides records: dictionary
 * translation data, an advanced-query flag and summary rows. Each constructor only forwards to the
 * matching Page constructor, leaving the extra fields null or false.
 */
package org.jeecg.modules.online.desform.vo;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.SummaryModel;

/**
 * 表单数据列表页的分页数据
 */
public class DesformPageVo<T> extends Page<T> implements IPage<T> {
    /**
     * 字典翻译信息
     */
    private JSONObject translData;
    /**
     * 是否有高级查询
     */
    private boolean hasSuperQuery;

    /**
     * 列表页的汇总总数
     */
    private List<SummaryModel> summaryList;

    public DesformPageVo() {
    }

    public DesformPageVo(long current, long size) {
        super(current, size);
    }

    public DesformPageVo(long current, long size, long total) {
        super(current, size, total);
    }

    public DesformPageVo(long current, long size, boolean isSearchCount) {
        super(current, size, isSearchCount);
    }

    public DesformPageVo(long current, long size, long total, boolean isSearchCount) {
        super(current, size, total, isSearchCount);
    }

    /**
     * Takes the current page, size, total and search-count flag, then the records, from an
     * existing page, so a query result can be wrapped without querying again.
     */
    public DesformPageVo(Page<T> page) {
        super(page.getCurrent(), page.getSize(), page.getTotal(), page.searchCount());
        super.setRecords(page.getRecords());
    }

    public JSONObject getTranslData() {
        return translData;
    }

    /**
     * Returns this so the call can be chained after construction, unlike the other setters.
     */
    public DesformPageVo<T> setTranslData(JSONObject translData) {
        this.translData = translData;
        return this;
    }

    public boolean isHasSuperQuery() {
        return hasSuperQuery;
    }

    public void setHasSuperQuery(boolean hasSuperQuery) {
        this.hasSuperQuery = hasSuperQuery;
    }

    public List<SummaryModel> getSummaryList() {
        return summaryList;
    }

    public void setSummaryList(List<SummaryModel> summaryList) {
        this.summaryList = summaryList;
    }
}
