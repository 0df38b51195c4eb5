package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DatabaseUtil;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.StreamUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	@Autowired
	private JimuReportDbDao reportDbDao;

	@Autowired
	private JimuReportDbParamDao dbParamDao;

	@Autowired
	private JimuReportDao reportDao;

	@Autowired
	private JimuReportDbFieldDao dbFieldDao;

	@Autowired
	private IJimuReportDictService dictService;

	@Autowired
	private IJimuReportDictItemService jimuDictItemService;

	@Autowired
	private JmReportTokenClient jimuTokenClient;

	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	/**
	 * 获取API数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map getApiData(JmReportDb reportDb,String token, JSONObject requestParam){
		// 1.获取变量
		String apiUrl = reportDb.getApiUrl();

		// 2.解析${var} 动态变量
		Map systemParam = new HashMap<>(5);
		if(OkConvertUtils.isNotEmpty(token)) {
			// 只有当token不为空的时候才获取系统变量对象
			systemParam = jimuTokenClient.getUserInfo(token);
		}
		apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam, jmBaseConfig.getApiBasePath());

		apiUrl = JmReportUtil.toAbsoluteUrl(apiUrl);
		log.debug("  原始 apiUrl="+ apiUrl);
		// 未解析的变量默认值为空字符串
		apiUrl = apiUrl.replaceAll("\\$\\{.*\\}", "");
		log.debug("  替换${} apiUrl="+ apiUrl );
		String apiResult = "";
		if("0".equals(reportDb.getApiMethod())){
			for (Iterator it = requestParam.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = requestParam.getString(key);
				if(apiUrl.indexOf(key + "=") < 0){
					//如果是地址栏原本没有的参数，就拼接上
					if(apiUrl.indexOf("?") > 0){
						apiUrl += "&" + key + "=" + value;
					}else{
						apiUrl += "?" + key + "=" + value;
					}
				}else{
					//如果地址栏已有当前参数，替换其值
					if(OkConvertUtils.isNotEmpty(value)){
						int i1 = apiUrl.indexOf(key+ "=");
						int i2 = apiUrl.indexOf("&",i1);
						if(i2 > 0){
							apiUrl = apiUrl.replace(apiUrl.substring(i1, i2),key+ "=" + value);
						}else{
							apiUrl = apiUrl.replace(apiUrl.substring(i1),key+ "=" + value);
						}
					}
				}
			}
			// 对URL中的查询参数进行编码处理
			apiUrl = JmReportUtil.encodeQueryString(apiUrl);
			// 发起http get请求获取api返回的结果
			apiResult = JmReportUtil.httpGetWithToken(apiUrl, token);
		}else{
			apiResult = JmReportUtil.httpPostJson(apiUrl, token, requestParam);
		}
		Map map = new HashMap<>(5);
		try {
			JSONObject jso = new JSONObject();
			if (OkConvertUtils.isNotEmpty(apiResult)) {
				jso = JSONObject.parseObject(apiResult.toString());
			}
			String data = "";
			String links = "";
			String total = "";
			String count = "";
			JSONObject expData = null;
			String apiConvert = reportDb.getApiConvert();
			if(OkConvertUtils.isEmpty(apiConvert)){
				if(jso.containsKey("data")&&OkConvertUtils.isNotEmpty(jso.get("data"))){
					data = jso.get("data").toString();
				}
				if(jso.containsKey("links")&&OkConvertUtils.isNotEmpty(jso.get("links"))) {
					links = jso.get("links").toString();
				}
				if (jso.containsKey("total")) {
					if (jso.get("total") != null) {
						total = jso.get("total").toString();
					} else {
						total = "0";
					}
				}
				if (jso.containsKey("count")) {
					if (jso.get("count") != null) {
						count = jso.get("count").toString();
					} else {
						count = "0";
					}
				}
				if (jso.get("expData") instanceof Map) {
					expData = jso.getJSONObject("expData");
				}
			}else{
				// 兼容第三方的api返回数据
				Object convertCls = JimuSpringContextUtils.getBean(apiConvert);
				if(convertCls == null || !(convertCls instanceof ApiDataConvertAdapter)){
					throw new JimuReportException(JimuI18nUtils.get("jm.api.apiConverterUnknown", "api转换器不识别，请确认!"));
				}
				ApiDataConvertAdapter adapter = (ApiDataConvertAdapter) convertCls;
				data = adapter.getData(jso);
				links = adapter.getLinks(jso);
				total = adapter.getTotal(jso);
				count = adapter.getCount(jso);
				expData = adapter.getExpData(jso);
			}

			List<Map<String, Object>> listObjectSec = new ArrayList<>();
			if(OkConvertUtils.isNotEmpty(data)) {
				Object dataSec = JSON.parse(data);
				if (dataSec instanceof JSONObject) {
					Map<String, Object> result = ((JSONObject) dataSec).toJavaObject(new TypeReference<Map<String, Object>>() {
					});
					listObjectSec.add(result);
				} else {
					listObjectSec = (List<Map<String, Object>>) dataSec;
				}
			}
			List linkList= JSONArray.parseObject(links,List.class);
			map.put("dataList", listObjectSec);
			map.put("linkList", linkList);
			map.put("total", total);
			map.put("count", count);
			map.put("expData", expData);
			if(null!=listObjectSec){
				log.debug("报表API请求结果返回数量：" + listObjectSec.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;

	}


	@Override
	public String getExportReportConfigJsonString(String reportId) throws Exception {
		Map<String, Object> dataMap = new HashMap<>(5);

		//报表主表数据
		JimuReport report = reportDao.get(reportId);
		String rptStr = DatabaseUtil.toUrlEncodedJson(report);
		dataMap.put("jimu_report", rptStr);

		//报表数据源数据
		List<JmReportDb> dbList = reportDbDao.selectList(reportId);
		String dbListStr = DatabaseUtil.toUrlEncodedJson(dbList);
		dataMap.put("jimu_report_db_list", dbListStr);

		if(dbList!=null && dbList.size()>0) {
			for (JmReportDb db : dbList) {
				//报表数据源字段数据
				List<JmReportDbField> dbFields = dbFieldDao.listByDbId(db.getId());
				if (dbFields != null && dbFields.size() > 0) {
					String key = "jimu_report_db_field_list" + db.getId();
					String value = DatabaseUtil.toUrlEncodedJson(dbFields);
					dataMap.put(key, value);

					//处理字典数据
					for (JmReportDbField dbField : dbFields) {
						String dictCode = dbField.getDictCode();
						putDictData(dataMap, dictCode);
					}
				}

				//报表数据源参数数据
				List<JmReportDbParam> dbParams = dbParamDao.list(db.getId());
				if (dbParams != null && dbParams.size() > 0) {
					String key = "jimu_report_db_param" + db.getId();
					String value = DatabaseUtil.toUrlEncodedJson(dbParams);
					dataMap.put(key, value);

					//处理字典数据
					for (JmReportDbParam dbParam : dbParams) {
						String dictCode = dbParam.getDictCode();
						putDictData(dataMap, dictCode);
					}
				}
			}
		}

		//查询按钮数据
		List<JimuReportLink> linkDatas = jimuReportLinkDao.getLinkDataByReportId(reportId);
		JSONObject rows = report.getJsonStrJson().getJSONObject("rows");
		if (OkConvertUtils.isNotEmpty(rows)) {
			List<String> linkIds = new ArrayList<>();
			rows.values().stream().filter(Objects::nonNull).filter(o -> o instanceof JSONObject).map(o -> (JSONObject) o).forEach(row -> {
				if (row.containsKey("cells")) {
					JSONObject cells = row.getJSONObject("cells");
					cells.values().stream().filter(Objects::nonNull).filter(cell -> cell instanceof JSONObject).map(cell -> (JSONObject) cell).filter(cell -> cell.containsKey("linkIds")).forEach(cell -> {
						String[] ids = cell.getString("linkIds").split(",");
						if (OkConvertUtils.isNotEmpty(ids)) {
							linkIds.addAll(Arrays.asList(ids));
						}
					});
				}
			});
			if (OkConvertUtils.isNotEmpty(linkIds)) {
				List<JimuReportLink> linkDataExtends = jimuReportLinkDao.queryByIds(linkIds);
				if (OkConvertUtils.isNotEmpty(linkDataExtends)) {
					linkDatas.addAll(linkDataExtends);
				}
			}
		}
		if (OkConvertUtils.isNotEmpty(linkDatas)) {
			Map<String, JimuReportLink> map = linkDatas.stream()
					.collect(Collectors.toMap(JimuReportLink::getId, link -> link, (k1, k2) -> k1));
			linkDatas = new ArrayList<>(map.values());
			String str = DatabaseUtil.toUrlEncodedJson(linkDatas);
			dataMap.put("jimu_report_link", str);
		}

		return JmReportUtil.toJsonString(dataMap);
	}

	private void putDictData(Map<String, Object> dataMap, String dictCode) {
		if(StringUtils.isNotBlank(dictCode)) {
			JimuReportDict dict = dictService.getByCode(dictCode);
			if(OkConvertUtils.isNotEmpty(dict)){

				String dictJson = DatabaseUtil.toUrlEncodedJson(dict);
				dataMap.put("jimu_dict"+dictCode, dictJson);

				List dictItemList =	jimuDictItemService.selectItemsByMainId(dict.getId());
				String dictItemJson = DatabaseUtil.toUrlEncodedJson(dictItemList);
				dataMap.put("jimu_dict_item"+dict.getId(), dictItemJson);
			}
		}
	}

	@Override
	@Transactional(rollbackFor=Exception.class)
	public void importReportJson(MultipartFile file,String type) throws Exception {
		String fileName = file.getOriginalFilename();
		if (null != fileName) {
			String suffix = FilenameUtils.getExtension(fileName);
			if (!"json".equals(suffix)) {
				throw new JimuReportException(JimuI18nUtils.get("jm.api.uploadJsonOnly","请上传json文件"));
			}
		} else {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.uploadJsonOnly","请上传json文件"));
		}

		InputStream inputStream = file.getInputStream();
		String json = StreamUtil.readToString(inputStream);

		if(StringUtils.isNotBlank(json)){
			String username = jimuTokenClient.getUsername();
			String tenantId = jimuTokenClient.getTenantId();
			Map<String,String> valueMapping = new HashMap<>(5);

			JSONObject dataJson = JSONObject.parseObject(json);
			if(dataJson.containsKey("jimu_report")) {
				//主表数据
				String reportData = dataJson.getString("jimu_report");
				String reportJsonString = URLDecoder.decode(reportData, "UTF-8");
				JimuReport report = JSON.parseObject(reportJsonString).toJavaObject(JimuReport.class);

				//校验报表名称
				JmReportUtil.validateReportName(report.getName());

				//处理主表参数
				String originalReportId = report.getId();
				report.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				report.setCode(DatabaseUtil.formatDate(new Date(), "yyyyMMddHHmmss"));
				report.setViewCount(0L);
				report.setTenantId(tenantId);
				report.setDelFlag(DelFlagConstant.DEL_FLAG_DEFAULT);
				report.setTemplate(JmConst.TEMPLATE_FLAG_0);
				report.setCreateBy(username);
				report.setCreateTime(new Date());

				// 设置报表类型，未传时默认为0
				if(OkConvertUtils.isNotEmpty(type)) {
					report.setType(type);
				}else{
					report.setType("0");
				}
				//保存主表
				reportDao.insert(report);
				//处理主表ID映射
				valueMapping.put(originalReportId, report.getId());

				//导入报表数据集，包括字段和参数
				importDbs(valueMapping, dataJson, report);

				//导入按钮数据
				importLinks(valueMapping, dataJson, report);

				String reportJsonStr = report.getJsonStrJson().toJSONString();
				reportJsonStr = DatabaseUtil.replaceAllByMapping(reportJsonStr, valueMapping);
				report.setJsonStrJson(JSON.parseObject(reportJsonStr));

				//修改主表reportJson内容
				reportDao.update(report);
			}
		}
	}

	//按钮数据导入
	private void importLinks(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws UnsupportedEncodingException {
		if(dataJson.containsKey("jimu_report_link")) {
			String linkDataStr = dataJson.getString("jimu_report_link");
			if (OkConvertUtils.isNotEmpty(linkDataStr)) {
				String unCodeLinkDataStr = URLDecoder.decode(linkDataStr, "UTF-8");
				List<JimuReportLink> linkDataList = JSONObject.parseArray(unCodeLinkDataStr, JimuReportLink.class);
				linkDataList.forEach(jimuReportLink -> {
					//链接类型为0的按钮单独处理
					if (jimuReportLink.getLinkType().equalsIgnoreCase("0")) {
						importLink(valueMapping, report, jimuReportLink);
					} else {
						String originId = jimuReportLink.getId();
						String newId = String.valueOf(SnowflakeIdWorker.generateId());
						jimuReportLink.setId(newId);
						jimuReportLink.setReportId(report.getId());
						String parameter1 = (String) jimuReportLink.getParameter();
						if (OkConvertUtils.isNotEmpty(parameter1)) {
							try {
								JSONObject parameterJson = JSON.parseObject(parameter1);
								String mainCode = DatabaseUtil.replaceByMapping(parameterJson.getString("main"), valueMapping);
								parameterJson.put("main", mainCode);
								String subCode = DatabaseUtil.replaceByMapping(parameterJson.getString("sub"), valueMapping);
								parameterJson.put("sub", subCode);
								parameter1 = parameterJson.toJSONString();
								jimuReportLink.setParameter(parameter1);
							} catch (Exception ex) {
							}
						}
						jimuReportLinkDao.insert(jimuReportLink);
						valueMapping.put(originId, newId);
					}
				});


			}
		}
	}

	private void importLink(Map<String, String> valueMapping, JimuReport report, JimuReportLink jimuReportLink) {
		String[] originReportId = {""};
		valueMapping.forEach((key, val) -> {
			if (val.equals(report.getId())) {
				originReportId[0] = key;
			}
		});
		if (jimuReportLink.getReportId().equalsIgnoreCase(originReportId[0])) {
			String tempLinkReportId = "temp_" + originReportId[0];
			List<JimuReportLink> existsLinkDatas = jimuReportLinkDao.getLinkDataByReportId(tempLinkReportId);
			if (OkConvertUtils.isNotEmpty(existsLinkDatas)) {
				existsLinkDatas.forEach(existsLinkData -> {
					//重新设置，保存
					existsLinkData.setReportId(report.getId());
					jimuReportLinkDao.update(existsLinkData);
				});
			} else {
				String tempId = "temp_" + jimuReportLink.getId();
				JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
				if (OkConvertUtils.isEmpty(existsLinkData)) {
					//重新设置，保存
					jimuReportLink.setId(tempId);
					jimuReportLink.setReportId(report.getId());
					jimuReportLinkDao.insert(jimuReportLink);
				}
			}
		} else {
			String tempId = "temp_" + jimuReportLink.getId();
			JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
			if (OkConvertUtils.isNotEmpty(existsLinkData)) {
				String originId = jimuReportLink.getId();
				String newId = String.valueOf(SnowflakeIdWorker.generateId());
				existsLinkData.setId(newId);
				String parameter = (String) existsLinkData.getParameter();
				if (OkConvertUtils.isNotEmpty(parameter)) {
					parameter = DatabaseUtil.replaceByMapping(parameter, valueMapping);
					existsLinkData.setParameter(parameter);
				}
				//重新设置，保存
				valueMapping.put(originId, newId);
				jimuReportLinkDao.update(existsLinkData);
			} else {
				String originId = jimuReportLink.getId();
				String newId = String.valueOf(SnowflakeIdWorker.generateId());
				jimuReportLink.setId(newId);
				String tempLinkReportId = "temp_" + jimuReportLink.getReportId();
				jimuReportLink.setReportId(tempLinkReportId);
				String parameter = (String) jimuReportLink.getParameter();
				if (OkConvertUtils.isNotEmpty(parameter)) {
					parameter = DatabaseUtil.replaceByMapping(parameter, valueMapping);
					jimuReportLink.setParameter(parameter);
				}
				valueMapping.put(originId, newId);
				jimuReportLinkDao.insert(jimuReportLink);
			}
		}
	}

	//导入数据集、字段、参数数据
	private void importDbs(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws Exception{
		if(dataJson.containsKey("jimu_report_db_list")) {
			String username = jimuTokenClient.getUsername();
			jimuTokenClient.getTenantId();

			String dbDataStr = dataJson.getString("jimu_report_db_list");
			String dbJsonString = URLDecoder.decode(dbDataStr, "UTF-8");
			List<JmReportDb> dbList = JSONObject.parseArray(dbJsonString, JmReportDb.class);
			if(!CollectionUtils.isEmpty(dbList)){
				for(JmReportDb db:dbList){
					String originalId = db.getId();
					String originalDbCode = db.getDbCode();

					String dbId = String.valueOf(SnowflakeIdWorker.generateId());
					db.setId(dbId);
					db.setDbCode(JmReportUtil.randomLetters(10));
					db.setJimuReportId(report.getId());
					db.setCreateBy(username);
					db.setCreateTime(new Date());
					reportDbDao.insert(db);
					valueMapping.put(originalId, dbId);
					valueMapping.put(originalDbCode, db.getDbCode());

					//导入字段数据
					String dbFieldsKey = "jimu_report_db_field_list"+originalId;
					if(dataJson.containsKey(dbFieldsKey)) {
						String dbFieldsStr = dataJson.getString(dbFieldsKey);
						String dbFieldJsonString = URLDecoder.decode(dbFieldsStr, "UTF-8");
						List<JmReportDbField> dbFieldList = JSONObject.parseArray(dbFieldJsonString, JmReportDbField.class);
						for(JmReportDbField dbField : dbFieldList){
							dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
							dbField.setJimuReportDbId(dbId);
							dbField.setCreateBy(username);
							dbField.setCreateTime(new Date());
							dbFieldDao.insert(dbField);

							//处理字典
							String dictCode = importDict(dataJson, dbField.getDictCode());
							if(StringUtils.isNotBlank(dictCode)) {
								dbField.setDictCode(dictCode);
								dbFieldDao.update(dbField);
							}

						}
					}


					//导入参数数据
					String dbParamsKey = "jimu_report_db_param"+originalId;
					if(dataJson.containsKey(dbParamsKey)) {
						String dbParamsStr = dataJson.getString(dbParamsKey);
						String dbParamJsonString = URLDecoder.decode(dbParamsStr, "UTF-8");
						List<JmReportDbParam> dbParamFieldList = JSONObject.parseArray(dbParamJsonString, JmReportDbParam.class);
						for(JmReportDbParam dbParam : dbParamFieldList){
							String dbParamId = String.valueOf(SnowflakeIdWorker.generateId());
							dbParam.setId(dbParamId);
							dbParam.setJimuReportHeadId(dbId);
							dbParam.setCreateBy(username);
							dbParam.setCreateTime(new Date());
							dbParamDao.insert(dbParam);

							//处理字典
							String dictCode = importDict(dataJson, dbParam.getDictCode());
							if(StringUtils.isNotBlank(dictCode)) {
								dbParam.setDictCode(dictCode);
								dbParamDao.update(dbParam);
							}

						}
					}
				}
			}
		}
	}

}
