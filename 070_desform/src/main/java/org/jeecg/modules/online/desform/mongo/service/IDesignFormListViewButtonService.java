/*
 * Declares calls for list-view buttons and their links to views. Save returns a ButtonInfo, and
 * removal can drop a button or only its relation to one view id. Buttons are listed per form code
 * and view id or per list of form codes, and reordered from a JSONArray.
 */
package org.jeecg.modules.online.desform.mongo.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;

/**
 * @Description: 表单列表操作按钮
 *
 */
public interface IDesignFormListViewButtonService {

    ButtonInfo save(ButtonInfo buttonInfo);

    void update(ButtonInfo buttonInfo);

    void rename(String id, String name);

    void remove(String id, String viewId);

    void removeRelation(String id, String viewId);

    void addRelation(ButtonInfo buttonInfo);

    /**
     * Takes a button id and a sync flag and reports the outcome as a boolean.
     */
    boolean setAllView(String id, boolean sync);

    List<ButtonInfo> queryList(String formCode, String viewId);

    boolean checkOnly(ButtonInfo buttonInfo);

    ButtonInfo queryById(String id);

    void resetSequence(JSONArray cusList);

    void addLinkRecordRelationData(JSONObject queryParams);

    boolean checkAddable(String formCode, String viewId);
    List<ButtonInfo> queryButtonByCode(List<String> formCodeList);
    void updateProcessId(String id, String processId);
}
