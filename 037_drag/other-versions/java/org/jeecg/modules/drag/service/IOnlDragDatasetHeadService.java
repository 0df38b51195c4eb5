/*
 * Declares the dataset operations: saving and updating dataset groups and heads, deleting, paging,
 * listing and counting, and producing data through methods named for SQL, JSON and API sources.
 * All six save, update and delete methods return a Result. The read methods return entities, a
 * DragPage or loosely typed string-keyed maps. getTotalData and getTableTotalData also take
 * fastjson objects and the logged-in user.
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
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;

public interface IOnlDragDatasetHeadService {

    Result saveDataSetGroup(OnlDragDatasetHead onlDragDatasetHead);

    Result updateDataSetGroup(OnlDragDatasetHead onlDragDatasetHead);

    /**
     * Receives the head together with its item and parameter lists in one call, so an
     * implementation sees the whole dataset definition at once; updateDragDatasetHead takes the
     * same three arguments.
     */
    Result saveDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList);

    Result updateDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList);

    Result delDragDataSetHeadGroup(String id);

    Result delDragDataSetHead(String id);

    DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead onlDragDatasetHeadCondition, Integer pageNo, Integer pageSize);

    OnlDragDatasetHeadPage queryById(String id);

    Map<String, Object> getChartData(String id, String type);

    Map<String, Object> parseSql(String sql, String dataSourceId, Object data);

    List<Map<String, Object>> queryFieldByApi(String apiUrl, String method, Object header, String apiParams);

    /**
     * Unlike getJsonData, this method and getApiData take extra request input: a loose params or
     * header object plus an apiParams string.
     */
    Map<String, Object> getSqlData(OnlDragDatasetHeadPage onlDragDatasetHeadPage, Object params, String apiParams);

    Map<String, Object> getJsonData(OnlDragDatasetHeadPage onlDragDatasetHeadPage);

    Map<String, Object> getApiData(OnlDragDatasetHeadPage onlDragDatasetHeadPage, Object header, String apiParams);

    Map<String, Object> getMapDataByCode(String code);

    OnlDragDatasetHead getById(String id);

    List<OnlDragDatasetHead> getlist(OnlDragDatasetHead onlDragDatasetHeadCondition);

    List<OnlDragDatasetHead> queryToplist();

    /**
     * getTotalData and getTableTotalData share a shape (id, type, two fastjson objects, user) and
     * differ only in whether the first argument names a dataset or a table.
     */
    Map<String, Object> getTotalData(String id, String type, JSONObject itemIds, JSONObject pageId, OnlDragLoginUserVo user);

    Map<String, Object> getRawTableData(String tableId, JSONObject params, JSONArray multiItemIds);

    Map<String, Object> getTableTotalData(String tableId, String type, JSONObject itemIds, JSONObject pageId, OnlDragLoginUserVo user);

    Integer count(OnlDragDatasetHead onlDragDatasetHeadCondition);
}
