package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;

/**
 * 描述： IOnlDragDatasetHeadService
 *
 */
public interface IOnlDragDatasetHeadService {

    /**
     * Groups and dataset heads share the OnlDragDatasetHead type. Group save and update take no
     * items or params.
     */
    Result saveDataSetGroup(OnlDragDatasetHead onlDragDatasetHead);

    Result updateDataSetGroup(OnlDragDatasetHead onlDragDatasetHead);

    /**
     * The head, its field items and its query params are passed together. The result reports
     * success or failure, so callers read it instead of catching.
     */
    Result saveDragDatasetHead(OnlDragDatasetHead head, List<OnlDragDatasetItem> items, List<OnlDragDatasetParam> dragDatasetParamList);

    /**
     * Takes the same three parts as saveDragDatasetHead, for an existing head.
     */
    Result updateDragDatasetHead(OnlDragDatasetHead head, List<OnlDragDatasetItem> items, List<OnlDragDatasetParam> dragDatasetParamList);

    /**
     * A group is removed by pid, while a single head is removed by its own id below.
     */
    Result delDragDataSetHeadGroup(String pid);

    Result delDragDataSetHead(String id);

    /**
     * Paged query; the filter is taken from the fields set on head.
     */
    DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead head, Integer pageNo, Integer pageSize);

    /**
     * 描述:根据id查询数据
     * @param id
     * @return
     */
    OnlDragDatasetHeadPage queryById(String id);

    /**
     *
     * @param code
     * @param token
     * @return
     */
    Map<String,Object> getChartData(String code,String token);

    /**
     * SQL数据集解析
     * @param sql
     * @param dbSource
     * @param params
     * @return
     */
    Map<String,Object> parseSql(String sql, String dbSource, Object params);

    /**
     * API数据集解析
     * @param url
     * @param method
     * @param params
     * @param token
     * @return
     */
    List<Map<String,Object>> queryFieldByApi(String url, String method,Object params,String token);

    /**
     * 获取sql数据数据
     * @param head
     * @param params
     * @param token
     * @return
     */
    Map<String,Object> getSqlData(OnlDragDatasetHeadPage head, Object params, String token);

    /**
     *  获取json数据
     * @param dsetHeadPage
     * @return
     */
    Map<String,Object> getJsonData(OnlDragDatasetHeadPage dsetHeadPage);

    /**
     * 获取api数据
     * @param dsetHeadPage
     * @param params
     * @param token
     * @return
     */
    Map<String,Object> getApiData(OnlDragDatasetHeadPage dsetHeadPage, Object params, String token);

    /**
     * 根据code获取数据
     * @param code
     * @return
     */
    Map<String,Object> getMapDataByCode(String code);

    /**
     * Returns the bare head, without the items and params that queryById adds.
     */
    OnlDragDatasetHead getById(String id);

    /**
     * Unpaged list filtered by the fields set on dragDatasetHead.
     */
    List<OnlDragDatasetHead> getlist(OnlDragDatasetHead dragDatasetHead);

    /**
     * 查询第一层数据
     * @return
     */
    List<OnlDragDatasetHead> queryToplist();

    /**
     * 获取表格的累计数据
     * @param dataSetId
     * @param type
     * @return
     */
    Map<String, Object> getTotalData(String dataSetId,String type,JSONObject dimensionValue, JSONObject searchValue);

    /**
     * 获取表格数据
     * @param id
     * @param reqParam
     * @param filter
     * @return
     */
    Map<String,Object> getRawTableData(String id, JSONObject reqParam, JSONArray filter);

    /**
     *  获取表格的累计数据
     * @param id
     * @param type
     * @param reqParam
     * @param dimensions
     * @return
     */
    Map<String, Object> getTableTotalData(String id, String type,JSONObject reqParam,JSONObject dimensions);

    /**
     * Counts the heads that match the fields set on dragDatasetHead.
     */
    Integer count(OnlDragDatasetHead dragDatasetHead);
}
