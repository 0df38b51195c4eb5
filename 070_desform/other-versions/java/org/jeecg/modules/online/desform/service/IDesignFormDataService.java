/*
 * Declares the operations on data records (DesignFormData) that belong to a designer form, keyed
 * by the form's code string. It does not extend IService, so each CRUD method in the designer
 * section, from getById to removeBatchByIds, takes the desformCode explicitly along with ids. One
 * group returns Result wrappers for callers: add, edit, delete and paged queries filtered by a
 * DesformSuperQuery. The designer section returns plain lists, pages and booleans. translateData
 * and translateColumns turn stored values into display values, with translateColumns grouping
 * dictionary entries by column.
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

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.TranslateData;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;

/**
 * 表单数据表
 */
public interface IDesignFormDataService{

    boolean saveBatchByImport(DesignForm table, Collection<JSONObject> dataList);

    Result<IPage<DesignFormData>> pageList(String code, Page<DesignFormData> page, DesformSuperQuery superQuery);

    /**
     * Unlike pageList it also takes a userName and declares UnsupportedEncodingException, which
     * callers must catch or rethrow.
     */
    Result<Page<DesignFormData>> queryPage(String code, Page<DesignFormData> page, DesformSuperQuery superQuery, String userName) throws UnsupportedEncodingException;

    Result addOne(DesignFormData dbForm);

    /**
     * Overload of addOne with a bySuper flag; the single-argument form above takes no such flag.
     */
    Result<?> addOne(DesignFormData model, boolean bySuper);

    Result editOne(DesignFormData dbForm);

    /**
     * 根据id修改表单数据
     * @param dbForm
     * @return
     */
    boolean updateById(DesignFormData dbForm);

    /**
     * 根据id批量修改表单数据
     * @param dataList
     * @return
     */
    boolean updateBatchById(List<DesignFormData> dataList);

    Result deleteOne(DesignFormData table);

    /**
     * One record in, one JSONObject out; the overload below takes a list yet also returns a single
     * JSONObject.
     */
    JSONObject translateData(DesignForm table, DesignFormData data);

    JSONObject translateData(DesignForm table, List<DesignFormData> dbDataList);

    /**
     * Declares plain Exception, so every caller has to handle a checked exception.
     */
    JSONObject jmReportQueryDataById(String id, String formCode) throws Exception;

    Map<String, List<DictModel>> translateColumns(List<TranslateData> translateDataList);

    // -----------------------------------------------------------------------------------------------------------------
    //  设计器表单数据操作方法
    // -----------------------------------------------------------------------------------------------------------------

    List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery);
    /**
     * Lists by form code alone, with no DesformSuperQuery filter, unlike list above.
     */
    List<DesignFormData> queryByCode(String desformCode);

    Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery);

    DesignFormData getById(String desformCode, String id);

    List<DesignFormData> getByIds(String desformCode, Collection<String> ids);

    boolean save(String desformCode, DesignFormData dbForm);

    boolean saveBatch(String desformCode, Collection<DesignFormData> dbFormList);

    /**
     * Takes a Serializable id, while the logical-delete variants below leave removal by that name
     * to a separate method.
     */
    boolean removeById(String desformCode, Serializable id);

    /**
     * 逻辑删除
     * @param desformCode
     * @param id
     * @return
     */
    boolean removeLogicallyById(String desformCode, Serializable id);
    /**
     * 批量逻辑删除
     * @param desformCode
     * @param id
     * @return
     */
    boolean removeBatchLogicallyByIds(String desformCode, List<String> id);


    /**
     * Removes by form code alone, with no id, so it targets the records stored under that code
     * rather than one row.
     */
    boolean removeByCode(String desformCode);

    boolean removeBatchByIds(String desformCode, List<String> ids);

    /**
     * Looks a record up by a different code plus a data id, not by desformCode.
     */
    DesignFormData getByOnlineDataId(String otherCode, String dataId);

    /**
     * prop is varargs, so callers may name zero or more fields; with none, prop is an empty array,
     * not null.
     */
    boolean removeFieldById(String code, String id,String...prop);

    /**
     * 批量修改表单数据
     * @param model
     * @return
     */
    Result<?> batchUpdate(BatchUpdateModel model);
}
