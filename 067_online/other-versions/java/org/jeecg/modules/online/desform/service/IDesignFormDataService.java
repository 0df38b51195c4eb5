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
import org.jeecg.modules.online.desform.constant.LinkGetOptSortType;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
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
 * @Description: 表单数据
 */
public interface IDesignFormDataService {

    /**
     * 导入批量数据
     *
     * @param designForm
     * @param dataList
     * @param ignoreError
     * @return
     */
    boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> dataList, boolean ignoreError);

    /**
     * 表单数据分页带超级查询
     *
     * @param desformCode
     * @param page
     * @param superQuery
     * @return
     */
    Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery);

    /**
     * 表单数据分页查询
     *
     * @param desformCode 表单code
     * @param page        分页参数
     * @param superQuery  超级查询参数
     * @param menuPid     菜单参数
     * @return
     * @throws UnsupportedEncodingException
     */
    Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String menuPid) throws UnsupportedEncodingException;

    /**
     * 表单数据分页查询（查询组条件）
     *
     * @param desformCode 表单code
     * @param page        分页参数
     * @param superQuery  超级查询参数
     * @return
     * @throws UnsupportedEncodingException
     */
    Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup superQuery, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException;

    /**
     * 查询operation
     *
     * @param desformCode     表单code
     * @param operationEnum   查询操作类型 ，枚举：DesformOperationEnum
     * @param id              数据id
     * @param superQuery      超级查询参数
     * @param desformExtentdParam 扩展参数
     * @return
     */
    Result<?> queryOperation(String desformCode, DesformOperationEnum operationEnum, String id, DesformSuperQueryGroup superQuery, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException;

    /**
     * 新增数据
     *
     * @param data
     * @return
     */
    Result addOne(DesignFormData data);

    /**
     * 新增数据
     *
     * @param data
     * @param generateNewIdOnFail
     * @return
     */
    Result<?> addOne(DesignFormData data, boolean generateNewIdOnFail);

    /**
     * 修改数据
     *
     * @param data
     * @return
     */
    Result editOne(DesignFormData data);

    /**
     * 修改数据
     *
     * @param data
     * @return
     */
    boolean updateById(DesignFormData data);

    /**
     * 批量修改
     *
     * @param updateList
     * @return
     */
    boolean updateBatchById(List<DesignFormData> updateList);

    /**
     * 根据JSONData删除数据
     *
     * @param data
     * @return
     */
    Result deleteOne(DesignFormData data);

    /**
     * translate单个data数据
     *
     * @param designForm
     * @param data       data要求有jsonData具体数据
     * @return
     */
    JSONObject translateOneData(DesignForm designForm, DesignFormData data);

    /**
     * 翻译字典
     *
     * @param designForm
     * @param dataList
     * @param fieldNameSet
     */
    JSONObject translateListData(DesignForm designForm, List<DesignFormData> dataList, Set<String> fieldNameSet);

    /**
     * translate
     *
     * @param designForm
     * @param dataList   data要求有jsonData具体数据
     * @return
     */
    JSONObject translateListData(DesignForm designForm, List<DesignFormData> dataList);

    /**
     * 查询关联字段数据
     *
     * @param designForm
     * @param dataList
     * @param ignoreMissingLinkField 忽略缺失的值
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> dataList, boolean ignoreMissingLinkField);

    /**
     * 增强关联查询
     *
     * @param designForm
     * @param dataList
     */
    void queryLinkFieldData(DesignForm designForm, List<DesignFormData> dataList);

    /**
     * 查询主表一条数据并关联翻译
     *
     * @param idOrCodeParam
     * @param id
     * @return
     * @throws Exception
     */
    JSONObject jmReportQueryDataById(IdOrCodeParam idOrCodeParam, String id) throws Exception;

    /**
     * 查询子表list数据并关联翻译
     *
     * @param idOrCodeParam
     * @param id
     * @param subTableName  子表code
     * @return
     */
    List<JSONObject> jmReportQuerySubDataById(IdOrCodeParam idOrCodeParam, String id, String subTableName) throws Exception;

    /**
     * 根据配置的翻译规则，将字典code翻译为对应的文本
     *
     * @param transList
     * @return
     */
    Map<String, List<DictModel>> translateColumns(List<TranslateItem> transList);

    /**
     * 根据表单查询表单数据
     *
     * @param desformCode
     * @param superQuery
     * @return
     */
    List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery);

    /**
     * 根据表单code查询表单数据
     */
    List<DesignFormData> queryByCode(String desformCode);

    /**
     * 根据code和id查询子表数据，并将子表数据按照JSONObject格式返回
     *
     * @param desformCode
     * @param id
     * @param subTableName
     * @param superQuery
     * @return
     */
    List<JSONObject> listFieldById(String desformCode, String id, String subTableName, DesformSuperQuery superQuery);


    /**
     * @param page        分页
     * @param desformCode 表单code
     * @param superQuery  超级查询
     * @return
     */
    Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery);

    /**
     * 根据code和id查询主表数据
     *
     * @param desformCode
     * @param id
     * @return
     */
    DesignFormData getById(String desformCode, String id);

    /**
     * 根据表单Code和id获取dictText数据
     *
     * @param desformCode
     * @param id
     * @return
     */
    DesignFormData getDataWithDictText(String desformCode, String id);

    /**
     * 根据表单Code和ids获取data数据
     *
     * @param desformCode
     * @param ids
     * @return
     */
    List<DesignFormData> getByIds(String desformCode, Collection<String> ids);

    /**
     * 保存
     *
     * @param entity
     * @return
     */
    boolean save(String desformCode, DesignFormData entity);

    /**
     * 批量保存
     *
     * @param entityList
     * @return
     */
    boolean saveBatch(String desformCode, Collection<DesignFormData> entityList);

    /**
     * 根据ID 删除
     *
     * @param desformCode
     * @param id
     * @return
     */
    boolean removeById(String desformCode, Serializable id);

    /**
     * 逻辑删除
     *
     * @param desformCode
     * @param id
     * @return
     */
    boolean removeLogicallyById(String desformCode, Serializable id);


    /**
     * 批量逻辑删除
     *
     * @param desformCode
     * @param idList
     * @return
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> idList);

    /**
     * 批量逻辑删除
     *
     * @param desformCode
     * @param idList
     * @return
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> idList, Boolean dataLinkVirtualDelete);

    /**
     * 根据code删除
     *
     * @param desformCode 表单编码
     * @return
     */
    boolean removeByCode(String desformCode);

    /**
     * 删除（根据ID 批量删除）
     *
     * @param desformCode
     * @param idList
     * @return
     */
    boolean removeBatchByIds(String desformCode, List<String> idList);

    /**
     * 根据OnlineDataId查询
     *
     * @param desformCode  旧online表code编码
     * @param onlineDataId 旧online表数据Id
     * @return
     */
    DesignFormData getByOnlineDataId(String desformCode, String onlineDataId);

    /**
     * 删除主表字段
     *
     * @param desformCode 表单编码
     * @param id          数据id
     * @param fields      字段数组
     * @return
     */
    boolean removeFieldById(String desformCode, String id, String... fields);

    /**
     * 批量修改
     *
     * @param batchUpdateModel
     * @return
     */
    Result<?> batchUpdate(BatchUpdateModel batchUpdateModel);

    /**
     * 批量还原
     *
     * @param desformCode
     * @param ids
     * @return
     */
    boolean restoreData(String desformCode, List<String> ids);

    /**
     * 清空回收站
     *
     * @return
     */
    boolean clearRecycle(String desformCode);

    /**
     * 复制数据
     *
     * @param desformCode
     * @param dataId
     * @return
     */
    DesignFormData copyDataById(String desformCode, String dataId);

    /**
     * 批量复制
     *
     * @param desformCode
     * @param ids
     * @return
     */
    List<String> copyDataBatch(String desformCode, List<String> ids);

    /**
     * 查询子表数据
     *
     * @param desformCode
     * @param id
     * @param subTableCode
     * @param superQuery
     * @return
     */
    List<DesignFormData> querySubTableData(String desformCode, String id, String subTableCode, DesformSuperQuery superQuery);

    /**
     * 子表数据保存
     *
     * @param data
     */
    void handlerSubTableDataByBatchInsert(DesignFormData data);

    /**
     * 处理关联字段的值
     *
     * @param data
     * @param fieldNameList
     * @return
     */
    List<FunExpression> handlerLinkFieldValue(DesignFormData data, List<WidgetTypes> fieldNameList);

    /**
     * 新增有关联记录值的表单
     *
     * @param desformCode 表单编码
     * @param oldValueJsonObjectList 原有数据
     * @param newValueJsonObjectList 最新提交数据
     */
    void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> oldValueJsonObjectList, List<JSONObject> newValueJsonObjectList);

    /**
     * 编辑有关联记录值的表单
     *
     * @param desformCode 表单编码
     * @param editFieldNameSet 变更的字段
     * @param oldData 未被修改之前
     * @param newData 修改后的值
     */
    void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> editFieldNameSet, DesignFormData oldData, DesignFormData newData);

    /**
     * 验证字段值不能重复
     *
     * @param desformCode
     * @param fieldName
     * @param fieldValue
     * @param dataId      当前数据id 排除自身
     * @return
     */
    boolean checkUniqueForField(String desformCode, String fieldName, String fieldValue, String dataId);

    /**
     * 默认值联动
     *
     * @param desForDefValDto
     * @param desformExtentdParam
     * @return Object
     */
    Object queryADefValLinkageData(ADefValLinkageVo desForDefValDto, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException;

    /**
     * 联动表单获取选项
     *
     * @param desformCode
     * @param fieldCode
     * @return
     */
    List<DictModel> linkFormGetOptions(String desformCode, String fieldCode);

    /**
     * 查询有关联记录的数据
     *
     * @param desformCode
     * @param fieldCode
     * @param content
     * @param linkGetOptSortType
     * @return
     */
    List<DictModel> linkDataGetOptions(String desformCode, String fieldCode, String content, LinkGetOptSortType linkGetOptSortType) throws UnsupportedEncodingException;
}
