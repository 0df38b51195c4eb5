package org.jeecg.modules.bussMapQuery.controller;

import java.util.List;

import lombok.Data;

/** One page of map query hits with the page number, page size and total number of hits. */
@Data
public class QueryResult {

    private List<QueryRecord> records;
    private Integer current;
    private Integer size;
    private Integer total;
}
