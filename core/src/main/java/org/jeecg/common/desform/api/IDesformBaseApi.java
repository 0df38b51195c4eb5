package org.jeecg.common.desform.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;

/**
 * What the form designer module offers the low-code apps: copying, restoring and deleting an
 * app's forms and reading a form's views.
 */
public interface IDesformBaseApi {

    /** Copies the form named by the menu; the answer carries the new code and id and the view mapping. */
    LowAppCopyMenu copyDesignForm(LowAppCopyMenu menu);

    /** Restores a form from its backup. */
    void coverDesignForm(LowAppCopyMenu menu);

    /** Rewrites form codes, app ids and dictionary codes inside the copied forms' designs. */
    void updateDesignFormJson(LowAppCopyMenu menu);

    /** Disables the copied forms' links to records of other tenants. */
    void batchDisabledOtherTenantLinkRecords(LowAppCopyMenu menu);

    void updateLowAppButtonProcessId(LowAppCopyMenu menu);

    void copyLowAppChart(LowAppCopyMenu menu);

    boolean deleteDesignForm(String formCodeOrId);

    void deleteDesignFormForAppCopy(String formCodeOrId, Boolean deleteMongo);

    /** The views of a form (each with its "id"). */
    List<JSONObject> getViewListByCode(String formCode);

    boolean realDeleteDesignForm(String formCode);

    /** A record of the form (an empty one when there is none). */
    DesignFormDataVo getDataById(String formCode, String id);

    JSONObject getFieldDataById(String formCode, String dataId, Collection<String> fieldNames);

    DesignFormDataVo getTranslateDataById(String formCode, String id);

    /** The records of the ids (a comma list). */
    List<DesignFormDataVo> getDataByIds(String formCode, String ids);

    boolean updateDataById(String formCode, String id, JSONObject jsonData);

    boolean deleteDataById(String formCode, String ids);

    JSONObject translateListDataByJsonArray(String formCode, JSONArray dataList);

    /** Translates only the fields of onlyFields (a comma list; all when empty). */
    JSONObject translateListDataByJsonArray2(String formCode, String onlyFields, JSONArray dataList);

    List<JSONObject> oaQueryUsersLeaveListByRange(String usernames, String rangeBeginTime, String rangeEndTime, String bizStatus);

    /** Online form record id to form designer record id (ids a comma list). */
    Map<String, String> queryDesformDataIdByOnlineDataId(String cgformCode, String onlineDataIds);
}
