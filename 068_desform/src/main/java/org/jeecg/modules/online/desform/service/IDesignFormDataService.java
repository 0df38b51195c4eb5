package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.constant.SortOrder;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;

/**
 * 表单视图操作接口
 */
public interface IDesignFormDataService {

    /**
     * Excel导入批量保存相关数据
     *
     * @param desformCode
     * @param listMap
     *
     * @return
     */
    boolean saveBatchByImport(DesignForm desformCode, Collection<JSONObject> listMap, boolean hasMongoIdWorker);

    /**
     * 表单视图分页查询
     *
     * @param queryParam 分页查询参数
     *
     * @return 表单分页数据
     */
    Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery queryParam);

    /**
     * 表单视图列表数据，不支持分页，条件可通过视图配置
     *
     * @param desformCode
     * @param superQuery
     * @param viewId
     *
     * @return
     */
    Result<List<DesignFormData>> queryList(String desformCode, Page<DesignFormData> pageParam, DesformSuperQuery superQuery, String viewId) throws UnsupportedEncodingException;

    /**
     * 表单视图分页查询，部分视图配置不支持，条件可通过视图配置
     *
     * @param desformCode
     * @param superQuery
     * @param viewId
     *
     * @return
     */
    Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> pageParam, DesformSuperQuery superQuery, String viewId) throws UnsupportedEncodingException;

    /**
     * Overload of queryPage that takes a grouped query and extended params instead of a viewId.
     */
    Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> pageParam, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extentdParam) throws UnsupportedEncodingException;

    /**
     * Runs the operation named by the DesformOperationEnum over the same kind of filters as
     * queryPage. The result is a wildcard because its shape depends on the operation.
     */
    Result<?> queryOperation(String desformCode, DesformOperationEnum operation, String viewId, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extentdParam) throws UnsupportedEncodingException;

    /**
     * 表单视图新增
     *
     * @param designFormData 数据
     *
     * @return
     */
    Result addOne(DesignFormData designFormData);

    /**
     * 表单视图新增
     *
     * @param designFormData  表单数据
     * @param umpScriptEnable 是否开启后台脚本
     *
     * @return
     */
    Result<?> addOne(DesignFormData designFormData, boolean umpScriptEnable);

    /**
     * 表单视图编辑
     *
     * @param designFormData 数据
     *
     * @return
     */
    Result editOne(DesignFormData designFormData);

    /**
     * 更新文档数据
     *
     * @param designFormData 数据
     *
     * @return
     */
    boolean updateById(DesignFormData designFormData);

    /**
     * 批量修改数据
     *
     * @param batch 批量数据
     *
     * @return 是否成功
     */
    boolean updateBatchById(List<DesignFormData> batch);

    /**
     * 表单视图删除
     *
     * @param designFormData 数据对象
     *
     * @return
     */
    Result deleteOne(DesignFormData designFormData);

    /**
     * 查询关联表字段并填充到主表
     *
     * @param designForm
     * @param data
     * @param ignoreWidgetKey
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> data, boolean ignoreWidgetKey);

    /**
     * 查询关联表字段并填充到主表
     *
     * @param designForm
     * @param data
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> data);

    /**
     * Overload that lets the caller choose whether linked-field data is filled. Unlike the
     * two-argument form, it declares no checked exception.
     */
    JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String dataId, boolean fillLinkData);

    /**
     * 积木报表对接
     *
     * @param idOrCode
     * @param dataId
     *
     * @return
     */
    JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String dataId) throws Exception;

    /**
     * 积木报表分页数据
     *
     * @param desformCode
     * @param pageNo
     * @param pageSize
     *
     * @return
     */
    Page<JSONObject> queryJmReportDataList(String desformCode, int pageNo, int pageSize);

    /**
     * 积木报表，查询子表信息
     *
     * @param idOrCode
     * @param dataId
     * @param subCode
     *
     * @return
     */
    List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String dataId, String subCode, String widgetModel);

    /**
     * 获取表单数据（不分页）
     *
     * @param desformCode
     * @param superQuery
     *
     * @return
     */
    List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery);

    /**
     * 根据表单标识获取对应的所有表单数据
     *
     * @param desformCode 表单编码
     *
     * @return 业务表单数据
     */
    List<DesignFormData> queryByCode(String desformCode);

    /**
     * 根据快速查询表单填充数据获取数据对象
     *
     * @param desformCode 表单标识
     * @param dataId      数据标识（已废弃）
     * @param viewId      表单视图id
     * @param superQuery  查询条件
     *
     * @return 数据对象
     */
    List<JSONObject> listFieldById(String desformCode, String dataId, String viewId, DesformSuperQuery superQuery);

    /**
     * 表单视图分页查询
     *
     * @param pageParam  分页查询参数
     * @param desformCode 表单标识
     *
     * @return 表单分页数据
     */
    Page<DesignFormData> page(Page<DesignFormData> pageParam, String desformCode, DesformSuperQuery superQuery);

    /**
     * One page of export rows as plain maps. pageNo and pageSize select the slice, and viewForm
     * gives the list view to use.
     */
    List<Map<String, Object>> getExportDataPage(String desformCode, DesignForm designForm, DesformSuperQuery superQuery, int pageNo, int pageSize, ListViewModel viewForm);

    /**
     * 根据数据标识获取表单数据对象
     *
     * @param desformCode 表单编码
     * @param dataId      数据id
     *
     * @return 业务表单数据
     * @see #getDataWithDictText(String, String) 包含数据字典翻译
     */
    DesignFormData getById(String desformCode, String dataId);

    /** Moves the record to the form's current design version; false when it is not found. */
    boolean syncCurrentVersion(String desformCode, String id);

    /**
     * Returns only the requested columns of one record, as a JSONObject rather than a
     * DesignFormData.
     */
    JSONObject getFieldDataById(String desformCode, String dataId, Collection<String> columns);

    /**
     * 获取包含字典值的表单数据（依赖数据字典表）
     *
     * @see #getById(String, String) 不含字典翻译
     */
    DesignFormData getDataWithDictText(String desformCode, String dataId);

    /**
     * 根据数据标识获取表单数据集合
     *
     * @param desformCode 表单编码
     * @param dataIds
     *
     * @return 业务表单数据
     */
    List<DesignFormData> getByIds(String desformCode, Collection<String> dataIds);

    /**
     * 表单视图保存
     *
     * @param desformCode    表单编码
     * @param DesignFormData 数据对象
     *
     * @return
     */
    boolean save(String desformCode, DesignFormData DesignFormData);

    /**
     * 批量保存数据
     *
     * @param desformCode  表单编码
     * @param entityList 视图数据，需要添加_id，createBy，createTime等字段
     *
     * @return
     */
    boolean saveBatch(String desformCode, Collection<DesignFormData> entityList);

    /**
     * 根据数据标识，删除表单视图数据
     *
     * @param desformCode 表单标识
     * @param dataId      数据标识
     *
     * @return
     */
    boolean removeById(String desformCode, Serializable dataId);

    /**
     * 根据数据标识，删除表单视图数据
     *
     * @param desformCode 表单标识
     * @param dataId      数据标识
     *
     * @return
     */
    boolean removeLogicallyById(String desformCode, Serializable dataId);

    /**
     * 根据数据标识，批量删除
     *
     * @param desformCode  表单标识
     * @param dataIds    数据标识
     *
     * @return
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> dataIds);

    /**
     * Overload with a triggerLink flag. It is a Boolean, so callers may pass null.
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> ids, Boolean triggerLink);

    /**
     * 根据表单标识删除对应的表单视图
     *
     * @param desformCode 表单标识
     *
     * @return
     */
    boolean removeByCode(String desformCode);

    /**
     * 根据表单标识批量删除表单数据
     *
     * @param desformCode 表单标识
     * @param dataIds     数据标识
     *
     * @return
     */
    boolean removeBatchByIds(String desformCode, List<String> dataIds);

    /**
     * 根据onlineId 获取desform数据
     *
     * @param desformCode
     * @param onlineId
     *
     * @return
     */
    DesignFormData getByOnlineDataId(String desformCode, String onlineId);

    /**
     * 删除字段数据
     *
     * @param desformCode 表单标识
     * @param dataId      数据标识
     * @param fields      需要删除的字段
     *
     * @return
     */
    boolean removeFieldById(String desformCode, String dataId, String... fields);

    /**
     * 批量编辑表单数据
     *
     * @param batchUpdateModel 批量修改模型
     *
     * @return
     */
    Result<?> batchUpdate(BatchUpdateModel batchUpdateModel);

    /**
     * 恢复删除数据
     *
     * @param desformCode 表单标识
     * @param dataIds     数据标识
     *
     * @return
     */
    boolean restoreData(String desformCode, List<String> dataIds);

    /**
     * 清空回收站
     *
     * @param desformCode 表单标识
     *
     * @return
     */
    boolean clearRecycle(String desformCode);

    /**
     * 根据数据id复制数据
     *
     * @param desformCode 表单标识
     * @param dataId      数据标识
     *
     * @return
     */
    DesignFormData copyDataById(String desformCode, String dataId);

    /**
     * 批量复制数据
     *
     * @param desformCode 表单标识
     * @param dataIds     数据标识
     *
     * @return
     */
    List<String> copyDataBatch(String desformCode, List<String> dataIds);

    /**
     * 根据流程实例id删除全部评论
     *
     * @param desformCode 表单标识
     * @param procInstIds
     */
    void clearOaApprovalComments(String desformCode, String procInstIds);

    /**
     * 查询子表表单数据
     *
     * @param desformCode        表单标识
     * @param subDesignFormCode 子表单标识
     * @param mainId             主表数据标识
     * @param superQuery         查询条件
     *
     * @return
     */
    List<DesignFormData> querySubTableData(String desformCode, String subDesignFormCode, String mainId, DesformSuperQuery superQuery);

    /**
     * 根据表单编码和字段key查询关联数据选项
     *
     * @param desformCode 表名
     * @param fieldKey    字段key
     *
     * @return
     */
    List<DictModel> queryLinkDataOptions(String desformCode, String fieldModel, String keyword, Integer pageNo, Integer pageSize, String sourceCode, String sourceField, String superQueryString, String sortType);

    /** the options of a link field, with no source, query or order */
    default List<DictModel> queryLinkDataOptions(String desformCode, String fieldModel, String keyword, Integer pageNo, Integer pageSize) {
        return queryLinkDataOptions(desformCode, fieldModel, keyword, pageNo, pageSize, null, null, null, null);
    }

    /** the options of several link fields of a form, by field */
    Map<String, List<DictModel>> queryLinkDataOptionsBatch(String desformCode, List<String> fieldModels, Integer pageNo, Integer pageSize);

    /**
     * 解析子表数据保存到mongoDB
     *
     * @param data
     */
    void handlerSubTableDataByBatchInsert(DesignFormData data);

    /**
     * 处理关联字段值
     *
     * @param data
     * @param includeTypes 指定字段类型
     */
    List<FunExpression> handlerLinkFieldValue(DesignFormData data, List<WidgetTypes> includeTypes);

    /**
     * 更新关联字段数据，包含一对一和一对多
     *
     * @param desFormCode
     * @param oldLinkDataList
     * @param newLinkDataList
     */
    void updateLinkRecordDataForAdd(String desFormCode, List<JSONObject> oldLinkDataList, List<JSONObject> newLinkDataList);

    /**
     * 更新关联字段数据，包含一对一和一对多
     *
     * @param desformCode
     * @param newLinkFieldDataList
     * @param oldData
     * @param currLinkData
     */
    void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> newLinkFieldDataList, DesignFormData oldData, DesignFormData currLinkData);

    /**
     * 检查某个字段的值是否存在
     *
     * @param desformCode
     * @param fieldKey
     * @param fieldValue
     * @param excludeDataId
     *
     * @return
     */
    boolean checkUniqueForField(String desformCode, String fieldKey, String fieldValue, String excludeDataId);

    /**
     * 获取默认值联动数据
     *
     * @param param            联动参数
     * @param desformExtentdParam 扩展查询参数
     *
     * @return
     */
    Object queryADefValLinkageData(ADefValLinkageVo param, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException;

    /**
     * 已废弃
     *
     * @param desformCode
     * @param fieldKey
     *
     * @return
     */
    @Deprecated
    List<DictModel> linkFormGetOptions(String desformCode, String fieldKey);

    /**
     * 加载关联字段选项数据
     *
     * @param dictTable
     * @param primaryKey
     * @param textKey
     * @param sortOrder
     *
     * @return
     */
    List<DictModel> linkDataGetOptions(String desformCode, String fieldModel, String superQueryString, SortOrder sortType, Integer pageNo, Integer pageSize) throws UnsupportedEncodingException;

    /**
     * 获取表单数据（不分页）
     *
     * @param param
     *
     * @return
     */
    List<DesignFormData> list(DesformQuery param);

    /**
     * 二次效验，使用旧值筛选后更新数据
     *
     * @param desformCode 表单编码
     * @param oldData     旧的表单数据
     * @param newData     新的表单数据
     *
     * @return
     */
    boolean updateWithOldData(String desformCode, DesignFormData oldData, DesignFormData newData);

    /**
     * 二次效验，使用旧值筛选后更新数据
     *
     * @param oldData
     * @param newData
     *
     * @return
     */
    boolean updateWithOldData(String desformCode, JSONObject oldData, JSONObject newData);

    /**
     * Looks up main-form data by id in the given view, limited to the given column set. The
     * parameter name is spelled as declared.
     */
    List<JSONObject> getMainData(String mainDesformCode, String id, String viewId, Set<Object> colunms);

    /**
     * Works on the passed data object in place and returns nothing.
     */
    void fullAutoNumberFromProcess(DesignForm designForm, DesignFormData data);

    /** the dictionary texts of one record's values */
    JSONObject translateOneData(DesignForm designForm, DesignFormData data);

    /** the dictionaries (users, departments, dictionary codes) of the given columns' values, by column key */
    Map<String, List<DictModel>> translateColumns(List<TranslateItem> transList);
}
