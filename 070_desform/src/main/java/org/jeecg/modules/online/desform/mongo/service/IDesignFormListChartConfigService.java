/*
 * Declares calls for a form list's chart configurations. They save one, several or a list, query
 * by one form code or a list of codes, change the type, copy or remove by id, and reorder from a
 * JSONObject of parameters.
 */
package org.jeecg.modules.online.desform.mongo.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;

public interface IDesignFormListChartConfigService {

    void save(DesignFormListChartConfig listChartConfig);

    void saveMulti(DesignFormListChartConfig one);

    List<DesignFormListChartConfig> queryList(String formCode);

    void updateType(DesignFormListChartConfig one);

    void copy(String id);

    void remove(String id);

    void resetOrder(JSONObject params);
    List<DesignFormListChartConfig> queryChartListByFormCode(List<String> formCodeList);
    void batchSave(List<DesignFormListChartConfig> list);
}
