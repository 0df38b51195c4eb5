package org.jeecg.modules.online.desform.datafactory.inter.dao;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 *  视图
 */
public interface IDesformViewDao extends IDesformBaseDao<JSONObject> {


    /**
     * 如果ID不存在，生成一个默认ID并写入_id
     *
     * @param view
     * @return
     */
    default String idFormater(JSONObject view) {
        // A null view has no id to read or write, so the result is null.
        if (view == null) {
            return null;
        }
        String oldId = view.getString("_id");
        // Only an empty _id is replaced. The generated id is written back into the passed view, so
        // callers see it there as well as in the return value.
        if (oConvertUtils.isEmpty(oldId)) {
            String standardID = IdWorker.getIdStr();
            //默认ID
            view.put("_id", standardID);
            return standardID;
        }

        return oldId;

    }

    /**
     * 统计视图数量
     *
     * @param code
     * @return
     */
    long countView(String code);

    /**
     * 获取下一个顺序
     *
     * @param code
     * @return
     */
    Integer getNextSeq(String code);

    /**
     * 重置顺序
     *
     * @param view
     */
    void resetOrder(JSONObject view);

    /**
     * 排序
     *
     * @param id1
     * @param id2
     */
    void sortView(String id1, String id2);

    /**
     * list查询
     *
     * @param codes
     * @return
     */
    List<JSONObject> getAllViewByCodeList(List<String> codes);

    /**
     * 获取视图分组字段数据
     * @param designForm 表单
     * @param model   分组字段
     * @param username 用户名
     * @param listViewModel 视图查询条件
     * @return 分组字段列表数据
     */
    List<DictCount> getGroupData(DesignForm designForm, String model, String username, ListViewModel listViewModel, DesformSuperQuery superQuery,  List<String> dataIds);

    /**
     * The total is the sum of the counts already in groupDataList; no new query is run. For counts
     * 3, 0 and 5 it returns 8.
     */
    default long getGroupDataTotal(DesignForm designForm, String username, ListViewModel listViewModel, DesformSuperQuery superQuery,List<DictCount> groupDataList){
        return groupDataList.stream().mapToLong(DictCount::getCount).sum();
    }

    /**
     * 查询表数据
     *
     * @param fieldOption 字段配置信息
     * @return
     */
    List<DictModel> queryTableAsDict(FieldOption fieldOption, String searchText, List<String> selectedKeys);

    /**
     * 合计值，单例
     *
     * @param form
     * @param field
     * @param superQueryGroup
     * @param listViewModel
     * @return
     */
    String getFieldSummaryVal(DesignForm form, String field, String top_id, DesformSuperQueryGroup superQueryGroup, ListViewModel listViewModel, DesformExtentdParam params);


    /**
     * 获取视图的合计信息
     *
     * @param designForm
     * @param sumFieldList
     * @param subViewFilter 自定查询条件
     * @param listViewModel
     */
    void fillSummaryValBatch(DesignForm designForm, List<SummaryModel> sumFieldList, SuperQuerySqlConditions subViewFilter, DesformSuperQueryGroup superQueryGroup, ListViewModel listViewModel, DesformExtentdParam params);

    /**
     * 根据criteria查询统计数字
     * @param mongdbCode
     * @param type 统计类型
     * @param field
     * @param criteria
     * @return
     */
    String statisticalValueByCriteria(String mongdbCode, String type, String field, List<Criteria> criteria);

    /**
     * Single-Criteria form of the list overload above.
     */
    String statisticalValueByCriteria(String mongdbCode, String type, String field, Criteria criteria);

    /**
     * 删除表单视图配置，包含mongodb视图配置，视图视这一张表单的某一个视图
     *
     * @param code
     */
    void deleteViewConfigByCode(String code);

}
