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

/**
 * @Description: 拖拽大屏 数据集表头
 */
public interface IOnlDragDatasetHeadService {

    /**
     * Groups and datasets share the OnlDragDatasetHead type, so this method and updateDataSetGroup
     * handle only the group form.
     */
    Result saveDataSetGroup(OnlDragDatasetHead onlDragDataSetGroup);

    Result updateDataSetGroup(OnlDragDatasetHead onlDragDataSetGroup);

    /**
     * Saves the head together with its field items and parameters in one call, and declares a
     * checked Exception that callers must handle.
     */
    Result saveDragDatasetHead(OnlDragDatasetHead onlDragDataSetHead,
                               List<OnlDragDatasetItem> dragDatasetItemList, List<OnlDragDatasetParam> dragDatasetParamList) throws Exception;

    /**
     * This is the update counterpart of saveDragDatasetHead and takes replacement item and
     * parameter lists.
     */
    Result updateDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead,
                                 List<OnlDragDatasetItem> dragDatasetItemList,
                                 List<OnlDragDatasetParam> onlDragDataSourceParamList) throws Exception;

    /**
     * Groups and single heads have separate delete methods, both keyed by id.
     */
    Result delDragDataSetHeadGroup(String id);

    Result delDragDataSetHead(String id);

    /**
     * 分页查询
     * @param onlDragDataSetHead
     * @param pageNo
     * @param pageSize
     * @return
     */
    DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead onlDragDataSetHead, Integer pageNo, Integer pageSize);

    /**
     * 根据Id回显
     * @param id
     * @return
     */
    OnlDragDatasetHeadPage queryById(String id);

    /**
     * 获取图表数据
     * @param jsonObject
     * @param id
     * @param isPreview
     * @return
     */
    Map<String, Object> getChartData(String jsonObject, String id, String isPreview);


    /**
     * 加载sql  api
     * @param sql
     * @param url
     * @param datasetParamList
     * @return
     */
    Map<String, Object> parseSql(String sql, String url, Object datasetParamList);

    /**
     * 请求动态数据api
     * @param url
     * @param dataJson
     * @param header
     * @param type
     * @return
     * @throws Exception
     */
    List<Map<String, Object>> queryFieldByApi(String url, String dataJson, Object header, String type) throws Exception;

    /**
     * 改造sql数据
     * @param ds
     * @param datasetParamList
     * @param chart
     * @return
     */
    Map<String, Object> getSqlData(OnlDragDatasetHeadPage ds, Object datasetParamList, String chart);

    /**
     * 组合json格式的数据
     * @param q
     * @return
     */
    Map<String, Object> getJsonData(OnlDragDatasetHeadPage q);

    /**
     * api拼装数据
     * @param ds
     * @param datasetParamList
     * @param chart
     * @return
     */
    Map<String, Object> getApiData(OnlDragDatasetHeadPage ds, Object datasetParamList, String chart);

    /**
     * 根据编码 获取map
     * @param name
     * @param jsonObject
     * @return
     */
    public Map<String, Object> getMapDataByCode(String name, String jsonObject);

    OnlDragDatasetHead getById(String id);

    List<OnlDragDatasetHead>  getlist(OnlDragDatasetHead dataSetHead);

    List<OnlDragDatasetHead> queryToplist(OnlDragDatasetHead datasetHead);

    /**
     * isLink is a boxed Boolean, so callers may pass null, and declares a checked Exception unlike
     * getTableTotalData.
     */
    Map<String, Object> getTotalData(String id, String isPreview, JSONObject chart, JSONObject filterCriteria,
                                     OnlDragLoginUserVo onlDragLoginUserVo,
                                     Boolean isLink) throws Exception;

    /**
     * Takes no dataset id and no user, unlike getTotalData, so the chart and linkage parameters
     * carry everything queried.
     */
    Map<String, Object> getRawTableData(String isPreview, JSONObject chart,
                                        JSONArray linkageParams);

    /**
     * Takes the same inputs as getTotalData but declares no checked exception.
     */
    Map<String, Object> getTableTotalData(String id, String isPreview, JSONObject chart,
                                          JSONObject filterCriteria,
                                          OnlDragLoginUserVo onlDragLoginUserVo,
                                          Boolean isLink);

    Integer count(OnlDragDatasetHead onlDragDataSet);

    /**
     * Takes the whole OnlDragDatasetVo instead of separate sql, url and parameters, unlike
     * parseSql.
     */
    Map<String, Object> parseFileSql(OnlDragDatasetVo datasetVo);

    /**
     * 根据文件数据拼接成数据区域
     * @param ds
     * @param filterCriteria
     * @param objects
     * @param chart
     * @return
     */
    Map<String, Object> getFileData(OnlDragDatasetHeadPage ds, Object filterCriteria, JSONArray objects, String chart);

    List<OnlDragDatasetHead> getByDbId(String code);

    /**
     * 根据数据库和数据表名称查询
     * @param tableName
     * @param dbId
     * @return
     */
    OnlDragDatasetHead getDbSetByCodeAndDb(String tableName, String dbId);

    /**
     * Fetches items for many dictionaries in one call and returns one list per string key.
     */
    Map<String,List<DragDictModel>> getManyDictItems(List<String> taleDictList);

    /**
     * 获取数据集总览数据
     * @param id
     * @param onlDragLoginUserVo
     * @return
     */
    Map<String, Object> getTotalDataByCompId(JSONObject id, OnlDragLoginUserVo onlDragLoginUserVo) throws Exception;

    /**
     * 复制动态数据集
     * @param onlDragDataSetHead
     * @return
     */
    Result copyHead(OnlDragDatasetHead onlDragDataSetHead) throws Exception;
}
