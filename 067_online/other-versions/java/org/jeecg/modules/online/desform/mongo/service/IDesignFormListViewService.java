package org.jeecg.modules.online.desform.mongo.service;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformCaleExtendParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * @Description: Mongo数据视图配置信息service接口
 */
public interface IDesignFormListViewService {

	/**
	 * 创建视图基础配置信息
	 * @param desformCode
	 */
	public void createBaseView(String desformCode);

	/**
	 * 新增视图,返回视图id
	 * @param viewBasicModel
	 * @return String
	 */
	public String addView(ViewBasicModel viewBasicModel);

	/**
	 * 复制视图,返回视图id
	 * @param id
	 * @return String
	 */
	public String copyView(String id);

	/**
	 * 删除视图
	 * @param id
	 */
	public void removeView(String id);
	
	/**
	 * 查询所有视图信息
	 * @param desformCode
	 * @return
	 */
	public List<JSONObject> getAllView(String desformCode);

	/**
	 * 根据属性名更新视图对象属性值
	 */
	public void updateOneProp(JSONObject jsonObject);

	/**
	 * 根据某条件查询视图列表一条数据
	 * @param designForm
	 * @param viewId 视图id
	 * @param superQuery 高级查询条件
	 * @param userName
	 * @return
	 */
	public ListViewModel queryListViewInfo(DesignForm designForm, String viewId, DesformSuperQuery superQuery, String userName);
	
	/**
	 * 查询查询视图信息,根据id
	 * @param designForm
	 * @param viewId
	 * @param userName
	 * @return
	 */
	public ListViewModel queryListViewInfo(DesignForm designForm, String viewId, String userName);
    
	/**
	 * 加载查询视图列表
	 * @param desformCode
	 * @return
	 */
	public List<Map<String, Object>> loadQueryList(String desformCode);
	
	/**
	 * 生成list视图查询条件
	 * @param desformCode
	 * @param designForm
	 * @param superQuery
	 * @param listViewModel
	 * @return
	 */
	public Query getQuery(String desformCode, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel);
	
	/**
	 * 生成list视图查询条件
	 * @param desformCode
	 * @param designForm
	 * @param superQuery
	 * @param listViewModel
	 * @return
	 */
	public List<Criteria> getQueryCriterias(String desformCode, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel);

	/**
	 * 生成list视图系统注入查询条件
	 * @param desformCode
	 * @param designForm
	 * @param params
	 * @param listViewModel
	 * @return
	 */
	List<Criteria> geSystemtInjectionQueryCriterias(String desformCode, DesignForm designForm, Map<String, String[]> params, ListViewModel listViewModel);

	/**
	 * 追加扩展参数查询条件
	 * @return
	 */
	List<Criteria> addExpandParametersQueryCriterias(List<Criteria> criteriaList,DesformExtentdParam extendParam);

	/**
	 * 生成分组查询条件
	 * @param desformCode
	 * @param designForm
	 * @param superQuery
	 * @param listViewModel
	 * @param extendParam
	 * @return
	 */
	public Criteria getQueryCriteriasGroup(String desformCode, DesignForm designForm, DesformSuperQueryGroup superQuery, ListViewModel listViewModel,DesformExtentdParam extendParam);

	/**
	 * 求和、平均值、最大值、最小值 统计
	 * @param desformCode
	 * @param field
	 * @param statisticType
	 * @param criteria
	 * @return
	 */
	public String statisticalValue(String desformCode, String field, String statisticType, Criteria criteria);
 
	public List<CardData> queryCardList(String desformCode, String viewId, DesformCardExtendParam extendParam)throws  UnsupportedEncodingException;

	/**
	 * 日历数据查询
	 * @param desformCode
	 * @param viewId
	 * @param extendParam
	 * @return
	 */
	public List<DesignFormData> queryCalendarList(String desformCode, String viewId, DesformCaleExtendParam extendParam)throws  UnsupportedEncodingException;
	 
	/**
	 * 列表字段字典项目对列表数据进行翻译
	 * @param option
	 * @param desformCode
	 * @param codeList 需要查询的code列表
	 * @return
	 */
	public List<DictModel> queryMongoTableAsDict(FieldOption option, String desformCode, List<String> codeList);

	/**
	 * 求和、平均值、最大值、最小值 统计
	 * @param viewCode
	 * @param statisticField
	 * @param summaryType
	 * @param criteriaList
	 * @return
	 */
	public String statisticalValue(String viewCode, String statisticField, String summaryType, List<Criteria> criteriaList);

	/**
	 * 获取字段合计
	 * @param designForm
	 * @param viewId
	 * @param field
	 * @param superQuery
	 * @param summaryType
	 * @return
	 */
	public String getFieldSummaryVal(DesignForm designForm, String viewId, String field, DesformSuperQuery superQuery,String summaryType);
	
	/**
	 * 重置视图排序顺序
	 * @param jsonObject
	 */
	public void resetOrder(JSONObject jsonObject);

	/**
	 * 删除表单视图数据
	 * @param desformCode
	 */
    public void deleteFormViewData(String desformCode);

	/**
	 * @功能：根据表单编码批量查询视图信息
	 * @param codes
	 * @return
	 */
	List<DesignFormViewVo> queryListViewByCode(List<String> codes);
    
	/**
	 * 补全 delFlag 字段值为0的数据
	 */
	void completeDataForDelFlag();

	/**
	 * 复制表单模型前端配置
	 * @param oldCode
	 * @param newCode
	 */
	public Map<String, String> copyDesignFormMongo(String oldCode, String newCode);

	/**
	 * 备份表单
	 * @param code
	 * @param backCode
	 * @param remark
	 * @return
	 */
	public Map<String, String> backupDesignFormMongo(String code, String backCode, String remark);

	/**
	 * 删除表单视图相关配置
	 * @param code
	 */
	public void deleteDesignFormMongoConfig(String code);

	
}
