/*
 * Holds submitted data as one single-record map, a list of row lists and a map of id lists keyed
 * by string, with Lombok accessors.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SubmitData {
    Map<String,Object> singleData=new HashMap<>();
    List<List<Map<String,Object>>> listData=new ArrayList<>();
    Map<String,List<String>> delIds=new HashMap<>();

    public SubmitData(){}

    public SubmitData(Map<String,Object> singleData,List<List<Map<String,Object>>> listData,Map<String,List<String>> delIds){
        this.listData=listData;
        this.singleData=singleData;
        this.delIds=delIds;
    }

    public void addListData(List<Map<String,Object>> list){
        // The three-argument constructor or a setter can leave listData null, so it is recreated
        // before adding.
        if(null==listData){
            listData=new ArrayList<>();
        }
        listData.add(list);
    }

}
