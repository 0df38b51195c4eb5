/*
 * Declares the dataset operations of the drag module: saving and updating group heads and dataset
 * heads with their item and parameter lists, paging and lookup, and building data maps from SQL,
 * JSON, API or file sources. The SQL, API and file readers take a token and a loosely typed
 * parameter object, while the total-data readers take JSON params plus the logged-in user. Every
 * method here is abstract, so results, null handling and errors depend on the implementing class.
 */
package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.vo.DragDictModel;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.drag.vo.OnlDragDatasetVo;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;

public interface IOnlDragDatasetHeadService {

    //分组
    Result saveDataSetGroup(OnlDragDatasetHead OnlDragDatasetHead);

    Result updateDataSetGroup(OnlDragDatasetHead OnlDragDatasetHead);

    //数据集
    Result saveDragDatasetHead(OnlDragDatasetHead OnlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItems, List<OnlDragDatasetParam> params) throws Exception;

    Result updateDragDatasetHead(OnlDragDatasetHead OnlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItems, List<OnlDragDatasetParam> params) throws Exception;

    Result delDragDataSetHeadGroup(String id);

    Result delDragDataSetHead(String id);

    DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead OnlDragDatasetHead, Integer pageNo, Integer pageSize);

    OnlDragDatasetHeadPage queryById(String id);

    /**
     * Takes an id, a raw SQL string and a dbId together, plus request parameters keyed by name.
     */
    Map<String,Object> getChartData(String id,String sql,String dbId,Map<String, Object> requestParams);

    Map<String,Object> parseSql(String sql,String token, Object paramArray);

    /**
     * pageSize is a primitive int here, so unlike pageList it cannot be passed as null.
     */
    List<Map<String,Object>> previewSqlData(String sql,String token,Object paramArray,int pageSize);

    /**
     * Both API methods take the URL, the request method and two parameter forms, one untyped and
     * one a String, and both declare a checked Exception.
     */
    List<Map<String,Object>> queryFieldByApi(String apiUrl,String reqMethod,Object reqParam,String reqParams) throws Exception;

    List<Map<String,Object>> previewApiData(String apiUrl,String reqMethod,Object reqParam,String reqParams) throws Exception;

    Map<String, Object> getSqlData(OnlDragDatasetHeadPage datasetHeadPage, Object paramObj, String token);

    Map<String,Object> getJsonData(OnlDragDatasetHeadPage datasetHeadPage);

    Map<String, Object> getApiData(OnlDragDatasetHeadPage datasetHeadPage, Object paramObj, String token);

    Map<String,Object>  getMapDataByCode(String code, String token);

    OnlDragDatasetHead getById(String id);

    List<OnlDragDatasetHead> getlist(OnlDragDatasetHead onlDragDatasetHead);

    List<OnlDragDatasetHead> queryToplist(OnlDragDatasetHead head);

    /**
     * Has the same parameters as getTableTotalData but declares a checked Exception; phoneFlag is
     * a boxed Boolean and so may arrive as null.
     */
    Map<String,Object> getTotalData(String id, String code, JSONObject params, JSONObject optionObj, OnlDragLoginUserVo userInfo, Boolean phoneFlag) throws Exception;

    Map<String,Object> getRawTableData(String code,JSONObject params, JSONArray calcColumn);

    Map<String,Object> getTableTotalData(String id, String code, JSONObject params, JSONObject optionObj, OnlDragLoginUserVo userInfo, Boolean phoneFlag);

    Integer count(OnlDragDatasetHead onlDragDatasetHead);

    Map<String,Object> parseFileSql(OnlDragDatasetVo paramObj);
    Map<String, Object> getFileData(OnlDragDatasetHeadPage datasetHeadPage, Object paramObj, JSONArray calcColumn, String token);

    List<OnlDragDatasetHead> getByDbId(String dbId);

    OnlDragDatasetHead getDbSetByCodeAndDb(String dbId,String code);

    /**
     * 设计器接口
     */
    Map<String, List<DragDictModel>> getManyDictItems(List<String> dbIds);
    /**
     * Takes all of its inputs in one JSON object next to the user, unlike getTotalData, which
     * splits them into id, code, params and options.
     */
    Map<String, Object> getTotalDataByCompId(JSONObject param, OnlDragLoginUserVo userInfo) throws Exception;

    Result copyHead(OnlDragDatasetHead head) throws Exception;

    /**
     * Returns Integer counts keyed by String for the whole id list in a single call.
     */
    Map<String,Integer> queryUsageCount(List<String> ids);
}
