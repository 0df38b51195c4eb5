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
import org.jeecg.modules.online.desform.constant.LinkDataQueryMode;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;

/**
 * @Description: 自定义表单数据
 */
public interface IDesignFormDataService {
    /**
     * Saves imported rows for the given form, each row passed as a JSONObject. anlyWithDictText is
     * passed through as it stands.
     */
    boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> jsonDataColl, boolean anlyWithDictText);

    /**
     * Page query by form code with optional super-query conditions, returned wrapped in a Result.
     */
    Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery);

    /**
     * 分页查询数据，此方法会对数据进行加工处理，如翻译、表达式处理、子表处理
     *
     * @param desformCode The desform code.
     * @param page        The page.
     * @return Page<DesignFormData>
     */
    Result<Page<DesignFormData>> queryPage(String desformCode,
                                           Page<DesignFormData> page,
                                           DesformSuperQuery superQuery,
                                           String needTotalList)
            throws UnsupportedEncodingException;

    /**
     * 查询数据- 若直接对接online单表.则返回多数据
     *
     * @param desformCode     表单
     * @param page            分页
     * @param superQueryGroup superQueryGroup
     * @param extPara         扩展参数
     * @return data
     */
    Result<Page<DesignFormData>> queryPage(String desformCode,
                                           Page<DesignFormData> page,
                                           DesformSuperQueryGroup superQueryGroup,
                                           DesformExtentdParam extPara)
            throws UnsupportedEncodingException;

    /**
     * 数据接口操作
     *
     * @param desformCode     表单
     * @param operation       操作行为
     * @param dataId          数据id
     * @param superQueryGroup 参数
     * @param extPara         扩展参数
     * @return data
     */
    Result<?> queryOperation(String desformCode,
                             DesformOperationEnum operation,
                             String dataId,
                             DesformSuperQueryGroup superQueryGroup,
                             DesformExtentdParam extPara)
            throws UnsupportedEncodingException;

    /**
     * 添加一条数据
     *
     * @param data 表单数据
     * @return 添加方法执行结果
     */
    Result addOne(DesignFormData data);

    /**
     * 添加一条数据
     *
     * @param data           表单数据
     * @param considerMaxPKs 是否考虑最大主键的情况
     * @return 添加方法执行结果
     */
    Result<?> addOne(DesignFormData data, boolean considerMaxPKs);

    /**
     * 编辑一条数据
     *
     * @param data 表单数据
     * @return 编辑方法执行结果
     */
    Result editOne(DesignFormData data);

    /**
     * 编辑数据
     *
     * @param data 表单数据
     * @return 编辑方法执行结果
     */
    boolean updateById(DesignFormData data);

    /**
     * 批量编辑数据
     *
     * @param dataList 表单数据集合
     * @return 编辑结果
     */
    boolean updateBatchById(List<DesignFormData> dataList);


    /**
     * 删除一条数据--真删除
     *
     * @param data 表单数据
     * @return 删除方法执行结果
     */
    Result deleteOne(DesignFormData data);

    /**
     * 翻译单条数据
     *
     * @param designForm 表单配置
     * @param data       数据
     * @return
     */
    JSONObject translateOneData(DesignForm designForm, DesignFormData data);

    /**
     * 对查询的数据进行翻译
     *
     * @param designForm     表单配置
     * @param dataList       数据集合
     * @param onlyTransField 值翻译的字段
     * @return ret
     */
    JSONObject translateListData(DesignForm designForm, List<DesignFormData> dataList, Set<String> onlyTransField);

    /**
     * 对查询的数据列表 进行翻译
     *
     * @param designForm 表单配置
     * @param dataList   数据集合
     * @return ret
     */
    JSONObject translateListData(DesignForm designForm, List<DesignFormData> dataList);

    /**
     * 获取 关联记录的字段值-
     *
     * @param designForm 表单配置
     * @param dataList   数据集合
     * @param deep       是否深入
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> dataList, boolean deep);

    /**
     * 获取 关联记录的字段值
     *
     * @param designForm 表单配置
     * @param dataList   数据集合
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> dataList);

    /**
     * 为低码开发-获取一个表单
     *
     * @param idOrCode ID or Code param
     * @return data
     */
    JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String allFields) throws Exception;

    /**
     * 为低码开发-获取一个表单多个子表数据
     *
     * @param idOrCode ID or Code param
     * @param chdCodes the children table codes
     * @return data
     */
    List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String chdCodes, String allFields) throws Exception;

    /**
     * 翻译
     *
     * @param transList
     * @return
     */
    Map<String, List<DictModel>> translateColumns(List<TranslateItem> transList);


    /********************功能性接口********************/


    /**
     * 列表数据查询<br>
     *
     * @param desformCode The desform code.
     * @return List
     */
    List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery);

    /**
     * 没有分页的列表查询<br>
     *
     * @param desformCode The desform code.
     * @return List<DesignFormData>
     */
    List<DesignFormData> queryByCode(String desformCode);


    /**
     * list中获取指定字段数据
     *
     * @param desformCode
     * @param field
     * @return
     */
    List<JSONObject> listFieldById(String desformCode, String userId, String field, DesformSuperQuery superQuery);

    /**
     * 获取分页
     *
     * @param desformCode The desform code.
     * @param superQuery  The super query.
     * @return Page<DesignFormData>
     */
    Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery);


    /**
     * 根据id查询数据
     *
     * @param desformCode The desform code.
     * @param dataId      The id.
     * @return DesignFormData
     */
    DesignFormData getById(String desformCode, String dataId);

    /**
     * 根据id查询数据，并且包装字典
     *
     * @param desformCode The desform code.
     * @param dataId      The id.
     * @return DesignFormData
     */
    DesignFormData getDataWithDictText(String desformCode, String dataId);


    /**
     * 根据id查询数据
     *
     * @param desformCode The desform code.
     * @param dataIds     id集合
     * @return DesignFormData
     */
    List<DesignFormData> getByIds(String desformCode, Collection<String> dataIds);

    /**
     * 单表数据保存
     *
     * @param designFormData
     * @param desformCode
     * @return
     */
    boolean save(String desformCode, DesignFormData designFormData);

    /**
     * 批量保存数据
     *
     * @param desformCode The desform code.
     * @param list        数据集合
     * @return boolean  ---是否插入成功
     */
    boolean saveBatch(String desformCode, Collection<DesignFormData> list);

    /**
     * 根据id删除数据（物理删除）
     *
     * @param desformCode The desform code.
     * @param id          The id
     * @return boolean
     */
    boolean removeById(String desformCode, Serializable id);

    /**
     * 根据id逻辑删除数据
     *
     * @param desformCode The desform code.
     * @param dataId      The id.
     * @return boolean
     */
    boolean removeLogicallyById(String desformCode, Serializable dataId);

    /**
     * 根据id逻辑删除多条数据
     *
     * @param desformCode The desform code.
     * @param dataIds     主键id集合
     * @return boolean
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> dataIds);

    /**
     * 根据id集合逻辑删除多条数据
     *
     * @param dataIds    主键id集合
     * @param desformCode 表单code
     * @param batchCheck  是否判断子表关联数据
     * @return boolean  --是否删除成功
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> dataIds, Boolean batchCheck);


    /**
     * 删除表
     *
     * @param desformCode 表单code
     * @return 删除结果
     */
    boolean removeByCode(String desformCode);

    /**
     * 根据id集合删除多条数据
     *
     * @param desformCode The desform code.
     * @param ids         The ids.
     * @return boolean
     */
    boolean removeBatchByIds(String desformCode, List<String> ids);

    /**
     * 根据数据id查询数据
     *
     * @param desformCode  The desform code.
     * @param onlineDataId The online dataId.
     * @return DesignFormData
     */
    DesignFormData getByOnlineDataId(String desformCode, String onlineDataId);

    /**
     * 根据数据id删除某个字段值
     *
     * @param desformCode 表单编码
     * @param fields      要操作的字段
     * @return boolean  --是否移除成功
     */
    boolean removeFieldById(String desformCode, String dataId, String... fields);


    /**
     * 批量修改列数据
     *
     * @param model
     * @return
     */
    Result<?> batchUpdate(BatchUpdateModel model);


    /**
     * * 恢复数据
     *
     * @param desformCode 表单code
     * @param ids         主键id集合
     * @return boolean  --是否恢复成功
     */
    boolean restoreData(String desformCode, List<String> ids);

    /**
     * 清空回收站
     *
     * @param desformCode 表单编码
     * @return true-成功 false-失败
     */
    boolean clearRecycle(String desformCode);


    /**
     * 复制数据
     *
     * @param desformCode
     * @param dataId
     */
    DesignFormData copyDataById(String desformCode, String dataId);

    /**
     * 批量复制
     *
     * @param desformCode
     * @param dataIds
     * @return
     */
    List<String> copyDataBatch(String desformCode, List<String> dataIds);


    /**
     * 根据表单code及主表id查询子表数据
     *
     * @param desformCode    主表code
     * @param dataId         主表数据id
     * @param desformSubCode 子表code
     * @param superQuery     查询条件
     * @return the data list
     */
    List<DesignFormData> querySubTableData(String desformCode, String dataId, String desformSubCode, DesformSuperQuery superQuery);

    /**
     * 获取延迟加载的数据选项
     *
     * @param desformCode 表单编码
     * @param fieldName   字段名称
     * @return data
     */
    List<DictModel> queryLinkDataOptions(String desformCode, String fieldName);

    /**
     * 子表批量插入
     *
     * @param data 子表数据
     */
    void handlerSubTableDataByBatchInsert(DesignFormData data);

    /**
     * 保存数据前处理表达式
     *
     * @param data 数据
     * @param list 原始方法回参
     */
    List<FunExpression> handlerLinkFieldValue(DesignFormData data, List<WidgetTypes> list);

    /**
     * 更新联动记录--新增
     *
     * @param desformCode         当前主表表单编码
     * @param linkDataUpdateList  需要修改的关联数据
     * @param linkDataOldValueSet linkDataUpdateList oldData concat的结果集
     */
    void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> linkDataUpdateList, List<JSONObject> linkDataOldValueSet);

    /**
     * 执行编辑联动表单数据操作
     *
     * @param desformCode        当前主表表单编码
     * @param linkDataUpdateList 需要修改的关联数据
     * @param record             当前数据
     * @param oldRecord          修改前的数据
     */
    void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> linkDataUpdateList, DesignFormData record, DesignFormData oldRecord);

    /**
     * 校验字段值是否唯一
     *
     * @param desformCode 表单code
     * @param field       字段code
     * @param value       字段值
     * @param dataId      数据id
     */
    boolean checkUniqueForField(String desformCode, String field, String value, String dataId);


    /**
     * 获取表单联动相关数据的接口
     *
     * @param linkageVo    联动参数
     * @param extentdParam 扩展参数
     * @return data
     */
    Object queryADefValLinkageData(ADefValLinkageVo linkageVo, DesformExtentdParam extentdParam) throws UnsupportedEncodingException;

    /**
     * 链接表单下拉
     *
     * @param desformCode 表单编码
     * @param fieldName   字段名称
     * @return 数据
     */
    List<DictModel> linkFormGetOptions(String desformCode, String fieldName);


    /**
     * 高级查询连接表单请求数据
     *
     * @param desformCode 表单编码
     * @param fieldName   字段名称
     * @param content     查询内容
     * @param linkDataQueryMode     查询模式
     * @return 数据
     */
    List<DictModel> linkDataGetOptions(String desformCode, String fieldName, String content, LinkDataQueryMode linkDataQueryMode) throws UnsupportedEncodingException;

}
