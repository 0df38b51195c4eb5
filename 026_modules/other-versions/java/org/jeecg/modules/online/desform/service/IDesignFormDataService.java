/*
 * Declares the operations on DesignFormData records of low-code forms. These cover paging and
 * listing with DesformSuperQuery filters, reading by id, adding, editing and removing one or many
 * records, restoring and clearing removed data, and copying. They also cover export pages,
 * link-field and sub-table handling, field uniqueness checks and option lists for linked data.
 * Most methods take the form as a String id or code. Several come as overloads that differ by a
 * flag, query type or data shape.
 */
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
import org.jeecg.modules.online.desform.constant.DesformSortType;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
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
 * @Description: 低代码-表单数据
 */
public interface IDesignFormDataService {

    /**
     * force is a plain flag passed with the rows. Rows arrive as a Collection of JSONObject, not
     * as DesignFormData.
     */
    boolean saveBatchByImport(DesignForm designForm,Collection<JSONObject> entityList,boolean force);

    Result<IPage<DesignFormData>> pageList(String code, Page<DesignFormData> pageList,DesformSuperQuery superQuery);

    /**
     * Declares UnsupportedEncodingException, which callers must catch or pass on, as the queryPage
     * and queryOperation methods do too.
     */
    Result<List<DesignFormData>> queryList(String id, Page<DesignFormData> pageList, DesformSuperQuery superQuery, String viewIdOrApiUrl) throws UnsupportedEncodingException;

    /**
     * 查询列表数据
     * @param id
     * @param page
     * @param superQueryGroup
     * @param extentdParam
     * @return
     */
    Result<Page<DesignFormData>> queryPage(String id, Page<DesignFormData> page, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extentdParam) throws UnsupportedEncodingException;

    /**
     * Overload of queryPage that takes one DesformSuperQuery and a view or API string instead of a
     * query group and DesformExtentdParam.
     */
    Result<Page<DesignFormData>> queryPage(String id, Page<DesignFormData> page, DesformSuperQuery superQuery, String viewIdOrApiUrl) throws UnsupportedEncodingException;

    Result<?> queryOperation(String formIdOrCode, DesformOperationEnum operation, String authViewOrCode, DesformSuperQueryGroup superQueryGroup,DesformExtentdParam extentdParam) throws UnsupportedEncodingException;


    /**
     * Returns a raw Result. The overload below adds an isReject flag and a Result<?> return.
     */
    Result addOne(DesignFormData designFormData);

    Result<?> addOne(DesignFormData designFormData, boolean isReject);

    Result editOne(DesignFormData designFormData);

    boolean updateById(DesignFormData designFormData);

    boolean updateBatchById(List<DesignFormData> designFormDatas);

    Result deleteOne(DesignFormData designFormData);

    /**
     * Returns nothing, so its effect reaches callers through the passed objects or other side
     * effects.
     */
    void queryLinkFieldData(DesignForm designForm,List<DesignFormData> dataList,boolean queryMainLinkRecord);

    /**
     * Same as the overload above, minus the queryMainLinkRecord flag.
     */
    void queryLinkFieldData(DesignForm designForm,List<DesignFormData> dataList);


    /**
     * Both report lookups declare a bare Exception, so callers must handle any checked exception.
     */
    JSONObject queryJmReportDataById(IdOrCodeParam idOrCode,String designDataId) throws Exception;

