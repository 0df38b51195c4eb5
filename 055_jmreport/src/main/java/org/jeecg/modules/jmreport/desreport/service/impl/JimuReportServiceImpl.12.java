package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DatabaseUtil;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportCategoryDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.vo.GroupColumn;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.testdata.GenerateTestDataEnum;
import org.jeecg.modules.jmreport.desreport.util.testdata.RandomDataUtil;
import org.jeecg.modules.jmreport.dyndb.util.CountSqlBuilder;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("jimuReportServiceImpl")
@Slf4j
public class JimuReportServiceImpl implements IJimuReportService {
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
	private JimuReportShareDao jimuReportShareDao;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired
	private JimuReportCategoryDao jimuReportCategoryDao;

	@Override
    public String getDbSql(JmReportDb reportDb,JSONObject params,JSONObject paramJson,List<JmExpression> expressions,String groupField, Map<String, Object> sqlParamsMap, String dbParamType) {
		//1.实际执行sql
        String baseSql = getBaseSql(reportDb, params, sqlParamsMap, dbParamType);
		// SQL注入关键词检查
		SqlInjectionUtil.specialFilterContentForOnlineReport(reportDb.getDbSource(),baseSql);
		//2.解析查询值（查询、排序等）
        String fieldConditionString = buildFieldCondition(reportDb, paramJson, sqlParamsMap, dbParamType);
        //3.填充表达式值到condition语句
        fillExpValues(reportDb, baseSql, fieldConditionString, expressions, sqlParamsMap);

		//4.处理勾选分组字段
		String realGroupField = null;
		boolean isNoSql = jmReportDbSourceService.isNoSql(reportDb.getDbSource());
		// 判断是否为存储过程调用的SQL
		boolean isCallProcedure = OkConvertUtils.isNotEmpty(JmReportUtil.getCallProcedure(baseSql));
		if(OkConvertUtils.isNotEmpty(groupField) && !isCallProcedure && !isNoSql){
			//只处理属于当前数据集的group by字段
            String[] codeAndFieldArray = groupField.split("\\.");
            int length = 2;
            if (codeAndFieldArray.length == length && reportDb.getDbCode().equals(codeAndFieldArray[0])) {
                realGroupField = codeAndFieldArray[1];
            }
        }
		//5.确定数据库类型并拼接条件
		String dbType = reportDb.getDbSourceType();
        if (OkConvertUtils.isEmpty(dbType)) {
            String dbSource = reportDb.getDbSource();
            dbType = DatabaseUtil.getDbType(dbSource);
        }
        String executeSql = applyConditionAndOrder(baseSql, fieldConditionString, realGroupField, dbType);

		//6.拼接自定义排序
		if (!isCallProcedure) {
			executeSql = applyCustomSort(reportDb, executeSql, paramJson, dbType);
		}
		return executeSql;
    }

