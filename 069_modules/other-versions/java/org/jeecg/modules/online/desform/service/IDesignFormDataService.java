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
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.constant.DesformSortType;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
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
 * <p>
 * 表单数据 服务类
 * </p>
 */
public interface IDesignFormDataService {

    /**
     * 批量保存导入的数据
     *
     * @param designForm
     * @param dataList
     * @param isParse
     * @return
     */
    boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> dataList, boolean isParse);

    /**
     * 数据列表分页查询
     *
     * @param desformCode 表单编码
     * @param page        分页对象
     * @param superQuery  高级查询
     * @return 分页数据
     */
    Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery);

    /**
     * 查询数据列表
     *
     * @param desformCode 表单编码
     * @param page        分页对象
     * @param superQuery  高级查询参数
     * @param condition   简单查询参数
     * @return
     */
    Result<List<DesignFormData>> queryList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String condition) throws UnsupportedEncodingException;

    /**
     * 数据分页查询
     *
     * @param desformCode
     * @param page
     * @param superQuery
     * @param condition
     * @return
     */
    Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String condition) throws UnsupportedEncodingException;


    /**
     * 分页查询
     *
     * @param desformCode 编码
     * @param page        分页对象
     * @param vo          查询参数
     * @param other       其它扩展参数
     * @return
     */
    public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup vo, DesformExtentdParam other) throws UnsupportedEncodingException;

    /**
     * 查询并返回对应操作列
     *
     * @param desformCode  编码
     * @param operationEnum 操作类型
     * @param dataId       数据id
     * @param vo           查询参数
     * @param other        扩展参数
     * @return
     */
    public Result<?> queryOperation(String desformCode, DesformOperationEnum operationEnum, String dataId, DesformSuperQueryGroup vo, DesformExtentdParam other) throws UnsupportedEncodingException;


    /**
     * Overload without the needLinkQuery flag. Callers that need linked field data queried during
     * the save must use the two-argument form. It returns a raw Result, so the payload type is not
     * checked when compiling.
     */
    Result addOne(DesignFormData designFormData);

    /**
     * 保存设计器表单数据
     *
     * @param designFormData:
     * @param needLinkQuery:         是否需要查询联动字段数据
     * @return Result
     */
    Result<?> addOne(DesignFormData designFormData, boolean needLinkQuery);

    /**
     * 设计器表单数据编辑
     *
     * @param designFormData:
     * @return Result
     */
    Result editOne(DesignFormData designFormData);


    /**
     * 根据id更新指定的设计器表单数据
     *
     * @param designFormData: 更新的内容
     * @return boolean
     */
    boolean updateById(DesignFormData designFormData);

    /**
     * 批量更新指定的设计器数据
     *
     * @param dataList
     * @return
     */
    boolean updateBatchById(List<DesignFormData> dataList);
    /**
     * 设计器表单数据删除
     *
     * @param designFormData:
     * @return Result
     */
    Result deleteOne(DesignFormData designFormData);

    /**
     * 外键字段数据映射处理
     *
     * @param designForm
     * @param searchData
     * @param isdown
     */
    void queryLinkFieldData(DesignForm designForm,
                            List<DesignFormData> searchData, boolean isdown);

    /**
     * Overload of queryLinkFieldData without the isdown flag. Which value of the flag this form
     * implies is up to the implementation, so callers that care about it should use the
     * three-argument form.
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> searchData);

    /**
     * 根据表单id以及数据id查询
     *
     * @param idOrCode
     * @param dataId
     * @return
     */
    JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String dataId, boolean needSubtable);

    /**
     * 查询表单数据 返回的数据会带字典翻译文本 包括子表数据
     * 用于JmReport插件
     *
     * @param idOrCode
     * @return
     */
    JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String dataId) throws Exception;

    /**
     * 查询表单数据分页列表（JmReport插件返回特定格式）
     *
     * @param desformCode
     * @param pageNum
     * @param pageSize
     * @return
     */
    Page<JSONObject> queryJmReportDataList(String desformCode, int pageNum, int pageSize);


    /**
     * 查询子表特定格式的结果集
     *
     * @param idOrCode
     * @param dataId
     * @param subTableCode
     * @param vars
     * @return
     */
    List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String dataId, String subTableCode, String vars);


    /**
     * 数据列表查询
     *
     * @param desformCode 表单编码
     * @param superQuery  高级查询
     * @return 相应数据
     */
    List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery);

    /**
     * Fetches data for a form code without taking any query object. Unlike list(desformCode,
     * superQuery), the caller cannot narrow or page the result here.
     */
    List<DesignFormData> queryByCode(String desformCode);

    /**
     * 树表单字段异步查询
     *
     * @param desformCode 表单编码
     * @param modelField  树表字段
     * @param varParams   父节点字段值
     * @param superQuery  高级查询
     * @return
     */
    List<JSONObject> listFieldById(String desformCode, String modelField, String varParams, DesformSuperQuery superQuery);

    /**
     * 数据分页列表查询
     *
     * @param page        分页对象
     * @param desformCode 表单编码
     * @param superQuery  高级查询
     * @return 分页数据对象
     */
    Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery);

    /**
     * 查询导出数据
     *
     * @param desformCode 表单编码
     * @param designForm  表单定义
     * @param superQuery  高级查询
     * @param offset      偏移量
     * @param pageSize    分页大小
     * @param viewModel   视图数据
     * @return
     */
    List<Map<String, Object>> getExportDataPage(String desformCode, DesignForm designForm, DesformSuperQuery superQuery, int offset, int pageSize, ListViewModel viewModel);

    /**
     * 根据表单编码、数据id查询
     *
     * @param desformCode 表单编码
     * @param id          数据id
     * @return 相应数据
     */
    DesignFormData getById(String desformCode, String id);


    /**
     * 同步当前设计表单版本号
     *
     * @param desformCode
     * @param version
     * @return
     */
    boolean syncCurrentVersion(String desformCode, String version);

    /**
     * 根据数据id和指定字段查询
     *
     * @param desformCode 表单编码
     * @param id          数据id
     * @param fieldNames  字段名集合
     * @return JSONObject
     */
    JSONObject getFieldDataById(String desformCode, String id, Collection<String> fieldNames);

    /**
     * 根据表单编码、数据id查询(附加字典文本)
     *
     * @param desformCode 表单编码
     * @param id          数据id
     * @return 相应数据
     */
    DesignFormData getDataWithDictText(String desformCode, String id);

    /**
     * 根据表单编码、数据ids查询
     *
     * @param desformCode 表单编码
     * @param ids         数据ids
     * @return 相应数据
     */
    List<DesignFormData> getByIds(String desformCode, Collection<String> ids);

    /**
     * 保存数据到相应的表单编码
     *
     * @param desformCode     表单编码
     * @param designFormData: 数据集合
     * @return boolean
     */
    boolean save(String desformCode, DesignFormData designFormData);

    /**
     * 保存批量的数据到相应的表单编码
     *
     * @param desformCode: 编码
     * @param dataList:    数据集合
     * @return boolean
     */
    boolean saveBatch(String desformCode, Collection<DesignFormData> dataList);

    /**
     * 根据表单编码id删除指定的数据记录
     *
     * @param desformCode 编码
     * @param id          数据id
     * @return 是否成功
     */
    boolean removeById(String desformCode, Serializable id);

    /**
     * 根据表单编码id逻辑删除指定的数据记录和子表记录
     *
     * @param desformCode 编码
     * @param id          数据id
     * @return 是否成功
     */
    boolean removeLogicallyById(String desformCode, Serializable id);

    /**
     * 根据表单编码id批量逻辑删除指定的数据记录和子表记录
     *
     * @param desformCode 编码
     * @param ids         数据id列表
     * @return 是否成功
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> ids);

    /**
     * Overload of the logical batch delete with an extra force flag. The flag is a boxed Boolean,
     * so a caller may pass null, and the implementation decides how null is treated. The
     * two-argument form carries no flag at all.
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> ids, Boolean isForceDelete);

    /**
     * 根据code完全删除表单对应数据
     *
     * @param code
     * @return
     */
    boolean removeByCode(String code);

    /**
     * 根据表单编码、数据ids批量删除数据
     *
     * @param desformCode 表单编码
     * @param ids         数据ids
     * @return
     */
    boolean removeBatchByIds(String desformCode, List<String> ids);

    /**
     * 根据OnlineDataId查询
     *
     * @param desformCode  表单编码
     * @param onLineDataId OnlineDataId
     * @return
     */
    DesignFormData getByOnlineDataId(String desformCode, String onLineDataId);

    /**
     * 设置表单数据字段为null
     *
     * @param desformCode
     * @param dataId
     * @param fieldNames
     * @return
     */
    boolean removeFieldById(String desformCode, String dataId, String... fieldNames);

    /**
     * Applies the changes described by one BatchUpdateModel. It reports the outcome through a
     * wildcard Result instead of a boolean, so callers must read the Result to learn whether the
     * update succeeded.
     */
    Result<?> batchUpdate(BatchUpdateModel batchUpdateModel);


    /**
     * 还原表单数据
     *
     * @param desformCode 表单编码
     * @param dataIds     数据id集合
     * @return
     */
    boolean restoreData(String desformCode, List<String> dataIds);

    /**
     * 清空回收站数据
     *
     * @param desformCode 表单编码
     * @return
     */
    boolean clearRecycle(String desformCode);


    /**
     * 复制表单数据
     *
     * @param code   表单编码
     * @param dataId 复制的数据id
     * @return 返回复制成功之后的数据
     */
    DesignFormData copyDataById(String code, String dataId);


    /**
     * Batch counterpart of copyDataById. It returns a list of strings, not the copied records as
     * the single-record form does.
     */
    List<String> copyDataBatch(String code, List<String> dataIds);


    /**
     * 准备数据
     *
     * @param desformCode：
     * @param dataId：
     * @return: JSONObject
     */
    JSONObject prepareCopyDataById(String desformCode, String dataId);

    /**
     * 清空这条数据所有的审批信息
     *
     * @Param: [desformCode, dataId]
     * @return: void
     */
    void clearOaApprovalComments(String desformCode, String dataId);


    /**
     * 查询子表数据
     *
     * @param designFormCode  表单编码
     * @param subTableCode    子表编码
     * @param dataId          数据id
     * @param superQuery      高级查询
     * @return List<DesignFormData>
     */
    List<DesignFormData> querySubTableData(String designFormCode, String subTableCode, String dataId, DesformSuperQuery superQuery);

    /**
     * 查询关联表单的数据
     *
     * @param desformCode   表单编码
     * @param fieldModel    字段名
     * @param keyword       简单查询关键字
     * @param pageNo        分页页码
     * @param pageSize      分页大小
     * @return List<DictModel>
     */
    List<DictModel> queryLinkDataOptions(String desformCode, String fieldModel, String keyword, Integer pageNo, Integer pageSize, String superQueryString, String sortField, String sortOrder, String onlyHasData);

    /**
     * Short form for callers that only need keyword search and paging. It fills superQueryString,
     * sortField, sortOrder and onlyHasData with null, so the nine-argument method must accept all
     * four as null. pageNo and pageSize pass through unchanged and are boxed Integers, so they may
     * also be null.
     */
    default List<DictModel> queryLinkDataOptions(String desformCode, String fieldModel, String keyword, Integer pageNo, Integer pageSize) {
        return queryLinkDataOptions(desformCode, fieldModel, keyword, pageNo, pageSize, null, null, null, null);
    }

    /**
     * 批量查询表单关联字段数据源
     *
     * @param desformCode 表单编码
     * @param tableCodes  表单编码列表
     * @param pageNo      分页页码
     * @param pageSize    分页大小
     * @return
     */
    Map<String, List<DictModel>> queryLinkDataOptionsBatch(String desformCode, List<String> tableCodes, Integer pageNo, Integer pageSize);


    /**
     * 批量保存子表数据前的处理 (渲染后端表达式)
     *
     * @param dataList
     */
    void handlerSubTableDataByBatchInsert(DesignFormData dataList);

    /**
     * 后端表达式处理器
     *
     * @param data        表单数据
     * @param widgetTypes 指定大组件
     * @return List<FunExpression>
     */
    List<FunExpression> handlerLinkFieldValue(DesignFormData data, List<WidgetTypes> widgetTypes);


    /**
     * 表关联：更新被关联表数据
     *
     * @param desformCode 表单编码
     * @param dataList      表单数据
     * @param linkDataList  被关联表数据
     */
    void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> dataList, List<JSONObject> linkDataList);

    /**
     * Update-side counterpart of updateLinkRecordDataForAdd. It takes both the old and the current
     * record so linked-table data can be compared against the previous values, and it has no
     * dataList parameter.
     */
    void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> linkDataList, DesignFormData oldCurData, DesignFormData curData);


    /**
     * 设计表单-校验字段是否唯一
     *
     * @param desformCode : 表单编码
     * @param modelField  : 字段名
     * @param fieldValue  : 字段值
     * @param dataId      : 表单数据id 新增为空
     * @return boolean
     */
    boolean checkUniqueForField(String desformCode, String modelField, String fieldValue, String dataId);

    /**
     * 联动获取数据
     *
     * @param defValLinkageVo
     * @return
     */
    Object queryADefValLinkageData(ADefValLinkageVo defValLinkageVo, DesformExtentdParam extentdParam) throws UnsupportedEncodingException;

    /**
     * 获取指定数据源下拉
     *
     * @param desformCode
     * @param rootFormCode
     * @return
     */
    @Deprecated
    List<DictModel> linkFormGetOptions(String desformCode, String rootFormCode);

    /**
     * 根据联动关联设置下拉数据
     *
     * @param desformCode
     * @param fieldModel
     * @param superQueryString
     * @param sortType
     * @param pageNo
     * @param pageSize
     * @return
     * @throws UnsupportedEncodingException
     */
    List<DictModel> linkDataGetOptions(String desformCode, String fieldModel, String superQueryString, DesformSortType sortType, Integer pageNo, Integer pageSize) throws UnsupportedEncodingException;

    /**
     * Convenience form without paging. It passes null for both pageNo and pageSize, so
     * implementations of the six-argument method must treat a null page number and size as "no
     * paging given" rather than unboxing them.
     */
    default List<DictModel> linkDataGetOptions(String desformCode, String fieldModel, String superQueryString, DesformSortType sortType) throws UnsupportedEncodingException {
        return linkDataGetOptions(desformCode, fieldModel, superQueryString, sortType, null, null);
    }

    /**
     * 根据entity对象查询相应的集合
     *
     * @param query 查询条件
     * @return 相应数据
     */
    List<DesignFormData> list(DesformQuery query);


    /**
     * 更新数据
     *
     * @param desformCode 表单编码
     * @param entity      更新内容
     * @param oldEntity   旧数据
     * @return 成功/失败
     */
    boolean updateWithOldData(String desformCode, DesignFormData entity, DesignFormData oldEntity);

    /**
     * JSONObject overload of updateWithOldData. The form code parameter is named code here, and
     * the new and old records are passed as raw JSON objects instead of DesignFormData.
     */
    boolean updateWithOldData(String code, JSONObject entity, JSONObject oldData);

    /**
     * 根据子表数据查询主表单
     *
     * @param desformCode   子表单编码
     * @param rootDesformCode   主表单编码
     * @param extDataId     子表单数据id
     * @param mainDataIdSet 主表单数据ids
     * @return
     */
    List<JSONObject> getMainData(String desformCode, String rootDesformCode, String extDataId, Set<Object> mainDataIdSet);

    /**
     * 流程中补全自动编号字段
     *
     * @param thisFormInfo
     * @param formData
     */
    void fullAutoNumberFromProcess(DesignForm thisFormInfo, DesignFormData formData);

    /**
     * 表单校验及补全自动编号字段 (导入专用)
     *
     * @param thisFormInfo
     * @param formCode     校验的表
     * @param formData
     */
    void fullSubTableAutoNumberFromImport(DesignForm thisFormInfo, String formCode, Map<String, List<JSONObject>> formData);
}
