/*
 * Declares lookups and saves of DesignFormRefTableDefVal entries, found by form code and widget
 * key.
 */
package org.jeecg.modules.online.desform.mongo.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;

public interface IDesignFormRefTableDefValService {
    JSONObject getDefaultValDbSync(DesignForm desform);
    /**
     * Refreshes a form's entries from its JSON configuration, given by form code.
     */
    void updateByDesignForm(String desformCode, JSONObject formConf);
    DesignFormRefTableDefVal getOne(String desformCode, String widgetKey);
    List<DesignFormRefTableDefVal> listByDesformCode(String desformCode);
    DesignFormRefTableDefVal saveOrUpdate(DesignFormRefTableDefVal desformRefTableDefaultVal);
    /**
     * Hands back the saved entries as a list.
     */
    List<DesignFormRefTableDefVal> saveOrUpdateBatch(List<DesignFormRefTableDefVal> desformRefTableDefaultValList);
}
