/*
 * Serves one page of export rows. builderWrapper turns a field map into the entity and into the
 * subclass's options object, builds a query from the entity and the request parameters, asks the
 * subclass for the matching rows and cuts the page from that list in memory.
 */
package com.selbelor.common.excel.service;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.query.QueryGenerator;
import org.springframework.core.GenericTypeResolver;

/**
 * Export of the rows of entity T (read as V) that match a query: subclasses say which rows and
 * how many; {@link #builderWrapper} builds the query and cuts out one page.
 */
public abstract class BaseExportService<T, V, C> {

    /**
     * Should return every matching row, because builderWrapper does the paging itself.
     */
    public abstract List<V> queryExportData(QueryWrapper<T> queryWrapper, C modeAndCountObj, Map<String, String[]> parameterMap);

    public abstract long queryExportDataCount(QueryWrapper<T> queryWrapper, C modeAndCountObj, Map<String, String[]> parameterMap);

    @SuppressWarnings("unchecked")
    protected String builderWrapper(Map<String, Object> entityMap, Map<String, String[]> requestParamMap,
                                    Integer pageNumber, Integer pageSize, IService<T> service) {
        // Reads T, V and C from the concrete subclass's declaration, so the subclass has to fix
        // all three type arguments.
        Class<?>[] types = GenericTypeResolver.resolveTypeArguments(getClass(), BaseExportService.class);
        T entity = (T) JSON.parseObject(JSON.toJSONString(entityMap), types[0]);
        C modeAndCountObj = (C) JSON.parseObject(JSON.toJSONString(entityMap), types[2]);
        QueryWrapper<T> queryWrapper = QueryGenerator.initQueryWrapper(entity, requestParamMap);
        List<V> rows = queryExportData(queryWrapper, modeAndCountObj, requestParamMap);
        // Example with 120 rows and pageSize 50: page 2 gives 50 to 100 and page 3 gives 100 to
        // 120. Page 0 clamps to 0, and a page past the end gives "[]".
        int from = Math.min(rows.size(), Math.max(0, (pageNumber - 1) * pageSize));
        return JSON.toJSONString(rows.subList(from, Math.min(rows.size(), from + pageSize)));
    }
}
