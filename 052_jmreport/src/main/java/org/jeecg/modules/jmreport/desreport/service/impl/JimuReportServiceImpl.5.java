package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportSheetDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);

	@Autowired
	private JimuReportDbDao reportDbDao;
	@Autowired
	private JimuReportDbParamDao dbParamDao;
	@Autowired
	private JimuReportDao reportDao;
	@Autowired
	private JimuReportDbFieldDao dbFieldDao;
	@Autowired
	private JmReportTokenClient jimuTokenClient;

	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	@Autowired
	private JimuReportSheetDao reportSheetDao;

	/**
	 * 获取调色板的颜色，返回HEX形式
	 */
	public String paletteColorToHex(short color, HSSFWorkbook workbook) {
		HSSFColor hc = workbook.getCustomPalette().getColor(color);
		if (hc != null) {
			short[] colors = hc.getTriplet();
			if (3 == colors.length) {
				String strrgb = "#" + String.format("%02X", colors[0]) + String.format("%02X", colors[1]) + String.format("%02X", colors[2]);
				return strrgb;
			} else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}

	public String xssfColorToHex(XSSFColor xssfcolor) {
		if (xssfcolor != null) {
			byte[] brgb = xssfcolor.getRGB();
			if(null!=brgb) {
				String strrgb = "#" + String.format("%02X", brgb[0]) + String.format("%02X", brgb[1]) + String.format("%02X", brgb[2]);
				return strrgb;
			}else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}

	/**
	 * 报表名字查重
	 *
	 */
	@Override
	public boolean excelQueryName(JimuReport design) {
		boolean bol = false;
		Integer count = 0;
		String tenantId = null;
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		if (OkConvertUtils.isNotEmpty(design.getId())) {
			// 根据id查询报表，如果报表设计名字不一致，则要从新查询报表名字
			JimuReport jimuReport = reportDao.get(design.getId());
			if (null != jimuReport && jimuReport.getName() != null) {
				if (!jimuReport.getName().equals(design.getName())) {
					count = reportDao.getCountByName(design.getName(), tenantId);
					// name重复为0的话，true
					if (count == 0) {
						bol = true;
					}
				} else {
					bol = true;
				}
			} else {
				count = reportDao.getCountByName(design.getName(), tenantId);
				// name重复为0的话，true
				if (count == 0) {
					bol = true;
				}
			}
		} else {
			count = reportDao.getCountByName(design.getName(), tenantId);
			if (count == 0) {
				bol = true;
			}
		}
		return bol;
	}

	/**
	 * 复制报表
	 *
	 * @param report
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void reportCopy(JimuReport report) {
		// 查询原始数据
		JimuReport jimuReport = reportDao.get(report.getId());
		if (jimuReport != null) {
			jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			String random = String.format("%04d",new Random().nextInt(9999));
			String jimuReportCode = "";
			String jimuReportName = "";
			if(jimuReport.getName().indexOf("副本")==-1 && jimuReport.getCode().indexOf("__")==-1){
				jimuReportCode = jimuReport.getCode()+"__" + random;
				jimuReportName = jimuReport.getName() + "副本" + random;
			}else{
				String reportCode = jimuReport.getCode();
				if(reportCode.length()>14){
					reportCode = reportCode.substring(0,14);
				}
				jimuReportCode = reportCode +"__" + random;
				int suffix_index = jimuReport.getName().length();
				if(jimuReport.getName().indexOf("副本")>0){
					suffix_index = jimuReport.getName().indexOf("副本");
				}
				jimuReportName = jimuReport.getName().substring(0,suffix_index)+ "副本" + random;
			}
			if(OkConvertUtils.isNotEmpty(jimuReport.getTemplate()) && JmConst.TEMPLATE_FLAG_1.equals(jimuReport.getTemplate())){
				jimuReport.setType(String.valueOf(JmConst.TEMPLATE_FLAG_0));
			}
			//复制图表时候要判断图表是否配置联动，如果配置联动的话，联动数据要重新保存
			JSONObject jsonStr = this.remapChartLinkIds(report.getId(),jimuReport.getId(),jimuReport.getJsonStrJson());
			jimuReport.setJsonStrJson(jsonStr);
			jimuReport.setName(jimuReportName);
			jimuReport.setCode(jimuReportCode);
			jimuReport.setTemplate(0);
			// 创建人、创建时间取传入的报表
			jimuReport.setCreateBy(report.getCreateBy());
			jimuReport.setCreateTime(report.getCreateTime());
			// 复制后的状态为未被查看，初始数据为 创建状态
			jimuReport.setViewCount(0L);
			jimuReport.setUpdateTime(null);
			jimuReport.setUpdateBy(null);
			reportDao.insert(jimuReport);

			//复制多页签报表
			List<JimuReportSheet> sheets = reportSheetDao.selectByReportId(report.getId());
			if(sheets!=null && sheets.size()>0){
				for(JimuReportSheet sheet : sheets){
					JimuReportSheet newSheet= new JimuReportSheet();
					newSheet.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					newSheet.setReportId(jimuReport.getId());
					newSheet.setSheetName(sheet.getSheetName());
					newSheet.setSheetOrder(sheet.getSheetOrder());
					JSONObject jsonSheetStr = this.remapChartLinkIds(sheet.getReportId(),jimuReport.getId(),sheet.getJsonStrJson());
					newSheet.setJsonStrJson(jsonSheetStr);
					newSheet.setCreateTime(new Date());
					newSheet.setUpdateTime(new Date());
					newSheet.setCreateBy(sheet.getCreateBy());
					newSheet.setUpdateBy(sheet.getUpdateBy());
					reportSheetDao.insert(newSheet);
				}
				jimuReport.setIsMultiSheet(1);
			}
		}
		JSONObject jsonObject = jimuReport.getJsonStrJson();
		Object chartList = jsonObject.get("chartList");
		List<JmReportDb> jmReportDbList = reportDbDao.selectList(report.getId());
		if (jmReportDbList.size() > 0) {
			for (JmReportDb jmReportDb : jmReportDbList) {
				List listJrdbf = dbFieldDao.listByDbId(jmReportDb.getId());
				List listJrdbp = dbParamDao.list(jmReportDb.getId());
				String oldId = jmReportDb.getId();
				jmReportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				jmReportDb.setJimuReportId(jimuReport.getId());
				if(OkConvertUtils.isNotEmpty(chartList)){
					JSONArray chartArray = this.remapChartDataIds((JSONArray)chartList,oldId,jmReportDb.getId());
					chartList = chartArray;
				}
				reportDbDao.insert(jmReportDb);

				// 查询要复制的数据库字段进行复制
				if (listJrdbf.size() > 0) {
					for (Iterator iter = listJrdbf.iterator(); iter.hasNext(); ) {
						JmReportDbField jmReportDbField = (JmReportDbField) iter.next();
						jmReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jmReportDbField.setJimuReportDbId(jmReportDb.getId());
						dbFieldDao.insert(jmReportDbField);
					}
				}

				// 查询要复制的数据库参数数据进行复制
				if (listJrdbp.size() > 0) {
					for (Iterator iter = listJrdbp.iterator(); iter.hasNext(); ) {
						JmReportDbParam jmReportDbParam = (JmReportDbParam) iter.next();
						jmReportDbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jmReportDbParam.setJimuReportHeadId(jmReportDb.getId());
						dbParamDao.insert(jmReportDbParam);
					}
				}
			}
		}
		this.copyReportLinks(report.getId(),jimuReport.getId());
		if(OkConvertUtils.isNotEmpty(chartList)){
			jsonObject.put("chartList",chartList);
			jimuReport.setJsonStrJson(jsonObject);
			reportDao.update(jimuReport);
		}
	}

	/**
	 * 修复复制之后联动配置问题
	 *
	 * @param oldReportId
	 * @param newReportId
	 * @param jsStr
	 */
	private JSONObject remapChartLinkIds(String oldReportId, String newReportId, JSONObject jsStr) {
		// 1) 查询旧报表的联动数据（linkType 2）
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("2", oldReportId);
		if (CollectionUtils.isEmpty(linkList)) {
			return jsStr;
		}

		// 2) 批量生成新ID + 建立映射
		Map<String, String> idMap = new HashMap<>(linkList.size());
		for (int i = 0; i < linkList.size(); i++) {
			JimuReportLink link = linkList.get(i);
			String oldId = link.getId();
			link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			link.setReportId(newReportId);
			this.jimuReportLinkDao.insert(link);
			idMap.put(oldId, link.getId());
		}

		// 3) 替换chartList里extData中的linkIds
		if (jsStr.containsKey("chartList")) {
			JSONArray jsonArray = jsStr.getJSONArray("chartList");
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject chartData = jsonArray.getJSONObject(i);
				if (!chartData.containsKey("extData")) {
					continue;
				}
				JSONObject extData = chartData.getJSONObject("extData");
				if (!extData.containsKey("linkIds")) {
					continue;
				}
				String oldIds = extData.getString("linkIds");
				if (OkConvertUtils.isNotEmpty(oldIds)) {
					String[] split = oldIds.split(",");
					for (int k = 0; k < split.length; k++) {
						String pid = split[k].trim();
						String nid = idMap.get(pid);
						if (OkConvertUtils.isNotEmpty(nid)) {
							split[k] = nid;
						}
					}
					String newIds = String.join(",", split);
					extData.put("linkIds", newIds);
					chartData.put("extData", extData);
					jsonArray.set(i, chartData);
				}
			}
		}
		return jsStr;
	}

	/**
	 * 复制图表时候，设计器里面的数据属性等id需要更新
	 * @param oldId
	 * @param newId
	 * @return
	 */
	private JSONArray remapChartDataIds(JSONArray chartArray,String oldId,String newId){
		Iterator iteratorstyle = chartArray.iterator();
		int i = 0;
		while(iteratorstyle.hasNext()){
			Object next = iteratorstyle.next();
			JSONObject charts = (JSONObject)next;
			Object extData = OkConvertUtils.isNotEmpty(charts.get("expData"))?charts.get("expData"):charts.get("extData");
			if(OkConvertUtils.isNotEmpty(extData)){
				JSONObject jsonObject = (JSONObject) extData;
				Object dataId = jsonObject.get("dataId");
				if(OkConvertUtils.isNotEmpty(dataId) && oldId.equals(dataId)){
					jsonObject.put("dataId",newId);
					charts.put("extData",jsonObject);
					chartArray.set(i,charts);
				}
			}
			i++;
		}
		return chartArray;
	}

	/**
	 * 复制报表下报表联动数据
	 *
	 * @param oldReportId 旧报表ID
	 * @param newReportId 新报表ID
	 */
	private void copyReportLinks(String oldReportId, String newReportId) {
		List<JimuReportLink> linkList = this.jimuReportLinkDao.getLinkData("4", oldReportId);
		// 如果联动数据集合不为空则进行复制
		if (!OkConvertUtils.isEmptyIterable(linkList)) {
			for (Iterator<JimuReportLink> iterator = linkList.iterator(); iterator.hasNext(); ) {
				JimuReportLink jimuReportLink = iterator.next();
				if ("4".equals(jimuReportLink.getLinkType())) {
					jimuReportLink.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					jimuReportLink.setReportId(newReportId);
					this.jimuReportLinkDao.insert(jimuReportLink);
				}
			}
		}
	}

	/**
	 * 查找是否存在合并项
	 * @param sheet
	 * @param row
	 * @param column
	 * @param mergesList
	 * @return
	 */
	private MergedResult findMergedRegion(Sheet sheet, int row, int column,List<String> mergesList) {
		int sheetMergeCount = sheet.getNumMergedRegions();
		for (int i = 0; i < sheetMergeCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			int firstColumn = range.getFirstColumn();
			int lastColumn = range.getLastColumn();
			int firstRow = range.getFirstRow();
			int lastRow = range.getLastRow();
			if (row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn) {
				String s = range.formatAsString();
				if(!mergesList.contains(s)){
					mergesList.add(s);
				}
				return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
			}
		}
		return new MergedResult(false, 0, 0, 0, 0);
	}

	/**
	 * 根据API Url获取数据
	 *
	 * @param jmReportDb
	 * @param token
	 * @param requestParam
	 * @return
	 */
	@Override
	public Map getApiData(JmReportDb jmReportDb, String token, JSONObject requestParam) {
		String apiUrl = jmReportDb.getApiUrl();
		Map systemParam = new HashMap(5);
		if(OkConvertUtils.isNotEmpty(token)){
			systemParam = jimuTokenClient.getUserInfo(token);
		}
		//判断是否包含${basePath}变量，如果有，则进行replace
		apiUrl = JmReportUtil.replaceUrlVariables(apiUrl,systemParam,this.jmBaseConfig.getApiBasePath());
		apiUrl = JmReportUtil.cleanApiUrl(apiUrl);
		logger.debug("  原始 apiUrl=" + apiUrl);
		// 将剩余未替换的${...}全部去掉
		apiUrl = apiUrl.replaceAll("\\$\\{.*\\}", "");
		logger.debug("  替换${} apiUrl=" + apiUrl);
		String apiResult = "";
		if ("0".equals(jmReportDb.getApiMethod())) {// get 模式
			Iterator it = requestParam.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				// 判断请求URL里面是否中已经包含了请求参数，如果已经包含了则替换掉URL里面的参数值，如果没有则追加参数
				String value = requestParam.getString(key);
				if (apiUrl.indexOf(key + "=") < 0) {
					if (apiUrl.indexOf("?") > 0) {
						apiUrl = apiUrl + "&" + key + "=" + value;
					} else {
						apiUrl = apiUrl + "?" + key + "=" + value;
					}
				} else {
					// 替换url 中已有的参数
					// 判断参数是否为null
					if (OkConvertUtils.isNotEmpty(value)) {
						int i = apiUrl.indexOf(key + "=");
						int i1 = apiUrl.indexOf("&", i);
						if (i1 > 0) {
							apiUrl = apiUrl.replace(apiUrl.substring(i, i1), key + "=" + value);
						} else {
							apiUrl = apiUrl.replace(apiUrl.substring(i), key + "=" + value);
						}
					}
				}
			}
			apiUrl = JmReportUtil.prepareGetUrl(apiUrl);
			apiResult = JmReportUtil.httpGet(apiUrl, token);
		} else {
			apiResult = JmReportUtil.httpPost(apiUrl, token, requestParam);
		}
		Map map = new HashMap(5);

		try {
			JSONObject jso = new JSONObject();
			if (OkConvertUtils.isNotEmpty(apiResult)) {
				jso = JSONObject.parseObject(apiResult.toString());
			}
			String dataJson = "";
			String linksJson = "";
			String total = "";
			String count = "";
			String apiConvert = jmReportDb.getApiConvert();
			if(OkConvertUtils.isEmpty(apiConvert)){
				if (jso.containsKey("data") && OkConvertUtils.isNotEmpty(jso.get("data"))) {
					dataJson = jso.get("data").toString();
				}
				if (jso.containsKey("links") && OkConvertUtils.isNotEmpty(jso.get("links"))) {
					linksJson = jso.get("links").toString();
				}
				if (jso.containsKey("total")) {
					if(jso.get("total")!=null){
						total = jso.get("total").toString();
					}else{
						total = "0";
					}
				}
				if(jso.containsKey("count")){
					if(jso.get("count")!=null){
						count = jso.get("count").toString();
					}else{
						count = "0";
					}
				}
			}else{
				//apiConvert为数据转换接口
				Object bean = JimuSpringContextUtils.getBean(apiConvert);
				if(bean!=null && bean instanceof ApiDataConvertAdapter){
					ApiDataConvertAdapter adapter = (ApiDataConvertAdapter)bean;
					dataJson = adapter.getData(jso);
					linksJson = adapter.getLinks(jso);
					total = adapter.getTotal(jso);
					count = adapter.getCount(jso);
				}else{
					throw new JimuReportException("api转换器不识别，请确认!");
				}
			}
			List listObjectSec = new ArrayList<>();
			if (OkConvertUtils.isNotEmpty(dataJson)) {
				// 如果返回的数据格式是json的话，就添加进集合里面，否则直接转化
				Object parsedData = JSON.parse(dataJson);
				if (parsedData instanceof JSONObject) {
					Map result = ((JSONObject) parsedData).toJavaObject(new TypeReference<Map<String, Object>>() {
					});
					listObjectSec.add(result);
				} else {
					listObjectSec = (List) parsedData;
				}
			}
			//查询所有链接信息，聚合返回
			List linkList = (List) JSONArray.parseObject(linksJson, List.class);
			map.put("dataList", listObjectSec);
			map.put("linkList", linkList);
			map.put("total", total);
			map.put("count", count);

			if (null != listObjectSec) {
				logger.debug("报表API请求结果返回数量：" + listObjectSec.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

}
