/*
 * Declares the contract for data set heads and their data. Group and data set create, update and
 * delete calls return a Result, listings return a DragPage or a List, and data reads return rows
 * or values as string-keyed maps. A data set is saved or updated together with its item list and
 * parameter list in one call. Reads are split by source: the SQL, JSON and API variants each take
 * an OnlDragDatasetHeadPage, and the SQL and API variants also take a request object and a token.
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
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;

public interface IOnlDragDatasetHeadService {
    Result saveDataSetGroup(OnlDragDatasetHead onlDragDatasethead);

    Result updateDataSetGroup(OnlDragDatasetHead onlDragDatasethead);

    /**
     * The head, its item rows and its parameter rows arrive together, so one call carries the
     * whole data set definition. updateDragDatasetHead takes the same three arguments.
     */
    Result saveDragDatasetHead(OnlDragDatasetHead onlDragDatasethead,List<OnlDragDatasetItem> onlDragDatasetitemList,List<OnlDragDatasetParam> onlDragDatasetparamList);

    Result updateDragDatasetHead(OnlDragDatasetHead onlDragDatasethead,List<OnlDragDatasetItem> onlDragDatasetitemList,List<OnlDragDatasetParam> onlDragDatasetparamList);

    Result delDragDataSetHeadGroup(String id);

    Result delDragDataSetHead(String id);

    /**
     * pageNo and pageSize are boxed Integers, so a caller can pass null. The head object is passed
     * alongside them.
     */
    DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead onlDragDatasethead, Integer pageNo, Integer pageSize);

    OnlDragDatasetHeadPage queryById(String id);

    Map<String,Object> getChartData(String code,String token);

    Map<String,Object> parseSql(String sql,String dbCode, Object pageJson);

    List<Map<String,Object>> queryFieldByApi(String id,String code, Object params, String token);

    Map<String,Object> getSqlData(OnlDragDatasetHeadPage dataSet, Object request,String token);

    Map<String,Object> getJsonData(OnlDragDatasetHeadPage dataSet);

    Map<String,Object> getApiData(OnlDragDatasetHeadPage dataSet, Object request,String token);

    Map<String,Object> getMapDataByCode(String code);

    OnlDragDatasetHead getById(String id);

    List<OnlDragDatasetHead> getlist(OnlDragDatasetHead onlDragDatasethead);

    List<OnlDragDatasetHead> queryToplist();

    /**
     * Of the table reads, only getTotalData takes both an API JSON object and a params JSON
     * object; getRawTableData takes a field list as a JSONArray instead.
     */
    Map<String,Object> getTotalData(String rebotId,String dbCode,JSONObject apiJson, JSONObject paramsJson);

    Map<String,Object> getRawTableData(String db_code, JSONObject apiJson, JSONArray fieldDataList);

    Map<String,Object> getTableTotalData(String id,String type,JSONObject seachParams, JSONObject redisParams);

    Integer count(OnlDragDatasetHead resultheadModel);

    /** For each data set id, the number of pages whose components use it. */
    Map<String, Integer> queryUsageCount(List<String> ids);
}
