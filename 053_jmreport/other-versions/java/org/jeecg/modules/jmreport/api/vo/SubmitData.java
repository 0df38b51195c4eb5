/*
 * Carries the values submitted from a data-entry report: the single-record fields, groups of
 * one-to-many rows, and lists of row ids to delete, keyed by name.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据填报提交数据VO
 */
@Data
public class SubmitData {

    String reportId;

    /**
     * 单表数据
     */
    Map<String,Object> singleData = new HashMap<>();

    /**
     * 一对多数据
     */
    List<List<Map<String, Object>>> listData = new ArrayList<>();

    /**
     * 需要删除的数据行ID
     */
    Map<String, List<String>> delIds = new HashMap<>();


    public SubmitData() {
    }

    /**
     * Stores the given references as they are, replacing the empty defaults, so nulls are
     * accepted.
     */
    public SubmitData(Map<String,Object> singleData,List<List<Map<String, Object>>> listData,Map<String, List<String>> delIds) {
        this.listData=listData;
        this.singleData=singleData;
        this.delIds=delIds;
    }

    public void addListData(List<Map<String, Object>> listData){
        // Recreates the outer list if the constructor or setter left it null, so appending a group
        // still works.
        if (null == this.listData){
            this.listData = new ArrayList<>();
        }
        this.listData.add(listData);
    }

}
