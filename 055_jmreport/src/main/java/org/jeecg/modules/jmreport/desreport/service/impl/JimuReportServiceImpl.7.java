package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;

@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*([\\s/][^>]*)?>");

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private IJimuReportDictService dictService;
    @Autowired
    private IJimuReportDictItemService jimuDictItemService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    /**
     * 方法描述:导入字典
     * @Param dataJson
     * @Param code
     * @return {@link String }
     */
    private String importDict(JSONObject dataJson, String code) {
        try {
            String key = "jimu_dict" + code;
            if (!StringUtils.isNotBlank(code) || !dataJson.containsKey(key)) {
                return "";
            }
            JimuReportDict reportDict = dictService.getByCode(code);
            if (!OkConvertUtils.isEmpty(reportDict)) {
                return "";
            }
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            //导入字典
            String dictCodeDecode = dataJson.getString(key);
            String dictCodeJsonString = URLDecoder.decode(dictCodeDecode, "UTF-8");
            JimuReportDict dict = JSONObject.parseObject(dictCodeJsonString).toJavaObject(JimuReportDict.class);
            String oldId = dict.getId();
            dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            dict.setDictCode(code);
            dict.setCreateBy(userName);
            dict.setCreateTime(new Date());
            dict.setTenantId(tenantId);
            dictService.save(dict);
            //导入字典项
            String dictItemlistStr = "jimu_dict_item" + oldId;
            String dictItemDecode = dataJson.getString(dictItemlistStr);
            String dictItemJsonString = URLDecoder.decode(dictItemDecode, "UTF-8");
            List<JimuReportDictItem> dictItemList = JSONObject.parseArray(dictItemJsonString, JimuReportDictItem.class);
            dictItemList.forEach(dictItem -> {
                dictItem.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dictItem.setDictId(dict.getId());
                dictItem.setCreateBy(userName);
                dictItem.setCreateTime(new Date());
                jimuDictItemService.save(dictItem);
            });
            return dict.getDictCode();
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }


    /**
     * 查询报表参数
     * 
     * @param reportId
     * @return
     */
    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }
    
    /**
     * 根据报表ID，获取查询列表
     * 
     * @return
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String reportId, String params) {
    	//租户方式权限，关联字段补丁
    	JimuReport report = reportDao.get(reportId);
    	dictService.bindReportOwner(report);
    	
        //流程:查询主表 关联的子表list 判断子表数量 ,执行查询设计器接口
        List<QueryVO> queryList = null;//最终返回数据
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);//查询子表
        //获取系统参数
        String token = jimuTokenClient.getToken();
        Map<String,String> systemParam = new HashMap(5);
        if(OkConvertUtils.isNotEmpty(token)){
        	systemParam = jimuTokenClient.getUserInfo(token);
        }else {
        	systemParam = JmReportUtil.getSystemParam();
        }
        if(dbList!=null && dbList.size()>0) {
        	queryList = new ArrayList<>();
        	Set<String> duplidateName = new HashSet<>();//字段重复
        	List<String> nameList = new ArrayList<>();
        	Set<String> duplidateParam = new HashSet<>();//参数重复
        	for(JmReportDb db:dbList) {
        		String dbCode = db.getDbCode();
        		String dbText = db.getDbChName();
        		//如果是共享数据集的话，使用共享来源id
				if ("4".equals(db.getDbType())&&OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())){
					JmReportDb dbDataByReportDbId = reportDbDao.getDbDataByShareReportId(db.getJimuSharedSourceId());
					db.setId(dbDataByReportDbId.getId());
					db.setDbSource(dbDataByReportDbId.getDbSource());
				}
				List<JmReportDbParam> allParamList=dbParamDao.list(db.getId());
				Set<String> paramNames = new HashSet<>();
				if(allParamList!=null) {
					for(JmReportDbParam p:allParamList) {
						paramNames.add(p.getParamName());
					}
				}
				List<JmReportDbParam> paramList = new ArrayList<>();
				if(allParamList!=null) {
					for(JmReportDbParam p:allParamList) {
						if(JmConst.FIELD_IS_QUERY.equals(p.getSearchFlag())) {
							paramList.add(p);
						}
					}
				}
	        	List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
	        	if(fieldList!=null && fieldList.size()>0) {
	        		for(JmReportDbField temp:fieldList) {
	        			if(JmConst.FIELD_IS_QUERY.equals(temp.getSearchFlag())) {
	        				if(paramNames.contains(temp.getFieldName())) {
	        					continue;
	        				}
	        				String name = temp.getFieldName();
	        				if(nameList.contains(name)){
	        					//存在重复字段名
	        					duplidateName.add(name);
	        				}
							nameList.add(name);
	        				String title = temp.getFieldText();
	        				Integer mode = temp.getSearchMode();
	        				String type = temp.getWidgetType();
		        			QueryVO vo =new QueryVO(name, title,type,mode,dbCode,dbText);
		        			String defValue = ExpressUtil.parseDefaultValue(temp.getSearchValue(), mode, systemParam);
		        			vo.setDefaultValue(defValue);
		        			vo.setSort(temp.getOrderNum());
		        			vo.setFormat(temp.getSearchFormat());
		        			//查询条件区间选择类型多传realType
		        			String realType = JmReportUtil.getRealType(type, temp.getSearchFormat());
		        			vo.setRealType(realType);
		        			List<JmDictModel> ls = queryQueryDictList(db, temp, null, params, 1);
		        			vo.setDictList(ls);
		        			vo.setDictCode(temp.getDictCode());
		        			String extJson = temp.getExtJson();
		        			//获取要远程加载的树地址
		        			applyTreeLoadUrls(vo, extJson);
		        			// 设置必填标记
		        			applyRequiredFlag(vo,extJson);
		        			//多选返回集合
		        			applyTreeMultiple(vo,extJson);
							queryList.add(vo);
	        			}
	        		}
	        	}
	        	if(paramList!=null && paramList.size()>0) {
	        		for(JmReportDbParam p:paramList) {
	        			if(JmConst.FIELD_IS_QUERY.equals(p.getSearchFlag())) {
	        				String name = p.getParamName();
	        				if(duplidateParam.contains(name)){
	        					//存在重复参数名
	        					continue;
	        				}
	        				duplidateParam.add(name);
	        				String title = p.getParamTxt();
	        				String dictCode = p.getDictCode();
	        				Integer mode = p.getSearchMode();
	        				if(mode ==null) {
	        					mode =1;
	        				}
	        				String type = p.getWidgetType();
							if(type==null || "".equals(type)) {
								type = "String";
							}
	        				QueryVO vo = new QueryVO(name, title, type, mode,dbCode,dbText);
	        				String defValue = ExpressUtil.parseDefaultValue(p.getParamValue(), mode, systemParam);
							defValue = resolveParamValue(p.getSearchFormat(),params,defValue,type,name,mode);
	        				vo.setDefaultValue(defValue);
							vo.setParamSearch(true);
							vo.setSort(p.getOrderNum());
							vo.setFormat(p.getSearchFormat());
							//查询条件区间选择类型多传realType
							String realType = JmReportUtil.getRealType(type, p.getSearchFormat());
							vo.setRealType(realType);
							List<JmDictModel> ls = dictService.queryDictListByCode(dictCode, name, null, db.getDbSource(), p.getExtJson(), 1, false);
	        				vo.setDictList(ls);
	        				vo.setDictCode(p.getDictCode());
							String extJson = p.getExtJson();
							//获取要远程加载的树地址
							applyTreeLoadUrls(vo, extJson);
							// 设置必填标记
							applyRequiredFlag(vo,extJson);
							//多选返回集合
							applyTreeMultiple(vo,extJson);
	        				queryList.add(vo);
	        			}
	        		}
	        	}
        	}
        	//队列中存在重复字段
        	if(queryList.size()>0){
				for(QueryVO vo:queryList){
					if(duplidateName.contains(vo.getName())){
						vo.setDuplicate(true);
					}
				}
			}
        }
        
        //排序
        if(queryList!=null && queryList.size()>0) {
        	Collections.sort(queryList);
        }
        return queryList;
    }

    /**
     * 获取必填标记
     * @param vo
     * @param extJson
     */
    private void applyRequiredFlag(QueryVO vo,String extJson){
		if(OkConvertUtils.isNotEmpty(extJson)){
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object required = jsonObject.get("required");
			if(null!=required){
				vo.setRequired(Boolean.valueOf(required.toString()));
			}else{
				vo.setRequired(false);
			}
		}
	}

	/** 判断返回字段是否为多选集合
	 * @param vo
	 * @param extJson
	 */
	private void applyTreeMultiple(QueryVO vo,String extJson){
		if(OkConvertUtils.isNotEmpty(extJson)){
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object treeMultiple = jsonObject.get("treeMultiple");
			if(null!=treeMultiple){
				vo.setTreeMultiple(Boolean.valueOf(treeMultiple.toString()));
			}else{
				vo.setTreeMultiple(true);
			}
		}
	}

	/**
	 * 查询数据集的查询参数名及参数值
	 * @param id
	 * @return
	 */
	public List<Map<String, String>> querySearchParams(String id) {
		List<JmReportDbParam> paramList = dbParamDao.querySearchParam(id);
		List<Map<String, String>> list = new ArrayList<>();
		for (JmReportDbParam dbParam : paramList) {
			Map<String, String> map = new HashMap<>(5);
			String paramValue = dbParam.getParamValue();
			map.put("paramName", dbParam.getParamName());
			map.put("paramValue", paramValue);
			list.add(map);
		}
		return list;
	}

	/**
	 * 替换动态sql中的${}参数
	 * @param db 报表数据集信息
	 * @param mapReq 请求参数
	 * @return java.lang.String
	 */
	private String buildDbSql(JmReportDb db, Map<String, String[]> mapReq) {
		String temp = db.getDbDynSql().replace("\n", " ");
		boolean status = temp.contains("$");
		if (status) {
			List<JmReportDbParam> listJrdp = dbParamDao.list(db.getId());
			if (mapReq.size() > 0 && !mapReq.isEmpty()) {
				for (String key : mapReq.keySet()) {
					String[] keys = mapReq.get(key);
					String mapStr = OkConvertUtils.join(keys, null, 0, keys.length);
					if (OkConvertUtils.isNotEmpty(mapStr)) {
						try {
							SqlInjectionUtil.specialFilterContentForOnlineReport(mapStr);
						} catch (Exception e) {
							throw new JimuReportException(e.getMessage());
						}
					}
					temp = temp.replace("${" + key + "}", mapStr);
				}
			}else{
				for (JmReportDbParam jmReportDbParam : listJrdp) {
					temp = temp.replace("${" + jmReportDbParam.getParamName() + "}", jmReportDbParam.getParamValue());
				}
			}
		}
		return temp;
	}

	
	/**
	 * 意图修改rowJson中key的值
	 * @param rowJson
	 * @param mapMore 1 更具key名称修改此key的值 2 map对应key 是参数名称，value对应的是rowJson中存放value的值
	 * @return
	 */
	private JSONObject renameRowKeys(JSONObject rowJson, Map<String,String> mapMore){
			JSONObject rowJsonObject = new JSONObject(true);
			mapMore.forEach((k, v) -> rowJsonObject.put(v, rowJson.get(k)));
			mapMore.forEach((k, v) -> rowJson.remove(k));
			for (Iterator<String> rowI = rowJsonObject.keySet().iterator(); rowI.hasNext();){
				String row = rowI.next();
				rowJson.put(row, rowJsonObject.get(row));
			}
			return rowJson;
	}

	// 意图：根据key值大小排序函数
	private JSONObject sortRowsByIndex(JSONObject rowJson){
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<String> rowI = rowJson.keySet().iterator(); rowI.hasNext();) {
			String row = rowI.next();
			if(OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row)) {
				list.add(Integer.parseInt(row));
			}
		}
		Collections.sort(list);
		JSONArray jsonArray = new JSONArray();
		JSONObject rowJsonObject = new JSONObject(true);
		for (Integer integer : list) {
			JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(integer));
			jsonArray.add(jsonObject);
			rowJsonObject.put(String.valueOf(integer), jsonObject);
		}
		return rowJsonObject;
	}
	/**
	 * 意图：将Map中的key转换为小写形式的工具类。
	 * @param orgMap 原始的Map
	 * @return 转换后的Map
	 */
	public static Map<String, Object> toLowerCaseKeys(Map<String, Object> orgMap) {
		Map<String, Object> resultMap = new HashMap<>(5);
		if (orgMap == null || orgMap.isEmpty()) {
			return resultMap;
		}
		Set<String> keySet = orgMap.keySet();
		for (String key : keySet) {
			String newKey = key.toLowerCase();
			resultMap.put(newKey, orgMap.get(key));
		}
		return resultMap;
	}
	/**
	 * 判断 Excel 中的某一行是否为空行。
	 * @param row Excel 中的某一行
	 * @return 如果 row 是空行返回为 true，如果 row 不是空行则返回 false
	 */
	public static boolean isBlankRow(Row row) {
		if (row == null) {
			return true;
		}
		for (int cellIndex = row.getFirstCellNum(); cellIndex < row.getLastCellNum(); cellIndex++) {
			Cell cell = row.getCell(cellIndex);
			if (cell != null && cell.getCellType() != CellType.BLANK) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 解析树形组件的远程加载地址
	 */
	private void applyTreeLoadUrls(QueryVO vo, String extJson) {
		if (OkConvertUtils.isNotEmpty(extJson)) {
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object loadTree = jsonObject.get("loadTree");
			Map<String, String> systemParam = new HashMap<>(5);
			String token = jimuTokenClient.getToken();
			if (OkConvertUtils.isNotEmpty(token)) {
				systemParam = jimuTokenClient.getUserInfo(token);
			}
			if (OkConvertUtils.isNotEmpty(loadTree)) {
				String url = JmReportUtil.buildLoadTreeUrl(loadTree.toString(), systemParam, jmBaseConfig.getApiBasePath());
				vo.setLoadTree(url);
			}
			Object loadTreeByValue = jsonObject.get("loadTreeByValue");
			if (OkConvertUtils.isNotEmpty(loadTreeByValue)) {
				String url = JmReportUtil.buildLoadTreeUrl(loadTreeByValue.toString(), systemParam, jmBaseConfig.getApiBasePath());
				vo.setLoadTreeByValue(url);
			}
		}
	}

	/**
	 * 获取下拉搜索的查询框一页显示的条数
	 */
	private int getSelectSearchPageSize(String extJson){
		//默认条数
		int size=10;
		if (OkConvertUtils.isNotEmpty(extJson)) {
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object selectSearchPageSize = jsonObject.get("selectSearchPageSize");
			if (OkConvertUtils.isNotEmpty(selectSearchPageSize)) {
				return Integer.valueOf(selectSearchPageSize.toString());
			}
		}
		return size;
	}

	/**
	 * 方法描述: 查询界面查询项字典引用数据查询
	 * @param db
	 * @param temp
	 * @param text
	 * @param params
	 * @param pageNo
	 * @return {@link List }<{@link  JmDictModel }>
	 **/
	@Override
	public List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField temp, String text, String params, Integer pageNo) {
		String dictCode = temp.getDictCode();
		temp.getWidgetType();
		List<JmDictModel> ls = null;
		Integer mode = temp.getSearchMode();
		boolean flag =  (mode!=null && (3==mode || 4==mode)) ;
		if ( dictCode != null && !"".equals(dictCode)) {
			ls = dictService.queryDictListByCode(dictCode, temp.getFieldName(), text, db.getDbSource(), temp.getExtJson(), pageNo, false);
		}
		return ls;
	}

	private void truncateDictValues(List<JmDictModel> dictCodeByDb) {
		for(JmDictModel dictModel: dictCodeByDb){
			int length = dictModel.getValue().length();
			if(length>19){
				String value = dictModel.getValue();
				dictModel.setValue(value.substring(0, 19));
				dictModel.setText(value.substring(0, 19));
			}
		}
	}
	
	/**
	 * 返回字典翻译数据
	 * @param dbField
	 * @param dbSource
	 * @return
	 */
	@Override
	public List<JmDictModel> getDictListByCode(JmReportDbField dbField,String dbSource) {
		String dictCode = dbField.getDictCode();
		List<JmDictModel> ls = null;
		if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
			dbSource = JmReportUtil.resolveDictDbSource(dbField.getExtJson(), dbSource);

            // 安全模式: 若使用自定义sql
            boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
            if (dataSourceSafe && OkConvertUtils.isEmpty(dbSource)) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModeDictDs", "安全模式下，字典不允许使用平台数据源（请配置数据源）！"));
            }
			try{
				Map<String,String> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam);
				//sql防注
				SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
			}catch(Exception e){
				throw new JimuReportException(1001, "字典配置错误：" + e.getMessage());
			}
			if (OkConvertUtils.isNotEmpty(dbSource)) {
				List<Map<String, Object>> list;
				if (jmReportDbSourceService.isFileDataSource(dbSource)) {
					list = jmreportNoSqlService.findListByCalcite(dbSource,dictCode,new HashMap<>(4));
				} else {
					list = jmreportDynamicDbUtil.queryList(dbSource, dictCode, new HashMap<>(5));
				}
				ls = toDictModels(list);
            }else {
            	ls = reportDao.queryDictBySql(dictCode);
            }

		}else {
			//走字典查询
			ls = dictService.queryDictItemsByCode(dictCode);
			if(CollectionUtils.isEmpty(ls) && null!=jimuTokenClient){
				ls = jimuTokenClient.getDictItems(dictCode);
			}
		}
		//字典数据多语言翻译
		return JimuI18nUtils.translateDict(ls);
	}

    @Override
    public JSONObject addChart(String chartType) {
		JSONObject chartObj = null;
		try {
			String jsonPath = "static/jmreport/desreport_/chartjson/"+chartType+".json";
			ClassPathResource classPathResource = new ClassPathResource(jsonPath);
			byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
			String json = new String(bytes,"UTF-8");
			chartObj = JSON.parseObject(json);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chartObj;
	}

		@Override
		public JimuReport excelCreate(JimuReport design) {
			Date now = new Date();
			design.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
			design.setUpdateTime(now);
			if(OkConvertUtils.isNotEmpty(design.getId())) {
				design.setUpdateBy(design.getCreateBy());
				reportDao.update(design);
			}else{
				design.setCreateTime(now);
				reportDao.insert(design);
			}
			return design;
		}

	@Override
	public Result<JimuReport> show(String id, String params, List<String> codeList) {
		return show(id, params, codeList, null);
	}
}
