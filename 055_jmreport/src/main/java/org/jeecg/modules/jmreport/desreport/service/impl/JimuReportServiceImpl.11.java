package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>积木报表组件Service接口实现类</p>
 * 
 */
@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    /** SQL 中 ${...} 占位符 */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    private static final ThreadLocal<Map<String, String>> THREAD_LOCAL_MAP = new ThreadLocal<>();

	/**
     * ORDER BY: 支持 "field" / "field asc" / "t.field" / "t.field desc" 的逗号组合，方向仅允许 asc/desc
     * LIMIT 只接受数字（或逗号分隔的两个数字）
     * 每个字段的点号分段各自做 SQL 注入过滤（SqlInjectionUtil.filterIdentifier），方向关键字保持裸值
     */
    private String parseOrderOrLimit(String position,String value){
        if(OkConvertUtils.isEmpty(value) || value.trim().isEmpty()){
            return null;
        }
        String val = value.trim();
        if("LIMIT".equals(position)){
            // Accepts "10" or "0, 20". Whitespace is removed afterwards, so "0 , 20" returns
            // "0,20".
            if(!val.matches("\\d+(\\s*,\\s*\\d+)?")){
                throw new JimuReportException(1001,"分页参数只允许数字，实际值: "+value);
            }
            return val.replaceAll("\\s+","");
        }else{
            StringBuilder sb = new StringBuilder();
            // Blank pieces between commas are skipped. Output fields are joined with ", ", and a
            // direction, if present, follows its field after one space.
            for(String item : val.split(",")){
                String seg = item.trim();
                if(seg.isEmpty()){continue;}
                String[] parts = seg.split("\\s+");
                if(parts.length>2){
                    throw new JimuReportException(1001,"排序参数格式不合法，实际值: "+value);
                }
                // field 或 table.field，最多两级；每级独立过滤
                String[] segments = parts[0].split("\\.",-1);
                // The -1 limit keeps empty pieces, so "t." or ".name" gives two segments and the
                // empty one still goes through filterIdentifier instead of being dropped. Three or
                // more segments, as in "a.b.c", are rejected.
                if(segments.length>2){
                    throw new JimuReportException(1001,"排序字段最多支持一级限定，实际值: "+value);
                }
                StringBuilder field = new StringBuilder();
                for(String one : segments){
                    if(field.length()>0){field.append('.');}
                    field.append(SqlInjectionUtil.filterIdentifier(one));
                }
                if(sb.length()>0){sb.append(", ");}
                sb.append(field);
                if(parts.length==2){
                    // Case of the direction is ignored on input, so "DESC" passes and is emitted
                    // as "desc".
                    String dir = parts[1].toLowerCase();
                    if(!"asc".equals(dir) && !"desc".equals(dir)){
                        throw new JimuReportException(1001,"排序方向只允许 asc/desc，实际值: "+value);
                    }
                    sb.append(" ").append(dir);
                }
            }
            // Input made only of commas or spaces ends here and yields null, the same as empty
            // input.
            if(sb.length()==0){return null;}
            return sb.toString();
        }
    }

    /**
     * SQL 中残留的 ${...} 若不是函数调用，说明参数未声明，拒绝执行
     */
    private void checkUndeclaredPlaceholders(String sql) {
        if (OkConvertUtils.isEmpty(sql)) {
            return;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(sql);
        while (matcher.find()) {
            String inner = matcher.group(1).trim();
            // Only a remaining ${...} that starts like a call passes, e.g. ${sysDate()} or
            // ${fn.x(a)}. ${id}, ${a b} or an empty ${} throws. Because the pattern stops at the
            // first }, a nested } ends the match early.
            if (!inner.matches("[a-zA-Z_][a-zA-Z0-9_.]*\\s*\\(.*")) {
                log.error("SQL存在未声明的参数占位符，拒绝执行: {}", inner);
                throw new JimuReportException(1001,
                        "SQL存在未声明的参数占位符${" + inner + "}，请先在数据集中声明该参数");
            }
        }
    }

    @Autowired
    private JimuReportDbParamDao dbParamDao;

    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize,Boolean izFolder) {
        JimuReport report = new JimuReport();
        List<String> typeList = new ArrayList<String>();
        String parentId = "";
        // Type "0" or empty means no type filter.
        if (OkConvertUtils.isNotEmpty(type) && !"0".equals(type) ) {
            typeList.add(type);
        }

        if (OkConvertUtils.isNotEmpty(name)) {
            // The name is wrapped in % for a LIKE match anywhere in the report name.
            report.setName("%" + name + "%");
        }
        // In "created" mode the list is limited to reports of the current account.
        if("created".equals(jmBaseConfig.getSaasMode())) {
            String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
            report.setCreateBy(userName);
        }
        // 如果是多租户系统
        if("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            report.setTenantId(tenantId);
        }
        // The recycle bin lists reports whose delete flag is set. Every other type lists those not
        // deleted.
        if("recycleBin".equals(type)) {
            report.setDelFlag(ReportConstants.ACTIVATED);
        }else {
            report.setDelFlag(ReportConstants.UN_ACTIVATED);
        }

        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        String submitForm = request.getParameter("submitForm");
        if(OkConvertUtils.isNotEmpty(submitForm)){
        	report.setSubmitForm(OkConvertUtils.getInt(submitForm, 0));
        }
        String sortBy = request.getParameter("sortBy");
        MiniDaoPage page;
        if(izFolder==false) {
            page=reportDao.pageList(report, pageNo, pageSize, null, sortBy);
        }else{
            // A name search inside folder view ignores the type filter and searches all types.
            if(OkConvertUtils.isNotEmpty(name)) {
                page=reportDao.pageList(report, pageNo, pageSize, null, sortBy);
            }else {
                page=reportDao.pageList(report, pageNo, pageSize, typeList, sortBy);
            }
        }
        fillRealnames(page.getResults());
		JmPage jmPage = PageConvertUtil.toJmPage(page);
        return Result.OK(jmPage);
    }

    /**
     * 批量填充 createByName / updateByName,单次调用
     */
    private void fillRealnames(List<JimuReport> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The set keeps each account once across creator and updater, so the name lookup is a
        // single call.
        Set<String> usernames = new LinkedHashSet<>();
        for (JimuReport item : list) {
            if (OkConvertUtils.isNotEmpty(item.getCreateBy())) {usernames.add(item.getCreateBy());}
            if (OkConvertUtils.isNotEmpty(item.getUpdateBy())) {usernames.add(item.getUpdateBy());}
        }
        Map realnameMap = jimuTokenClient.getRealnameByUsernames(new ArrayList<>(usernames));
        if (realnameMap.isEmpty()) {
            return;
        }
        // Accounts missing from the returned map get a null display name.
        for (JimuReport item : list) {
            if (item.getCreateBy() != null) {
                item.setCreateByName((String) realnameMap.get(item.getCreateBy()));
            }
            if (item.getUpdateBy() != null) {
                item.setUpdateByName((String) realnameMap.get(item.getUpdateBy()));
            }
        }
    }

    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize, Boolean izFolder) {
        JimuReport report = new JimuReport();
        List<String> typeList = new ArrayList<String>();
        if (OkConvertUtils.isNotEmpty(name)) {
            report.setName("%" + name + "%");
        }
        report.setDelFlag(ReportConstants.UN_ACTIVATED);
        report.setTemplate(JmConst.TEMPLATE_FLAG_1);
        // 这里没有传 createBy tenantId
        MiniDaoPage page= reportDao.pageList(report, pageNo, pageSize, typeList, null);

        fillRealnames(page.getResults());
		JmPage jmPage = PageConvertUtil.toJmPage(page);
        return Result.OK(jmPage);
    }


    /* 根据字段的字典配置获取API字典 */
    public List<JmDictModel> getDictByField(JmReportDbField dbField){
        return getApiDictValue2(dbField.getDictCode(),dbField.getFieldName());
    }

    // 报表API获取api字典
    public List<JmDictModel> getApiDictValue2(String apiUrl, String dbFieldName) {
        log.debug("报表API getApiDictValue(获取api字典)");
        log.debug("报表API getApiDictValue(获取api字典)原始api ="+apiUrl);

        //param: 拼接请求token
        String token = jimuTokenClient.getToken();
        Map systemParam = jimuTokenClient.getUserInfo(token);
        apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam, jmBaseConfig.getApiBasePath());
        // Single quotes are removed from the resolved URL, including any that came from
        // substituted values.
        if(apiUrl.contains("'")){
            apiUrl = apiUrl.replace("'", "");
        }

        // queryAll is appended only together with dictCode, so "&" is always right at that point.
        if (dbFieldName != null && !"".equals(dbFieldName)) {
            if (apiUrl.contains("?")) {
                apiUrl = apiUrl + "&dictCode=" + dbFieldName;
            } else {
                apiUrl = apiUrl + "?dictCode=" + dbFieldName;
            }
            apiUrl = apiUrl + "&queryAll=true";
        }
        log.debug("报表API getApiDictValue(获取api字典)替换参数后的api ="+apiUrl);
        try {
            String apiResult = JmReportUtil.requestApi(apiUrl, (String)null);
            JSONArray jsonArray = JSONObject.parseArray(apiResult);
            List<JmDictModel> list = new ArrayList<>();
            for (int i1 = 0; i1 < jsonArray.size(); i1++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i1);
                Object text = jsonObject.get("text");
                Object value = jsonObject.get("value");
                // A single entry lacking text or value discards the whole list. Null is returned,
                // just as for any request or parse error below.
                if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(value)) {
                    return null;
                }
                JmDictModel dictModel = new JmDictModel();
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
            log.debug("报表API 请求结果返回数量："+list.size());
            return list;
        } catch (Exception e) {
            return null;
        }
    }
    
    //报表sql本地字典查询
    public List<JmDictModel> getLocalDictValues(JmReportDbField temp,List<Map<String, Object>> dataLs) {
    	Integer searchFlag = temp.getSearchFlag();
        Integer searchMode = temp.getSearchMode(); 
    	String fieldName = temp.getFieldName();
		if (ReportConstants.SEARCH_FLAG_ON.equals(searchFlag) && !ReportConstants.SEARCH_MODE_NO_DICT.equals(searchMode)) {
			List<JmDictModel> list = new ArrayList<>();
			for (Map<String, Object> map : dataLs) {
				for (String key : map.keySet()) {
					// Only the map key is lowercased, so fieldName has to be lowercase to match.
					// Repeated values are added once per row.
					if (key.toLowerCase().equals(fieldName)){
						String value = String.valueOf(map.get(key));
						if(OkConvertUtils.isNotEmpty(value)) {
							JmDictModel dictModel = new JmDictModel();
							dictModel.setText(value);
							dictModel.setValue(value);
							list.add(dictModel);
						}
					}
				}
			}
			return list;
		}
		// Null, rather than an empty list, means the field is not searchable or uses no-dictionary
		// mode.
		return null;
    }
    
    public List<JmDictModel> toDictModels(List<Map<String, Object>> dataLs) {
    	List<JmDictModel> list = new ArrayList<>();
        for (Map<String, Object> map : dataLs) {
            JmDictModel dictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            // Rows lacking text or value are skipped here, unlike the API variant, which drops the
            // whole list.
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)) {
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
        }
        return list;
    }
    
    
    public String toLowerKeyJsonList(List<Map<String, Object>> list) {
    	List<String> lists = new ArrayList<String>();
		for (Map<String, Object> map : list) {
			Map<String, Object> lowerKeyMap = new LinkedHashMap<String, Object>(map.size());
			// Keys differing only in case collide after lowercasing, and the one iterated later
			// wins.
			map.forEach((key, value) -> lowerKeyMap.put(key == null ? null : key.toLowerCase(),value));
			String json = JSONObject.toJSONString(lowerKeyMap);
			lists.add(json);
		}
		if(lists.size()>0) {
			// Each element is already JSON text, so List.toString yields a JSON array, e.g.
			// [{"a":1}, {"a":2}]. An empty input list returns null.
			String s = lists.toString();
			return s;
		}
		return null;
    }
    
    

	/**
	 * 构建请求返回数据
	 * @param db
	 * @param paramJson
	 * @param expList
	 * @return
	 */
	private ReportDbInfo handleJavaBeanDataSource(JmReportDb db, JSONObject paramJson, List<JmExpression> expList){
		ReportDbInfo info = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
		
		//构造请求java的参数
		String dbCode = db.getDbCode();
		Map param = new HashMap(5);
		List<JmReportDbParam> paramList = this.dbParamDao.list(db.getId());
		List<String> paramNameList = new ArrayList<>();
		paramNameList.add("pageNo");
		paramNameList.add("pageSize");
		paramNameList.add("printAll");
		if(JmReportUtil.isNotEmpty(paramList)){
			for(JmReportDbParam temp : paramList){
				paramNameList.add(temp.getParamName());
				String defValue = temp.getParamValue();
				// 有默认值时先放入默认值
				if(defValue!=null && !"".equals(defValue)){
					param.put(temp.getParamName(), defValue);
				}
			}
		}
		Iterator it = paramJson.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object obj = paramJson.get(key);
			if(obj==null){
				continue;
			}
			// A key prefixed "dbCode__" is stripped to the bare name and accepted whether or not
			// that name is declared.
			if (key.startsWith(dbCode)) {
				key = key.replace(dbCode+"__", "");
				param.put(key, obj);
			} else {
				// 只接收已声明的参数
				if (paramNameList.indexOf(key) >= 0) {
					param.put(key, obj);
				}
			}
		}
		
		//调用javabean接口
		String javaType = db.getJavaType();
		String javaValue = db.getJavaValue();
		IDataSetFactory factory = JmReportUtil.getDataSetFactory(javaType,javaValue);
		// Without a factory the info is returned with no list.
		if(factory==null){return info;}

        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isNotEmpty(customSortFields)) {
            param.put("customTableTitleSorts", customSortFields);
        }


		/**
		 * 1.判断是否含有分页
		 */
		if(String.valueOf(1).equals(db.getIsPage())) {
			JmPage page = factory.createPageData(param);
			info.setList(page.getRecords());
			// The page count goes to total and the record count goes to count.
			info.setTotal(page.getPages());
			info.setCount(page.getTotal());

			/**
			 * 2.是否包含表达式
			 */
			if (this.hasExpressionFor(dbCode, expList)) {
				// 分页查询时，getExpData可能是空的，导致表达式无法计算，这里把所有数据都查询出来
				// 如果实现了自定义的表达式计算方法，就使用该方法
				Map javabeanExpData = page.getExpData();
				List<Map<String,Object>> allDataList = null;
				// When printing all, the rows already returned stand in for the full data set.
				if (OkConvertUtils.isNotEmpty(param.get("printAll"))) {
					// 打印全部时
					allDataList = info.getList();
				} else {
					// 非打印全部时，javabeanExpData为空时还是手动计算
					if (OkConvertUtils.isEmpty(javabeanExpData) || this.hasGroupRightExpression(dbCode, expList)) {
						// Group-right expressions always need every row, so all pages are fetched
						// even when the factory supplied expression data.
						allDataList = this.queryAllPageData(factory, param, dbCode, page.getTotal());
					}
				}
				this.fillExpressionValues(dbCode, expList, allDataList, javabeanExpData);
			}
		}else {
			List<Map<String,Object>> list = factory.createData(param);
			info.setList(list);
			
			/**
			 * 2.是否包含表达式
			 */
			this.fillExpressionValues(dbCode, expList, list, null);
		}
		if(null!= info.getList()){
			List<Map<String,Object>> dataList2 = info.getList();
			replaceDbCode(db,dataList2);
			info.setList(dataList2);
		}
		return info;
	}

	private String appendUrlParam(String apiUrl, String condition, String paramStr) {
        if(OkConvertUtils.isNotEmpty(condition)){
            if (apiUrl.contains("?")) {
                apiUrl = apiUrl + "&" + paramStr;
            } else {
                apiUrl = apiUrl + "?" + paramStr;
            }
        }
        return apiUrl;
    }

	/**
	 * 获取api请求参数
	 * @param printAll
	 * @param groupField
	 * @return
	 */
	@Override
	public JSONObject getApiRequestParams(JmReportDb db, Map<String,JSONObject> reportDbParams, String printAll, String groupField) {
		String dbCode = db.getDbCode();
		String apiUrl = db.getApiUrl();
		JSONObject dbParamJson = new JSONObject();
		JSONObject requestParam = new JSONObject();
		JSONObject sharedParams = reportDbParams.get("shared_query_param");
		JSONArray customSortFields = sharedParams.getJSONArray("customTableTitleSorts");
		if (OkConvertUtils.isNotEmpty(customSortFields)) {
			String customSortJsonStr = customSortFields.toJSONString();
			// The sort JSON is URL-encoded so it can travel as a single query value.
			customSortJsonStr = URLEncoder.encode(customSortJsonStr);
			requestParam.put("customTableTitleSorts", customSortJsonStr);
		}
		JSONObject jsonObject = reportDbParams.get(dbCode);
		// 如果是分页的，还应该传入pageSize和pageNo两个参数
		String isPage = db.getIsPage();

        //跟随分页参数
        String[] pageArgNames={"pageNo","pageSize","currentPageNo","currentPageSize"};
        for(String argName:pageArgNames){
            if(sharedParams.containsKey(argName)){
                requestParam.put(argName,sharedParams.get(argName));
            }
        }

		// A non-paged dataset always gets page 1 with size 10000, overriding any shared page
		// arguments.
		if ("0".equals(isPage) || OkConvertUtils.isEmpty(isPage)) {
			requestParam.put("pageNo", 1);
			requestParam.put("pageSize", 10000);
		}
		// A paged dataset falls back to size 10 only when no pageSize was shared.
		if("1".equals(isPage) && !requestParam.containsKey("pageSize")){
			requestParam.put("pageSize",10);
		}
		List<JmReportDbParam> paramList = this.dbParamDao.list(db.getId());
		if(JmReportUtil.isNotEmpty(paramList)){
			// 取值优先级：数据集参数 > 共享参数 > 默认值
			for(JmReportDbParam temp : paramList){
				String name = temp.getParamName();
				String value = temp.getParamValue();
				if(sharedParams.containsKey(name)){
					value = sharedParams.getString(name);
				}
				if(jsonObject.containsKey(name)){
					value = jsonObject.getString(name);
				}
				dbParamJson.put(name, value);
				requestParam.put(name, value);
			}
		}
		Iterator it = dbParamJson.keySet().iterator();
		String apiMethod = db.getApiMethod();
		while (it.hasNext()) {
			String paramName = (String) it.next();
			String value = dbParamJson.getString(paramName);
			if (apiUrl.indexOf(paramName)>0) {
				if (OkConvertUtils.isEmpty(value)) {
					value = "";
				}
				// 先替换带引号的 '${参数}'，再替换 ${参数}
				apiUrl = apiUrl.replace("'${" + paramName + "}'", value);
				apiUrl = apiUrl.replace("${" + paramName + "}", value);
				if("0".equals(apiMethod)){
					// get请求参数已拼在路径里，不再放入请求参数
					requestParam.remove(paramName);
				}
			}

		}
        //增加是否打印全部标识
        apiUrl = appendUrlParam(apiUrl,printAll,"printAll=true");
        //增加分组字段
        apiUrl = appendUrlParam(apiUrl,groupField,"groupField="+groupField);
		// db itself is modified, so later readers of getApiUrl see the substituted URL with
		// printAll and groupField appended.
		db.setApiUrl(apiUrl);
		//模糊查询参数格式处理
		JSONObject queryParam = reportDbParams.get(dbCode);
		// 预建模糊字段名集合
		Set<String> fuzzyFieldNames = new HashSet<>();
		List<JmReportDbField> apiDbFieldList = this.dbFieldDao.listByDbId(db.getId());
		if (JmReportUtil.isNotEmpty(apiDbFieldList)) {
			for (JmReportDbField f : apiDbFieldList) {
				if (JmConst.QUERY_MODE_FUZZY.equals(f.getSearchMode()) && OkConvertUtils.isNotEmpty(f.getFieldName())) {
					fuzzyFieldNames.add(f.getFieldName());
				}
			}
		}
		// These dataset values are put last, so they overwrite page arguments and declared
		// parameters of the same name.
		for (String key : queryParam.keySet()) {
			Object val = queryParam.get(key);
			// 模糊字段值以 * 包裹时去掉 *
			if (val instanceof String && fuzzyFieldNames.contains(key)) {
				String strVal = (String) val;
				// "*abc*" becomes "abc" and "**" becomes "". A lone "*" is too short and is kept
				// as it is.
				if (strVal.length() >= 2 && strVal.startsWith("*") && strVal.endsWith("*")) {
					val = strVal.substring(1, strVal.length() - 1);
				}
			}
			requestParam.put(key, val);
		}
		log.info("API数据集[{}] 请求地址={}，请求参数={}",dbCode,db.getApiUrl(),requestParam);
		return requestParam;
	}

	/**
	 * 将前台所有参数根据dbCode分组
	 *
	 * @param paramJson
	 * @param dbList
	 * @return
	 */
	private  Map<String, JSONObject> splitParamsByDb(List<JmReportDb> dbList, JSONObject paramJson) {
		Map<String, JSONObject> map = new HashMap<>(5);
		// 自定义排序、API请求的分页等共享字段
		JSONObject sharedQueryParams = OkConvertUtils.jsonDeepClone(paramJson);
		for (JmReportDb db : dbList) {
			String dbCode = db.getDbCode();
			JSONObject json = new JSONObject();
			Iterator it = paramJson.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String keyPrefix = dbCode + "__";
				if (key.startsWith(keyPrefix)) {
					// With dbCode "ds1", the key "ds1__name" is stored as "name" under "ds1".
					String realKey = key.replace(keyPrefix, "");
					json.put(realKey, paramJson.get(key));
					sharedQueryParams.remove(key);
				}
			}
			// Every dataset gets an entry, even an empty one, so the get(dbCode) lookups in
			// getApiRequestParams return an object for listed datasets.
			map.put(dbCode, json);
		}
		/**
		 * 剩下的为共享参数，自定义排序和API接口分页字段可以从此获取
		 */
		map.put("shared_query_param", sharedQueryParams);
		return map;
	}
	
	public void handleException(Exception e) {
		log.warn(e.getMessage(), e);
		// Only the message text is checked, so any exception whose message contains this phrase is
		// reported as an SQL syntax error.
		if (e.getMessage() != null && e.getMessage().contains("bad SQL grammar")) {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlSyntaxError","SQL语法错误,请查看后台日志"));
		}
		throw new JimuReportException(e.getMessage());
	}
}
