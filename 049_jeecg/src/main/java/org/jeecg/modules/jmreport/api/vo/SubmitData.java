/*
 * Carries one report save: the report id, a map of single-table values, a list of child-table row
 * lists, and ids to delete keyed by a String. The no-arg constructor starts with empty
 * collections, while the three-argument one stores whatever it is given.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 参数设置和数据保存带的数据
 */
@Data
public class SubmitData {

    /**
     * 数据报表ID
     */
    String reportId;

    /**
     * 单表数据值 map
     */
    Map<String,Object> singleData = new HashMap<>();

    /**
     * 子表数据
     */
    List<List<Map<String, Object>>> listData = new ArrayList<>();

    /**
     * 需要删除的Id（多个）
     */
    Map<String, List<String>> delIds  = new HashMap<>();


    /**
     * Keeps the empty HashMap and ArrayList set by the field initializers.
     */
    public SubmitData(){

    }

    /**
     * Stores the given references as they are, so any argument may leave its field null.
     */
    public SubmitData(Map<String, Object> singleData, List<List<Map<String, Object>>> listData, Map<String, List<String>> delIds){
        this.listData = listData;
        this.singleData = singleData;
        this.delIds = delIds;
    }

    public void addListData(List<Map<String,Object>> list){
        // listData can be null after the three-argument constructor or the Lombok setter, so it is
        // created before the first add.
        if(null == listData){
            listData = new ArrayList<>();
        }
        listData.add(list);
    }

}