    /**
     * 应用自定义排序（customTableTitleSorts）到已构建好的 SQL。
     *
     * @param reportDb   当前数据集（用于匹配排序项的 dbCode）
     * @param sql        已构建好的 SQL 语句
     * @param paramJson  包含 customTableTitleSorts 的 JSON
     * @param dbType     数据库类型
     * @return 追加排序后的 SQL
     */
    private String applyCustomSort(JmReportDb reportDb, String sql, JSONObject paramJson, String dbType) {
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isEmpty(customSortFields)) {
            return sql;
        }
        boolean isSqlserver = CountSqlBuilder.isSqlServer(dbType);
        boolean sqlserverWrapped = false;
        for (Object o : customSortFields) {
            if (o == null) {
                continue;
            }
            JSONObject customSortField = (JSONObject) o;
            String dbCode = customSortField.getString("dbCode");
            if (!dbCode.equals(reportDb.getDbCode())) {
                continue;
            }
            String fieldName = customSortField.getString("field");
            String order = customSortField.getString("order");
            if (!isValidSortOrder(order)) {
                continue;
            }
            fieldName = SqlInjectionUtil.filterFieldName(fieldName);
            if (isSqlserver) {
                // SQL Server 先去掉原排序并包装成子查询，再追加排序
                if (!sqlserverWrapped && !sql.contains("jeecg_rp_temp")) {
                    try {
                        sql = MiniDaoUtil.removeOrderBy(sql);
                    } catch (Exception e) {
                        log.warn("removeOrderBy error: {}", e.getMessage());
                    }
                    sql = "select * from (" + sql + ") jeecg_rp_temp ";
                    sqlserverWrapped = true;
                }
                fieldName = "jeecg_rp_temp." + fieldName;
            }
            sql = MiniDaoUtil.addOrderBy(sql, fieldName, "asc".equalsIgnoreCase(order));
        }
        return sql;
    }

    /**
     * 在内存中按自定义排序项对数据进行排序
     */
    private List<Map<String, Object>> sortDataList(JmReportDb reportDb, JSONObject paramJson, List<Map<String, Object>> dataList) {
        return sortDataListWithNumberDetect(reportDb, paramJson, dataList, false);
    }

    /**
     * 在内存中按自定义排序项对数据进行排序，并可选地根据数据内容自动检测数字列。
     * <p>
     * 当 detectNumber=true 且排序列的非空值都是数字时，将 widgetType 设为 "number"。
     * </p>
     */
    private List<Map<String, Object>> sortDataListWithNumberDetect(JmReportDb reportDb, JSONObject paramJson, List<Map<String, Object>> dataList, boolean detectNumber) {
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isEmpty(customSortFields)) {
            return dataList;
        }
        List<GroupColumn> sortColumns = new ArrayList<>();
        for (Object o : customSortFields) {
            if (o == null) {
                continue;
            }
            JSONObject customSortField = (JSONObject) o;
            String dbCode = customSortField.getString("dbCode");
            if (!dbCode.equals(reportDb.getDbCode())) {
                continue;
            }
            String fieldName = customSortField.getString("field");
            String order = customSortField.getString("order");
            if (!isValidSortOrder(order)) {
                continue;
            }
            GroupColumn sortColumn = new GroupColumn();
            sortColumn.setSort(order);
            sortColumn.setColumn(fieldName);
            if (detectNumber && isNumericColumn(dataList, fieldName)) {
                sortColumn.setWidgetType("number");
            }
            sortColumns.add(sortColumn);
        }
        if (OkConvertUtils.isNotEmpty(sortColumns)) {
            RenderUtil.sortDataList(dataList, sortColumns);
        }
        return dataList;
    }

    /**
     * 判断指定列数据是否全部为数字。
     * <p>
     * 扫描 dataList 中指定列的所有非空值，
     * 若存在非空值且均匹配 NUMBER_PATTERN，返回 true。
     * </p>
     */
    private static boolean isNumericColumn(List<Map<String, Object>> dataList, String fieldName) {
        if (OkConvertUtils.isEmpty(dataList) || OkConvertUtils.isEmpty(fieldName)) {
            return false;
        }
        boolean hasValue = false;
        for (Map<String, Object> row : dataList) {
            Object value = row == null ? null : row.get(fieldName);
            // 跳过空值，不计入判定
            if (OkConvertUtils.isEmpty(value)) {
                continue;
            }
            if (!RegexPatterns.NUMBER_PATTERN.matcher(value.toString()).matches()) {
                return false;
            }
            hasValue = true;
        }
        // 存在非空值且都是数字
        return hasValue;
    }

    /**
     * 校验排序方向是否合法，仅允许 ASC / DESC 值
     */
    private static boolean isValidSortOrder(String order) {
        return "asc".equalsIgnoreCase(order) || "desc".equalsIgnoreCase(order);
    }

    @Override
	public void deleteById(String id) {
		//字段信息
		dbFieldDao.deleteByJmReportId(id);
		//数据集参数
		dbParamDao.deleteByJmReportId(id);
		//数据集
		reportDbDao.deleteByJmReportId(id);
		//链接
		jimuReportLinkDao.deleteByJmReportId(id);
		// 单点分享
		jimuReportShareDao.deleteByJmReportId(id);
		// 主表
		reportDao.deleteById(id);
	}

	@Override
	public List<Map<String, Object>> generateTestData(String fields) {
		List<Map<String,Object>> datas = new ArrayList<>();
		JSONArray fieldArray = JSONArray.parseArray(fields);
		for(int i=0;i<10;i++){
			Map<String,Object> valueMap = new HashMap<>();
			for (Object item: fieldArray) {
				if(OkConvertUtils.isNotEmpty(item)){
					JSONObject obj = JSONObject.parseObject(item.toString());
					String fieldName = obj.getString("fieldName");
					String widgetType = obj.getString("widgetType");
					Object testData = GenerateTestDataEnum.getTestData(fieldName);
					if(OkConvertUtils.isNotEmpty(testData)){
						valueMap.put(fieldName,testData);
					}else if("string".equals(widgetType) || "richText".equals(widgetType)){
						String value = "";
						if(i%2==0){
							value = RandomDataUtil.getRandomBoyName();
						}else{
							value = RandomDataUtil.getRandomGirlName();
						}
						valueMap.put(fieldName,value);
					}else if("number".equals(widgetType)){
						BigDecimal bigDecimal = RandomDataUtil.randomBigDecimal(0, 100000);
						valueMap.put(fieldName,bigDecimal);
					}else if("date".equals(widgetType)){
						String value = RandomDataUtil.getRandomTime();
						valueMap.put(fieldName,value);
					}else{
						String value = "";
						if(i%2==0){
							value = RandomDataUtil.getRandomBoyName();
						}else{
							value = RandomDataUtil.getRandomGirlName();
						}
						valueMap.put(fieldName,value);
					}
				}
			}
			datas.add(valueMap);
		}
		return datas;
	}

	@Override
	public Integer getCount() {
		return reportDao.getCount(null);
	}

	@Override
	public Integer getSubmitFormCount() {
		return reportDao.getCount(1);
	}

	@Override
	public boolean izAllowDesignAndView(HttpServletRequest request) {
		String[] roles = jimuTokenClient.getRoles(request);
		if (DatabaseUtil.hasAnyRole(roles, JmConst.ALLOW_DESIGN_AND_VIEW_ROLE)) {
			return true;
		}
		return false;
	}

	/**
	 * 校验是否有查看权限
	 */
	@Override
	public boolean izAllowView(HttpServletRequest request) {
		String[] roles = jimuTokenClient.getRoles(request);
		if (DatabaseUtil.hasAnyRole(roles, JmConst.ALLOW_VIEW_ROLE)) {
			return true;
		}
		return false;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void clearRecycleBin(HttpServletRequest request) {
		//设置租户id
		//设置用户账号
		String username = "";
		String tenantId = "";
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			username = jimuTokenClient.getUsername(request);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			tenantId = jimuTokenClient.getTenantId();
		}
		List<String> categoryIds = jimuReportCategoryDao.selectDelReportIds(username,tenantId);
		if(!CollectionUtils.isEmpty(categoryIds)){
			throw new JimuReportException(JimuI18nUtils.get("jm.api.clearBinHasFolder","清空回收站时，不允许存在文件夹！"));
		}
		List<String> reportIds = reportDao.selectDelReportIds(username,tenantId);
		if(!CollectionUtils.isEmpty(reportIds)){
			//删除报表相关信息
			dbFieldDao.deleteByJmReportIds(reportIds);
			dbParamDao.deleteByJmReportIds(reportIds);
			reportDbDao.deleteByJmReportIds(reportIds);
			jimuReportLinkDao.deleteByJmReportIds(reportIds);
			jimuReportShareDao.deleteByJmReportIds(reportIds);
			reportDao.deleteByReportIds(reportIds);
		}
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public JimuReport editEnhance(JSONObject obj) {
		String cssStr = obj.getString("cssStr");
		String jsStr = obj.getString("jsStr");
		String id = obj.getString("id");
		obj.getInteger("updateCount");
		JimuReport rp = reportDao.get(id);
		if (rp == null) {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.reportNotExist2","报表不存在!"));
		}
		rp.setJsStr(jsStr);
		rp.setCssStr(cssStr);
		rp.setPyStr(obj.getString("pyStr"));
		reportDao.update(rp);
		return rp;
	}

	@Override
    public void updateNameById(JimuReport report){
        JimuReport jimuReport = reportDao.get(report.getId());
        if (null == jimuReport) {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.renameReportNotFound","更新名称失败，未找到报表信息！"));
		} else {
			JmReportUtil.checkReportName(report.getName());
			JimuReport jm = new JimuReport();
            jm.setId(report.getId());
            jm.setName(report.getName());
            this.updateById(jm);
        }
    }

	private void deleteCategoryTree(JimuReportCategory reportCategory) {
		if (null != reportCategory) {
			List<String> childrenReportCategories = jimuReportCategoryDao.getIdsByParentId(reportCategory.getId());
			if (!CollectionUtils.isEmpty(childrenReportCategories)) {
				jimuReportCategoryDao.deleteBatch(childrenReportCategories);
				jimuReportCategoryDao.completelyDeleteByCategoryIds(childrenReportCategories);
				for (int i=0; i<childrenReportCategories.size(); i++) {
					JimuReportCategory jimuReportCategory = jimuReportCategoryDao.get(childrenReportCategories.get(i));
					deleteCategoryTree(jimuReportCategory);
				}
			}
		}
	}

	/**
	 * 从扩展参数中获取查询条件的值
	 */
	private String resolveParamValue(String searchFormat,
									 String params,
									 String defValue,
									 String type,
									 String name,
									 Integer mode) {
		if (OkConvertUtils.isNotEmpty(params)) {
			JSONObject jsonObject = JSONObject.parseObject(params);
			if (jsonObject.containsKey(name)) {
				if ("date".equals(type)) {
					if (OkConvertUtils.isEmpty(searchFormat)) {
						searchFormat = "yyyy-MM-dd";
					}
					try {
						String value = jsonObject.getString(name);
						Date date = DateUtils.parseDate(value, searchFormat);
						defValue = DateUtils.formatDate(date, searchFormat);
					} catch (ParseException e) {
						log.error("日期格式化失败:{}", e.getMessage(), e);
					}
				} else {
					defValue = jsonObject.getString(name);
				}
			}
		}
		return defValue;
	}

	/**
	 * 检查查询返回数据是否超过系统上限，超限时清理内存并抛出业务异常
	 * <p>用于"无分页查询"场景下防止 OOM</p>
	 * @param dataList 查询结果列表
	 * @param maxRows 最大允许行数
	 * @param biz 场景标识，用于日志
	 * @param reportId 报表ID，用于日志定位
	 * @throws JimuReportException 当数据量超过 maxRows 时抛出
	 */
	private void checkRowLimit(List<Map<String, Object>> dataList, int maxRows, String biz, String reportId) {
		if (OkConvertUtils.isEmpty(dataList)) {
			return;
		}
		if (dataList.size() > maxRows) {
			int dataSize = dataList.size();
			// 及时清空引用列表并请求 GC，避免超限结果继续占用堆内存
			dataList.clear();
			System.gc();
			String errorMsg = JimuI18nUtils.getAndReplace("jm.api.noPageTooMany", "无分页查询，数据量超限！查询返回 {0} 条记录，超过系统限制 {1} 条。", dataSize, maxRows);
			log.warn("------报表【{}】{} 数据量超限警告：查询返回 {} 条记录，超过系统限制 {} 条。建议：1）开启分页模式；2）调整配置参数 jeecg.jmreport.maxDataRows（默认10万）",
					reportId, biz, dataSize, maxRows);
			throw new JimuReportException(errorMsg);
		} else {
			log.info("------报表【{}】{} 查询数据量: {} 条", reportId, biz, dataList.size());
		}
	}

	/**
	 * 收集报表单元格 fillForm 中使用的字典 code（仅 dataSource=dict，排除系统字典）
	 */
	public static Set<String> collectDictCodes(JSONObject jsonObject) {
		Set<String> dictCodes = new LinkedHashSet<>();
		JSONObject rows = jsonObject == null ? null : jsonObject.getJSONObject("rows");
		if (rows == null) {
			return dictCodes;
		}
		for (Object r : rows.values()) {
			JSONObject row = r instanceof JSONObject ? (JSONObject) r : null;
			JSONObject cells = row == null ? null : row.getJSONObject("cells");
			if (cells == null) {
				continue;
			}
			for (Object c : cells.values()) {
				JSONObject cell = c instanceof JSONObject ? (JSONObject) c : null;
				JSONObject fillForm = cell == null ? null : cell.getJSONObject("fillForm");
				if (fillForm == null) {
					continue;
				}
				String dictCode = fillForm.getString("dictCode");
				if (OkConvertUtils.isEmpty(dictCode)) {
					continue;
				}
				if ("dict".equals(fillForm.getString("dataSource")) && !"sys".equals(fillForm.getString("dictType"))) {
					dictCodes.add(dictCode);
				}
			}
		}
		return dictCodes;
	}
}