    List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String designDataId, String subTable) throws Exception;

    List<DesignFormData> list(String desformCode,DesformSuperQuery superQuery);

    List<DesignFormData> queryByCode(String desformCode);

    List<JSONObject> listFieldById(String designId,String designCode,String authUserId, DesformSuperQuery superQuery);

    /**
     * 分页查询表单数据，支持超级查询
     * @param pageList
     * @param desformCode
     * @param superQuery
     * @return
     */
    Page<DesignFormData> page(Page<DesignFormData> pageList,String desformCode,DesformSuperQuery superQuery);

    /**
     * pageNo and pageSize are primitive ints. Rows come back as String-keyed maps, not as
     * DesignFormData.
     */
    List<Map<String, Object>> getExportDataPage(String desformCode,DesignForm designForm,DesformSuperQuery superQuery, int pageNo, int pageSize, ListViewModel listView);
    /**
     * 根据id查询数据
     *
     * @param id idorcode
     * @param markId
     * @return
     */
    DesignFormData getById(String id,String markId);

    DesignFormData getDataWithDictText(String desformCode,String dataId);

    List<DesignFormData> getByIds(String id,Collection<String> markIds);

    boolean save(String id,DesignFormData one);

    boolean saveBatch(String id,Collection<DesignFormData> list);

    boolean removeById(String id,Serializable dataId);

    boolean removeLogicallyById(String id,Serializable dataId);

    boolean removeBatchLogicallyByIds(String id,List<String> markIds);

    /**
     * shutdownAuth is a boxed Boolean, so null is possible next to true and false. The overload
     * above omits it.
     */
    boolean removeBatchLogicallyByIds(String id,List<String> markIds,Boolean shutdownAuth);

    boolean removeByCode(String desformCode);

    boolean removeBatchByIds(String id,List<String> markIds);

    /**
     * 通过onlineId获取填报数据
     *
     * @param desformId
     * @param onlineId
     * @return
     */
    DesignFormData getByOnlineDataId(String desformId, String onlineId);

    /**
     * fields is varargs, so any number of names, including none, may be passed.
     */
    boolean removeFieldById(String id,String dataId, String ...fields);

    Result<?> batchUpdate(BatchUpdateModel batchUpdateModel);

    boolean restoreData(String id,List<String> ids);

    boolean clearRecycle(String id);

    DesignFormData copyDataById(String id,String dataId);

    /**
     * Takes a list of ids and returns a list of Strings, unlike copyDataById, which returns one
     * DesignFormData.
     */
    List<String> copyDataBatch(String idOrApiUrl,List<String> ids);

    /**
     * 获取子表数据
     * @param id 主表数据(在子表中就是关联记录字段的值)
     * @param key 主表数据(在子表中就是关联记录字段)
     * @param inheritMainData 子表查询可以继承主表数据的部分字段
     * @return
     */
    List<DesignFormData> querySubTableData(String id, String key,String ext,DesformSuperQuery inheritMainData);

    /**
     * 查询表单字段关联数据选项
     * @param formIdOrCode id 或 code
     * @param fieldName 字段名
     * @return
     */
    List<DictModel> queryLinkDataOptions(String formIdOrCode, String fieldName);

    void handlerSubTableDataByBatchInsert(DesignFormData mainData);

    /**
     * Both link-field handlers take the widget types to consider and return FunExpression lists.
     */
    List<FunExpression> handlerLinkFieldValue(DesignFormData designFormData, List<WidgetTypes> types);

    List<FunExpression> handlerLinkFieldValueNoChange(DesignFormData designFormData,List<WidgetTypes> types);

    void updateLinkRecordDataForAdd(String id,List<JSONObject> currentList, List<JSONObject> handlerList);

    void updateLinkRecordDataForUpdate(String id, List<JSONObject> linkRecordDataList, DesignFormData formData, DesignFormData oldFormData);

    boolean checkUniqueForField(String desformCodeOrId,String fieldKey,String value, String entityId);

    /**
     * Returns a plain Object, so callers must cast the result. It declares
     * UnsupportedEncodingException.
     */
    Object queryADefValLinkageData(ADefValLinkageVo linkageVo,DesformExtentdParam extentdParam) throws UnsupportedEncodingException;

    List<DictModel> linkFormGetOptions(String ids,String likeKeyword);

    /**
     * beLinkRecordSort is the DesformSortType enum, while likeKeyword and beLinkRecord are
     * Strings. It declares UnsupportedEncodingException.
     */
    List<DictModel> linkDataGetOptions(String ids,String likeKeyword,String beLinkRecord,DesformSortType beLinkRecordSort) throws UnsupportedEncodingException;

    /**
     * Overload of list that takes one DesformQuery instead of a form code and DesformSuperQuery.
     */
    List<DesignFormData> list(DesformQuery query);

    /**
     * Both overloads take the new and the old record, once as DesignFormData and once as
     * JSONObject.
     */
    boolean updateWithOldData(String id,DesignFormData one,DesignFormData old);

    boolean updateWithOldData(String id,JSONObject oneJson,JSONObject oldJson);

    /**
     * keys is a Set<Object>, so members of any type can be passed. Results come back as
     * JSONObject.
     */
    List<JSONObject> getMainData(String viewId,String markId,String group,Set<Object> keys);
}
