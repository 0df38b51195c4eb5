package org.jeecg.modules.online.desform.datafactory.inter.dao;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * DAO for list views held as JSONObject, with "_id" as the id key.
 */
public interface IDesformViewDao extends IDesformBaseDao<JSONObject> {
	
	/**
	 * 设置id
	 * @param entity
	 */
	public default String idFormater(JSONObject entity) {
		// Returns null for a null entity. Otherwise returns the "_id" value, generating and
		// storing one when it is missing or empty.
		if(entity == null) {
			return null;
		}
		// Only "_id" is checked. An entity carrying just "id" gets a new "_id", and the table
		// mapping prefers "_id" over "id".
		String oldId = entity.getString("_id");
		if(oConvertUtils.isEmpty(oldId)) {
			String standardID = IdWorker.getIdStr();
			// The generated id is written into the passed object, so the caller sees it.
			entity.put("_id", standardID);
			return standardID;
		}
		return oldId;
	}
	
	/**
	 * 查询统计数量
	 * @param formCode
	 * @return
	 */
	public long countView(String formCode);
	
	/**
	 * 获取最大num值
	 * @param formCode
	 * @return
	 */
	public Integer getNextSeq(String formCode);
	/**
	 * 重置排序
	 * @param view
	 */
	public void resetOrder(JSONObject view);
	/**
	 * 排序销毁
	 * @param formCode
	 * @param seq
	 */
	public void sortView(String formCode, String seq);
	
	/**
	 * 根据编码查找视图
	 * @param codes
	 * @return
	 */
	public List<JSONObject> getAllViewByCodeList(List<String> codes);
	
	/**
	 * 统计视图的数量配置
	 * @param form
	 * @param condType
	 * @param fieldName
	 * @param view
	 * @param superQuery
	 * @param userTokenMap
	 * @return
	 */
	public List<DictCount> getGroupData(DesignForm form, String condType, String fieldName, ListViewModel view, DesformSuperQuery superQuery, List<String> userTokenMap);
	
	/**
	 * 一对多显示
	 * @param oneToManyField
	 * @param srcDesformCode
	 * @param srcLinkIdList
	 * @return
	 */
	List<DictModel> queryTableAsDict(FieldOption oneToManyField, String srcDesformCode,
			List<String> srcLinkIdList);
	
	/**
	 * 查询统计总和
	 * @param form
	 * @param fieldName
	 * @param type
	 * @param queryGroup
	 * @param view
	 * @param param
	 * @return
	 */
	public String getFieldSummaryVal(DesignForm form, String fieldName, String type, DesformSuperQueryGroup queryGroup, ListViewModel view, DesformExtentdParam param);
	
	/**
	 * 统计
	 * @param desformCode
	 * @param fieldName
	 * @param type
	 * @param criteriaList
	 * @return
	 */
	public String statisticalValueByCriteria(String desformCode, String fieldName, String type, List<Criteria> criteriaList);
	
	/**
	 * 统计
	 * @param desformCode
	 * @param fieldName
	 * @param type
	 * @param criteria
	 * @return
	 */
	public String statisticalValueByCriteria(String desformCode, String fieldName, String type, Criteria criteria);

	/**
	 * 清除视图配置
	 * @param code
	 */
	public void deleteViewConfigByCode(String code);
	
}
