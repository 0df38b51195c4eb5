package com.selbelor.modules.base.api.service;

import java.util.Map;

/** A loader of one business type's rows for a batch export, found by its bean name. */
public interface ExportDataLoaderService {

    String getBusinessType();

    String getBeanName();

    /** One page of the rows that match the entity's fields and the request's query, as JSON. */
    String loadData(Integer pageNumber, Integer pageSize, Map<String, Object> entityMap, Map<String, String[]> requestParamMap);
}
