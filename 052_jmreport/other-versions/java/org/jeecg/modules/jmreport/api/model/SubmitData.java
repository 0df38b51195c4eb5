/*
 * Lombok @Data carrier for one submission against a report or screen: a map of single values, a
 * list of row lists, and the ids to delete per entity. The fields start as empty collections, but
 * the three-argument constructor stores whatever it is given, null included.
 */
package org.jeecg.modules.jmreport.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 描述 提交数据
 */
@Data
public class SubmitData {

    /**
     * 大屏或报表ID
     */
    String reportId;

    /**
     * 单数据
     */
    Map<String, Object> singleData = new HashMap<>();

    /**
     * 列表数据,同实体
     */
    List<List<Map<String, Object>>> listData = new ArrayList<>();

    /**
     * 删除数据ID，主要针对列表因为单数据前端可以通过值是否为空来确认，即空代表删除
     * map的key为实体的ID，list为对应需要清除的id值
     */
    Map<String, List<String>> delIds = new HashMap<>();

    public SubmitData() {
    }

    public SubmitData(Map<String, Object> singleData, List<List<Map<String, Object>>> listData, Map<String, List<String>> delIds) {
        this.listData = listData;
        this.singleData = singleData;
        this.delIds = delIds;
    }

    /**
     * Appends one list of rows as a new group, first creating the outer list if the constructor or
     * a setter left it null.
     */
    public void addListData(List<Map<String, Object>> listData) {
        if (null == this.listData) {
            this.listData = new ArrayList<>();
        }
        this.listData.add(listData);
    }
}
