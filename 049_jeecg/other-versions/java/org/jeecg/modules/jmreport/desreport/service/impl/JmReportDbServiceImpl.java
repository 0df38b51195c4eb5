/*
 * Spring service for report datasets with their fields and parameters, database and file data
 * sources, and links to shared datasets. Saving a dataset writes its row first, so a new one gets
 * its id, and then replaces its fields and parameters. Links to shared datasets are separate type
 * "4" rows that copy the shared settings and are overlaid with the shared data when read. Queries
 * are routed by data source kind: run SQL, NoSQL, Calcite over uploaded files, the system database
 * through the DAO, or a dynamic JDBC source. parseReportSql reads a single row, or parses the SQL
 * text, to derive field lists, which saveSingleFilesDataset stores. A report's file data source
 * keeps its table list as JSON in dbUrl and its upload folder in dbDriver, and the add and remove
 * methods keep that list and the files on disk in step.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.github.promeg.pinyinhelper.Pinyin;

import javax.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.modules.jmreport.common.constant.DesformConstants;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.CodeSuffixGenerator;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportCommonUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.handlers.JimuFileUploadHandler;
import org.jeecg.modules.jmreport.desreport.model.FilesDsTable;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecg.modules.jmreport.desreport.util.PatternConstants;
import org.jeecg.modules.jmreport.desreport.util.ReportQueryUtil;
import org.jeecg.modules.jmreport.desreport.util.SqlFieldParser;
import org.jeecg.modules.jmreport.desreport.util.UploadFileValidator;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.DbTypeUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: report datasets, data sources and file datasets
 */
@Service("jmReportDbServiceImpl")
@Slf4j
public class JmReportDbServiceImpl implements IJmReportDbService {
    /**
     * Matches runs of CJK ideographs in the range U+4E00 to U+9FA5. It is used to detect Chinese
     * field names of file datasets and to find the runs that are turned into pinyin.
     */
    private static final Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");
    @Autowired
    private IJmReportDbParamService jmReportParamService;
    @Autowired
    private IJmReportDbFieldService reportDbFieldService;

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    @Autowired
    private DynamicDbUtil jmreportDynamicDbUtil;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JimuReportDbDao reportDbDao;

    @Autowired
    private JimuReportDbParamDao dbParamDao;

    /**
     * Builds the final dataset SQL, with its parameters and shared query values, before
     * qurestechSql runs it.
     */
    @Autowired
    private IJimuReportService jimuReportService;

    /**
     * Optional and resolved lazily, so it may be null when no such bean exists; only the NoSQL and
     * file data source branches call it.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;

    /**
     * Base path prepended to the URL of API datasets
     */
    @Value(value = "${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    // tenant mode and firewall settings
    @Autowired
    private JmReportBaseConfig reportBaseConfig;

    @Autowired
    JimuFileUploadHandler jimuFileUploadHandler;

    @Autowired
    private JmReportUploadConfig jmReportUploadConfig;

    /**
     * Saves a dataset configuration
     * @param reportDb
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JmReportDb saveDb(JmReportDb reportDb) {
        // only one paged dataset per report: clear the page flag of the others
        if (String.valueOf(1).equals(reportDb.getIsPage())) {
            // When this dataset is the paged one, every dataset of the report is first saved with
            // isPage "0". This dataset is saved afterwards with its own flag, so at most one
            // dataset of the report ends up paged.
            reportDbDao.selectList(reportDb.getJimuReportId()).forEach(pageDb->{
                pageDb.setIsPage("0");
                if(OkConvertUtils.isEmpty(pageDb.getDbSource())){
                    pageDb.setDbSource("");
                }
                saveOrUpdateDb(pageDb);
            });
        }
        // database datasets: store the database type of the data source
        if ("0".equals(reportDb.getDbType()) || "5".equals(reportDb.getDbType()) ){
            // For database-backed types "0" and "5", the database type is taken from the data
            // source's JDBC URL; when that yields nothing, it is looked up by using the source
            // value as a data source key. Without a data source, the system database type is
            // stored and the source is set to "".
            String dbSource = reportDb.getDbSource();
            if(OkConvertUtils.isNotEmpty(dbSource)){
                JmReportDataSource byId = jmReportDbSourceService.getById(dbSource);
                if(byId!=null){
                    reportDb.setDbSourceType(MiniDaoUtil.getDbType(byId.getDbUrl()));
                }
                if(OkConvertUtils.isEmpty(reportDb.getDbSourceType())){
                    reportDb.setDbSourceType(jmReportDbSourceService.getByDbKey(dbSource).getDbType());
                }
            }else{
                // no data source: use the type of the system database
                String databaseType = ReportCommonUtil.getDatabaseType();
                reportDb.setDbSourceType(databaseType);
                reportDb.setDbSource("");
            }
        }
         // Saved before the fields and parameters because a new dataset only receives its id here,
         // and those rows reference it.
         saveOrUpdateDb(reportDb);
        // a dataset that references a shared dataset
        if (OkConvertUtils.isNotEmpty(reportDb.getJimuSharedSourceId())){
            // For a dataset that references a shared dataset, the shared dataset's properties, its
            // id included, are copied onto the returned object while the local code is kept. The
            // method returns before the field and parameter replacement, so those stay as they
            // are.
            JmReportDb dbById = reportDbDao.get(reportDb.getJimuSharedSourceId());
            String dbCode = dbById.getDbCode();
            BeanUtils.copyProperties(dbById,reportDb);
            reportDb.setDbCode(dbCode);
            return reportDb;
        }
        // replace the dataset fields
        String id = reportDb.getId();
        // Delete-then-insert makes the stored fields exactly the submitted list; an empty or null
        // list leaves the dataset with no fields. This runs in the method's transaction, so a
        // later failure also rolls back the delete.
        reportDbFieldService.deleteByReportId(id);
        List<JmReportDbField> fieldList = reportDb.getFieldList();
        if (ReportQueryUtil.isNotEmptyList(fieldList)) {
            for (JmReportDbField field : fieldList) {
                field.setJimuReportDbId(id);
            }
            reportDbFieldService.saveOrUpdateBatch(fieldList);
        }

        // replace the dataset parameters: delete the old ones, then add all
        jmReportParamService.deleteByReportId(id);
        List<JmReportDbParam> paramList = reportDb.getParamList();
        if (ReportQueryUtil.isNotEmptyList(paramList)) {
            for (JmReportDbParam param : paramList) {
                param.setJimuReportHeadId(id);
                // Parameters without a search flag are saved with 0.
                if(param.getSearchFlag()==null){
                    param.setSearchFlag(0);
                }
            }
            jmReportParamService.saveOrUpdateBatch(paramList);
        }
        return reportDb;
    }

    /**
     * Builds the field tree of the report's datasets
     * @param reportId
     * @return
     */
    @Override
    public List<List<Map>> fieldTree(String reportId) {
        // Returns one single-element list per dataset. Each holds a tree node with the dataset's
        // id, code, type and flags, with its fields as children.
        List<List<Map>> re = new ArrayList();
        JmReportDb tempRepDb = new JmReportDb();
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        if (ReportQueryUtil.isNotEmptyList(dbList)) {
            for (JmReportDb db : dbList) {
                String reportDbCode = db.getDbCode();
                // For a type "4" dataset linked to a shared dataset, the shared dataset's
                // properties, id included, overwrite the local ones except the code. As a result,
                // the fields loaded below by id are the shared dataset's fields.
                if("4".equals(db.getDbType()) && OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())){
                    // referenced shared dataset
                    JmReportDb dbById = reportDbDao.get(db.getJimuSharedSourceId());
                    if (null!=dbById){
                        BeanUtils.copyProperties(dbById,db);
                        db.setDbCode(reportDbCode);
                        db.setIzSharedSource(1);
                    }
                }
                List<Map> inineList = new ArrayList();
                Map<String, Object> map = new HashMap<String, Object>(5);
                map.put("dbId", db.getId());
                map.put("expand",true);
                map.put("title",db.getDbChName());
                map.put("code", db.getDbCode());
                map.put("type", db.getDbType());
                map.put("isList", db.getIsList());
                map.put("izSharedSource", db.getIzSharedSource());

                // fields of the dataset in the format the front end expects
                List<JmReportDbField> fields = reportDbFieldService.getByDbId(db.getId());
                List<Map<String, Object>> filTitleList = new ArrayList();

                if (ReportQueryUtil.isNotEmptyList(fields)) {
                    for (JmReportDbField field : fields) {
                        Map<String, Object> map2 = new HashMap<String, Object>(5);
                        map2.put("expand",true);
                        // The title is always the field name, and fieldText shows the field's own
                        // text.
                        if ( field.getFieldName().equals(field.getFieldText()) ) {
                            map2.put("title", field.getFieldName());
                            map2.put("fieldText", field.getFieldName());
                        } else {
                            map2.put("title", field.getFieldName());
                            map2.put("fieldText", field.getFieldText());
                        }

                        filTitleList.add(map2);
                    }
                }
                map.put("children",filTitleList);
                inineList.add(map);
                re.add(inineList);
            }
        }
        return re;
    }

    /**
     * Checks whether a paged dataset exists
     * @param reportId--report id
     * @param dbCode --dataset code
     * @return
     */
    @Override
    public boolean queryIsPage(String reportId, String dbCode){
        // True when the DAO counts at least one matching dataset for the report and code.
        int countMainByCode = reportDbDao.getCountByReportId(reportId,dbCode);
        boolean isPage = false;
        if ( countMainByCode >0 ){
            isPage = true;
        }
        return isPage;
    }
  /**
     * Calls the api and returns the first record
     * @param api
     * @param token
     * @param apiConvert
     * @param paramArray
     * @return Map<String, Object>
     */
    @Override
    public Map<String,Object> executeSelectApi( String api, String apiMethod, String token, String apiConvert, String paramArray ) {
        // Returns {"records": list}, where the list holds at most one map: the first record of the
        // API response, with its key order kept. The list is empty when the response is missing or
        // holds neither an object nor an array.
        Map<String,Object> rest = new HashMap<String,Object>(5);
        // replace the parameters with their values
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            api = this.replaceParams(paramArray,api);
        }

        // a token passed in the url overrides the given one
        if (api.contains("token")) {
            // A token given in the URL overrides the token argument. Example:
            // "...?token='abc'&a=1" is cut at "token" and split on "&" into "token='abc'" and
            // "a=1". The quotes are then stripped, so "abc" is used. Pairs whose name is not
            // exactly "token" are ignored.
            String[] str_req = api.substring(api.indexOf("token"), api.length()).split("&");
            for (String str : str_req) {
            	String[] tt = str.split("=");
            	if (tt.length>1 && tt[0].equals("token")) {
            		tt[1] = tt[1].replace("'", "").replace("'", "");
            		tt[1] = tt[1].replaceAll("\"", "");
            		if (OkConvertUtils.isNotEmpty(tt[1])) {
            			token = tt[1];
					}
				}
            }
        }

        // sendApiRequest returns null when the call fails with anything but a timeout or a
        // JimuReportException, and then no record is added.
        JSONObject obj = sendApiRequest(api,apiMethod,token);
        List<Map> records = new ArrayList<Map>();
        if (obj!=null && !"".equals(obj)) {
        	Object jsonObject = null;
			String result = new String();
        	// Without a converter, the response's "data" member is serialized with null values
        	// kept and re-parsed with ordered keys, so the column order matches the API.
        	if (OkConvertUtils.isEmpty(apiConvert)) {
        		Object data = obj.get("data");
        		if(null!=data) {
        			result = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
        		}
        		// keep the order of the JSON keys
        		jsonObject = JSONObject.parse(result, Feature.OrderedField);
			}else {
        		// converter Spring bean
        		Object convertObj = JimuSpringContextUtils.getBean(apiConvert);
        	    // The converter is looked up as a Spring bean by the apiConvert name and must
        	    // implement ApiDataConvertAdapter. Its getData result is turned into a string with
        	    // String.valueOf and parsed the same way as the data member.
        	    if (convertObj == null || !(convertObj instanceof ApiDataConvertAdapter)) {
        	    	throw new JimuReportException("api\u8f6c\u6362\u5668\u4e0d\u8bc6\u522b!");
				}
        	    JSONObject apiObj = RegexMatches.toJsonObject(JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue));
        	    ApiDataConvertAdapter convertAdapter = (ApiDataConvertAdapter)convertObj;
        	    result  = String.valueOf(convertAdapter.getData(apiObj));

				// keep the order of the JSON keys
				jsonObject = JSONObject.parse(result, Feature.OrderedField);
        	}

            Map<String, Object> single = new LinkedHashMap<String, Object>(5);
        	// An object result becomes the single record; an array contributes only its first
        	// element, and an empty array contributes none.
        	if (jsonObject instanceof com.alibaba.fastjson.JSONObject) {

				// keep the order of the JSON keys
				JSONObject ob = JSON.parseObject(result, Feature.OrderedField);
				Set<String> set = ob.keySet();
				for (String s : set) {
					single.put(s,ob.get(s));
				}
        		records.add(single);
        	}
        	// an object is taken as is, of an array only the first element
        	else if (jsonObject instanceof JSONArray) {

				// keep the order of the JSON keys
				JSONArray array = (JSONArray) JSONArray.parse(result, Feature.OrderedField);
				if ( array.size() > 0) {
					JSONObject ob = array.getJSONObject(0);

					Set<String> set = ob.keySet();
					for (String s : set) {
						single.put(s,ob.get(s));
					}
					records.add(single);
				}
        	}
        }

        rest.put("records", records);
        return rest;
	}

    /**
     * Loads a dataset with its fields and parameters
     * @param sysId
     * @param reportId
     * @return
     */
    @Override
    public Map loadDbData(String sysId, String reportId) {
        // Returns an empty map when the dataset does not exist; otherwise it returns dbId, the
        // dataset, its fields and its parameters.
        Map<String,Object> rest = new HashMap<String,Object>(5);

        // 1. load the dataset
        JmReportDb db = reportDbDao.get(sysId);
        if (db == null) {
            return rest;
        }

        // shared dataset: take the link data of this report
        if(JmConst.IS_SHARED_SOURCE.equals(db.getIzSharedSource())){
            // For a shared dataset, the id, code, page flag and link of this report's link row
            // replace the shared values. The fields and parameters below are still read with
            // sysId, the shared dataset's own id.
            JmReportDb shareDb = reportDbDao.getDbCodeByReportDbIdAndShareSourceId(reportId, sysId);
            if (null != shareDb){
                db.setId(shareDb.getId());
                db.setDbCode(shareDb.getDbCode());
                db.setIsPage(shareDb.getIsPage());
                db.setJimuSharedSourceId(shareDb.getJimuSharedSourceId());
            }
        }

        // 2. load the fields
        List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(sysId);
        // 3. load the parameters
        List<JmReportDbParam> paramList = jmReportParamService.list(sysId);

        rest.put("dbId", db.getId());
        rest.put("reportDb", db);
        rest.put("fieldList", fieldList);
        rest.put("paramList", paramList);
        return rest;
    }

    /**
     * Loads the data sources of a user and tenant
     * @param username
     * @param tenant_id
     * @return
     */
    @Override
    public List<JmReportDataSource> initDataSource( String username,  String tenant_id) {
        return jmReportDbSourceService.querySourceList(username,tenant_id);
    }

    /****
     * Saves a data source
     */
    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);
    }

    /**
     * Checks that the data source code is unique, ignoring the data source itself
     */
    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        // Returns true when the code may be used. Editing a source whose stored code equals the
        // submitted one passes without a query. A changed or null stored code, or a new source
        // without an id, passes only when no data source already has the code.
        boolean flag = false;
        Integer i = 0;
        if(OkConvertUtils.isNotEmpty(sysDataSource.getId())) {
            JmReportDataSource dataSource = jmReportDbSourceService.selectById(sysDataSource.getId());

            if(dataSource.getCode()!=null){
                if(!dataSource.getCode().equals(sysDataSource.getCode())) {
                    i = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                    if(i == 0) {
                        flag = true;
                    }
                }else {
                    flag = true;
                }
            }else {
                i = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                if(i == 0) {
                    flag = true;
                }
            }
        }else {
            i = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
            if(i == 0) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Deletes a data source
     */
    @Override
    public void delDataSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.removeById(sysDataSource.getId());
    }

    @Override
    public List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb, JSONObject params) {
        // A null dataset gives null rather than an empty list.
        List<Map<String, Object>> re = null;
        if(jmReportDb==null){
            return re;
        }

        String sql = jmReportDb.getDbDynSql();
        List<JmReportDbParam> list = dbParamDao.list(jmReportDb.getId());
        JSONObject object = new JSONObject();
        // dataset parameters
        for (JmReportDbParam p : list) {
            if (OkConvertUtils.isNotEmpty(p.getParamValue())) {
                object.put(p.getParamName(), p.getParamValue());
            }
        }
        // chart settings, used to aggregate file datasets
        String columnText="",groupText="",valueText="";
        // The chart settings are taken out of the caller's params so they do not reach the SQL
        // parameters; the axis names are used only by the file data source branch.
        if (params.containsKey("chartSetting")) {
            JSONObject chartSettingObj =  params.getJSONObject("chartSetting");
            columnText = chartSettingObj.getString("axisX");
            groupText = chartSettingObj.getString("series");
            valueText = chartSettingObj.getString("axisY");
            params.remove("chartSetting");
        }

        // query parameters of the shared dataset
        JSONObject sharedQueryParamObj = (JSONObject)ReportQueryUtil.buildSharedQueryParams(jmReportDb, params).get("shared_query_param");
        JSONObject param = new JSONObject();
        // Stored parameter values act as defaults: they are merged first and the request params
        // after, so a request value wins. For example, a stored id=1 and a request id=5 give 5.
        param.putAll(object);
        param.putAll(params);
        Map<String, Object> args = new HashMap<String, Object>(5);
        String data_source_code = jmReportDb.getDbSource();
        String method = "jdbc";
        // "minidao" is chosen when the dataset has no data source, meaning the query goes to the
        // system database; otherwise the method is "jdbc".
        if ( OkConvertUtils.isEmpty(data_source_code) ) {
            method = "minidao";
        }
        List<JmReportDbParam> myParams = new ArrayList<JmReportDbParam>();
        sql = jimuReportService.getDbSql(jmReportDb, param, sharedQueryParamObj, myParams,"", args, method);
        // When getDbSql yields run SQL, it is executed directly. Otherwise the query is routed by
        // data source kind in this order: NoSQL, file data source, system database, dynamic JDBC
        // source.
        String runSql = ReportQueryUtil.extractRunSql(sql);
        if ( OkConvertUtils.isNotEmpty(runSql)) {
            re = jmreportDynamicDbUtil.findListByRunSql(data_source_code, runSql, args);
        } else {
            if(jmReportDbSourceService.isNoSql(data_source_code)){
                re = jmreportNoSqlService.findList(sql, data_source_code);
            } else if (jmReportDbSourceService.isFileDataSource(data_source_code)) {
                // file data source: map physical field names to field names
                List<JmReportDbField> fields = reportDbFieldService.queryFieldsByDbcode(jmReportDb.getJimuReportId(), jmReportDb.getDbCode());
                Map<String,String> fieldMap = new HashMap<>();
                if(OkConvertUtils.isNotEmpty(fields)){
                    // Maps physical column names to field names, but only for fields where the two
                    // differ. Collectors.toMap throws IllegalStateException if two such fields
                    // share a physical name.
                    fieldMap = fields.stream().filter(f->{
                        if(!f.getFieldName().equals(f.getFieldNamePhysics())){
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toMap(JmReportDbField::getFieldNamePhysics,JmReportDbField::getFieldName));
                }
                // chart: wrap the SQL in a grouped sum
                if (OkConvertUtils.isNotEmpty(columnText) && OkConvertUtils.isNotEmpty(valueText) ) {
                    // The inverted map turns the chart's axis field names back into physical names
                    // and keeps names without a mapping. For example, axisY "sales" with physical
                    // name "sales_amt" becomes "sales_amt" before the aggregate query is built.
                    Map<String, String> temp = fieldMap.entrySet().stream().collect(Collectors.toMap(entry -> entry.getValue(), entry -> entry.getKey()));
                    columnText=OkConvertUtils.getString(temp.get(columnText),columnText);
                    groupText=OkConvertUtils.getString(temp.get(groupText),groupText);
                    valueText=OkConvertUtils.getString(temp.get(valueText),valueText);
                    sql = buildAggregateSql(sql, Arrays.asList(columnText,groupText), valueText);
                }
                re = jmreportNoSqlService.findListByCalcite(data_source_code, sql,args,fieldMap);
            }else if ( OkConvertUtils.isEmpty(jmReportDb.getDbSource())) {
                re = reportDbDao.selectListBySql(sql, args);
            } else {
                re = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(), sql, args);
            }
        }
        return re;
    }

    /**
     * Wraps a query in a grouped SUM. Example: sql "select * from t", fields [region, ""] and sum
     * field amount give "SELECT region, SUM(amount) AS amount FROM (select * from t) AS jmAggQuery
     * GROUP BY region". Blank SQL or a blank sum field returns the SQL unchanged. Names are
     * inserted without quoting.
     */
    private String buildAggregateSql(String sql, List<String> fields, String sumField) {
        if (sql == null || sql.trim().isEmpty()) {
            return sql;
        }
        if (sumField == null || sumField.trim().isEmpty()) {
            return sql;
        }

        // Build the select clause with the grouping fields and the SUM(...) column.
        StringBuilder selectClause = new StringBuilder();
        if (fields != null && !fields.isEmpty()) {
            // Null and empty grouping names, such as a missing series, are dropped before the
            // clauses are built.
            fields = fields.stream().filter(OkConvertUtils::isNotEmpty).collect(Collectors.toList());
            selectClause.append(String.join(", ", fields)).append(", ");
        }
        selectClause.append("SUM(").append(sumField).append(") AS ").append(sumField);

        // Wrap the original SQL query as a subquery and apply grouping on top.
        StringBuilder finalSql = new StringBuilder("SELECT " + selectClause + " FROM (" + sql + ") AS jmAggQuery");

        // Append the `GROUP BY` clause if dimension fields are present.
        if (fields != null && !fields.isEmpty()) {
            String groupByFields = String.join(", ", fields);
            finalSql.append(" GROUP BY ").append(groupByFields);
        }
        return finalSql.toString();
    }

    /**
     * Builds the field list from the first record
     * @param map
     * @return
     */
    @Override
    public List<Map> parseData(Map<String, Object> map, String apiUrl) {
        // Builds one field descriptor per key of the first record, numbered from 1 in key order,
        // each with widget type "String". Field texts come from the form field titles when the API
        // URL is a form data query, and are otherwise the key itself.
        List<Map> reportDbFields = new ArrayList();

        // The records list is expected in the shape executeSelectApi returns, an ArrayList of
        // maps.
        ArrayList<LinkedHashMap<String,String>> recordsList = (ArrayList<LinkedHashMap<String,String>>)map.get("records");

        // field titles of a form data api
        JSONObject alasNameObj = null;
        if(OkConvertUtils.isNotEmpty(apiUrl)) {
			alasNameObj = loadFieldNameMap(apiUrl);
		}

        if(recordsList==null || recordsList.size()<1){
            return reportDbFields;
        }
        int index = 1;
        LinkedHashMap<String,String> records=recordsList.get(0);
        Iterator<Map.Entry<String, String>> it = records.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> kv = it.next();
            String key = kv.getKey();
            Map<String, Object> map2 = new LinkedHashMap<String, Object>(5);
            map2.put("fieldName" , key);
            if(null!=alasNameObj && alasNameObj.containsKey(key)) {
				map2.put("fieldText" , alasNameObj.get(key));
			}else {
				map2.put("fieldText" , key);
			}
            map2.put("widgetType" , "String");
            map2.put("isShow", true);
            map2.put("orderNum" , index++);
            reportDbFields.add(map2);
        }
        return reportDbFields;
    }

    /**
     * Loads the tables of a dynamic data source
     * @param dataSourceCode--data source code
     * @return
     */
    @Override
    public List<Map<String, Object>> loadDataSourceTable(String dataSourceCode) {
        // Returns null when no table-list SQL or database type is known for the source. Otherwise
        // it returns the rows, each given a "name" entry that queryTableName reads.
        List<Map<String,Object>> dbTablesMap = null;
        JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dataSourceCode);

        String dbType = MiniDaoUtil.getDbType(dataSourceModel.getDbUrl());
        // table query for the type of the data source
        String sql = DbTypeUtil.getTableListSql(dataSourceModel.getDbUrl());

        if(OkConvertUtils.isNotEmpty(sql) && OkConvertUtils.isNotEmpty(dbType)){
            // Sources whose type contains "clickhouse" or whose URL contains "taos" are queried
            // through findListNative; all others go through findList.
            if(
                dbType.toLowerCase().contains("clickhouse")
                    ||
                dataSourceModel.getDbUrl().toLowerCase().contains("taos")
            ){
                dbTablesMap = jmreportDynamicDbUtil.findListNative(dataSourceCode, sql, new HashMap<String, Object>(5));
            }else {
                dbTablesMap = jmreportDynamicDbUtil.findList(dataSourceCode, sql, new HashMap<String, Object>(5));
            }

            // The table-name column arrives under different keys depending on the database, so it
            // is copied into "name". Upper-case-name databases use "NAME", falling back to "name";
            // taos URLs use "table_name", decoded from UTF-8 bytes; capital-name databases use
            // "Name".
            if(
                DbTypeUtil.isUpperCaseNameDb(dbType)  || dbType.toLowerCase().contains("oscar") ||
                dbType.toLowerCase().contains("hsqldb")  || dbType.toLowerCase().contains("db2") ||
                dbType.toLowerCase().contains("h2")  || dbType.toLowerCase().contains("derby")
                ||
                dbType.toLowerCase().contains("clickhouse")
            ){

                for(Map map:dbTablesMap){
                    map.put("name", OkConvertUtils.isNotEmpty(map.get("NAME")) ? map.get("NAME") : map.get("name"));
                }
            }else if( dataSourceModel.getDbUrl().toLowerCase().contains("taos") ){
                for(Map map:dbTablesMap){
                    if(map.containsKey("table_name")){
                        byte[]nameBtyes = (byte[]) map.get("table_name");
                        map.put("name",new String(nameBtyes,StandardCharsets.UTF_8));
                    }
                }
            }else if(DbTypeUtil.isCapitalNameDb(dbType)){
                for(Map map:dbTablesMap){
                    map.put("name",map.get("Name"));
                }
            }
        }
        return dbTablesMap;
    }

    /**
     * Loads the fields of a table of a dynamic data source
     * @param dataSourceCode
     * @param tableName
     * @return
     */
    @Override
    public List<Map<String, Object>> loadDsTableFields(String dataSourceCode, String tableName) {
        log.info("[debug-----]loadDsTableFields---dbKey:{}---tableName:{}",dataSourceCode,tableName);
        List<Map<String,Object>> tableFields = null;
        JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dataSourceCode);
        String dbType = MiniDaoUtil.getDbType(dataSourceModel.getDbUrl());
        // field query for the type of the data source
        String sql = DbTypeUtil.getTableFieldsSql(dataSourceModel.getDbUrl());
        if(OkConvertUtils.isNotEmpty(sql) && OkConvertUtils.isNotEmpty(dbType)){
            // The SQL receives the table name and the source's schema as named parameters.
            Map<String, Object> param = new HashMap<>(5);
            param.put("tableName", tableName);
            param.put("schema", jmreportDynamicDbUtil.getSchema(dataSourceCode));
            tableFields = jmreportDynamicDbUtil.findList(dataSourceCode, sql, param);

            if(OkConvertUtils.isNotEmpty(tableFields)) {
                // Keys are upper-cased so callers can read the same keys whatever case the driver
                // returns; if two keys differ only in case, one overwrites the other.
                tableFields = tableFields.stream()
                        .map(map -> {
                            // upper-case the keys
                            Map<String, Object> upperCaseMap = new HashMap<>(5);
                            map.forEach((key, value) -> upperCaseMap.put(key.toUpperCase(), value));
                            return upperCaseMap;
                        }).collect(Collectors.toList());
            }
        }
        log.info("[debug-----]loadDsTableFields[end]---dbKey:{}---tableName:{}",dataSourceCode,tableName);
        return tableFields;
    }

    /**
     * Loads a page of data of a dynamic data source
     * @param dataSourceCode
     * @param tableName
     * @return
     */
    @Override
    public Map<String, Object> loadTableData(String dataSourceCode, String tableName,Integer page,Integer pageSize, String sql,  String paramArray) {
        // Every path returns "records", but only the system database page query also returns
        // "total". The run-SQL path and the NoSQL path without a limit clause return all rows.
        Map<String,Object> tableData = new HashMap<String,Object>(5);
        String tokenText;
        Map<String, Object> sysUserCacheInfo = null;
        // The current token's user info is passed to resolveSqlParams so the SQL can use the
        // user's values; without a token it stays null.
        String userTokenHeader = jimuTokenClient.getToken();
        if (OkConvertUtils.isNotEmpty(userTokenHeader)) {
            tokenText = userTokenHeader;
            sysUserCacheInfo = jimuTokenClient.getUserInfo(tokenText);
        }
        Map<String, Object> args = new HashMap<String, Object>(5);
        String method = "jdbc";
        if (OkConvertUtils.isEmpty(dataSourceCode)) {
            method = "minidao";
        }
        boolean noSql = jmReportDbSourceService.isNoSql(dataSourceCode);
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            sql = ReportQueryUtil.resolveSqlParams(sql, sysUserCacheInfo, JSONArray.parseArray(paramArray), args, method, noSql, dataSourceCode);
        } else {
            sql = ReportQueryUtil.resolveSqlParams(sql, sysUserCacheInfo, null, args, method, noSql, dataSourceCode);
        }
        log.debug("\u62a5\u8868\u67e5\u8be2querySql=>\r\n"+sql);
        String runSql = ReportQueryUtil.extractRunSql(sql);
        if ( OkConvertUtils.isNotEmpty(runSql)) {
            List<Map<String,Object>> records = jmreportDynamicDbUtil.findListByRunSql(dataSourceCode, runSql, args);
            tableData.put("records", ReportQueryUtil.convertRecords(records));
        } else {
            if(jmReportDbSourceService.isNoSql(dataSourceCode)){
                List<Map<String, Object>> records = null;
                // NoSQL SQL is paged through Calcite only when it has a limit clause. The MySQL
                // URL prefix selects LIMIT-style page SQL for Calcite.
                if(RegexMatches.hasLimitClause(sql)){
                    // paging through calcite, used by the dataset preview
                    sql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, page, pageSize);
                    records =  jmreportNoSqlService.findListByCalcite(dataSourceCode, sql, args);
                }else{
                    records = jmreportNoSqlService.findList(sql, dataSourceCode);
                }
                tableData.put("records", ReportQueryUtil.convertRecords(records));
            }else if (jmReportDbSourceService.isFileDataSource(dataSourceCode)) {
                // file data source
                sql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, page, pageSize);
                List<Map<String, Object>> re =  jmreportNoSqlService.findListByCalcite(dataSourceCode, sql, args);
                tableData.put("records", ReportQueryUtil.convertRecords(re));
            }else if ( OkConvertUtils.isNotEmpty(dataSourceCode)) {
                JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dataSourceCode);
                // A dynamic JDBC source is paged in its own dialect, chosen from its cached URL.
                sql = MiniDaoUtil.createPageSql(dataSourceModel.getDbUrl(), sql, page, pageSize);
                log.debug("\u62a5\u8868\u67e5\u8be2pageSQL=>\r\n"+sql);
                List<Map<String,Object>> records = jmreportDynamicDbUtil.findList(dataSourceCode, sql, args);
                tableData.put("records", ReportQueryUtil.convertRecords(records));
            } else {
                MiniDaoPage<Map<String,Object>> re = reportDbDao.selectPageBySql(sql, page, pageSize, args);
                tableData.put("total", re.getTotal());
                tableData.put("records", ReportQueryUtil.convertRecords(re.getResults()));
            }
        }
        return tableData;
    }

    /**
     * Deletes a dataset with its fields and parameters
     * @param reportId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delDbData(String reportId) {
        // The id passed is the dataset's id. The dataset is read before deletion so its type and
        // file name are still known afterwards.
        JmReportDb db = this.getById(reportId);
        reportDbDao.deleteById(reportId);
        // fields
        reportDbFieldService.deleteByReportId(reportId);
        // dataset parameters
        jmReportParamService.deleteByReportId(reportId);

        // a file dataset also removes its file from the file data source
        if("6".equals(db.getDbType())) {
            // File datasets (type "6") also remove their file through deleteFilesDsFile. This runs
            // after the dataset row is deleted, so this dataset's own SQL no longer counts as a
            // use of the file's tables. If other datasets still use them, the returned error
            // result is ignored here.
            String fileTableName = db.getDbTableName();
            this.deleteFilesDsFile(db.getJimuReportId(), fileTableName);
        }

    }

    /**
     * Calls an API to get data
     *
     * @param apiUrl  URL of the API
     * @param apiMethod  API method, 0 = get, anything else = post
     * @param token   access token for the request
     * @return API
     */
    private JSONObject sendApiRequest(String apiUrl, String apiMethod, String token) {
        log.debug("\u62a5\u8868API \u67e5\u8be2sendHttpRequest \u539f\u59cbAPI=> "+apiUrl);
        // The URL is first resolved with the token's user info and the configured base path, then
        // normalised; any single quotes left after parameter replacement are stripped next.
        String sendUrl = ReportQueryUtil.normalizeApiUrl(ReportQueryUtil.resolveApiUrl(apiUrl,jimuTokenClient.getUserInfo(token),apiBasePath));
        log.debug("\u62a5\u8868API \u67e5\u8be2sendHttpRequest \u66ff\u6362\u540eAPI=> "+sendUrl);
        log.debug("\u62a5\u8868API \u67e5\u8be2sendHttpRequest Method=> "+apiMethod);

        if(sendUrl.indexOf("'") != -1) {
        	sendUrl = sendUrl.replace("'", "");
		}
        String s = new String();
        try {
            // "0" sends a GET; any other value sends a POST whose body parameters are taken from
            // the URL's query string.
            if ("0".equals(apiMethod)) {
                s = ReportQueryUtil.sendGet(sendUrl,token);
            } else {
                s = ReportQueryUtil.sendPost(sendUrl, token,ReportQueryUtil.extractUrlParams(sendUrl));
            }
            log.debug("\u62a5\u8868API \u67e5\u8be2sendHttpRequest result=> "+s);
            JSONObject result = JSONObject.parseObject(s, Feature.OrderedField);
            return result;
        } catch (ResourceAccessException e) {
            log.warn("\u8fde\u63a5\u8d85\u65f6:" + e.getMessage(), e);
            throw new JimuReportException("api\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5\uff01");
        } catch (JimuReportException e) {
        	throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the SQL of a dataset into fields and parameters
     * @param sql
     * @param dbKey    dynamic data source code
     * @param paramArray
     * @param extractType
     * @param userRole
     * @return
     * @throws JimuReportException
     */
    @Override
    public Map<String, Object> parseReportSql(String sql, String dbKey, Object paramArray, String extractType, String[] userRole) throws JimuReportException{
        // Returns fieldList and paramList, with paramList read from the resolved SQL. It returns
        // an empty map when no row or field is found, or only "message" when parsing fails with
        // extractType "0". Fields come from the first result row where the query runs, with
        // SqlFieldParser as the fallback when the query fails or returns nothing, and as the only
        // source in the firewall's safe mode.
        Map<String,Object> map = new HashMap<String,Object>(5);
        List<Map<String, Object>> re = new ArrayList<Map<String, Object>>();
        String tokenText;
        Map<String, Object> userinfo = null;
        String userTokenHeader = jimuTokenClient.getToken();
        if (OkConvertUtils.isNotEmpty(userTokenHeader)) {
            tokenText = userTokenHeader;
            userinfo = jimuTokenClient.getUserInfo(tokenText);
        }
        Map<String, Object> args = new HashMap<String, Object>(5);
        String method = "jdbc";
        if (OkConvertUtils.isEmpty(dbKey)) {
            method = "minidao";
        }
        boolean noSql = jmReportDbSourceService.isNoSql(dbKey);

        if (OkConvertUtils.isNotEmpty(paramArray)) {
            sql = ReportQueryUtil.resolveSqlParams(sql, userinfo, JSONArray.parseArray(paramArray.toString()), args, method, noSql, dbKey);
        } else {
            sql = ReportQueryUtil.resolveSqlParams(sql, userinfo, null, args, method, noSql, dbKey);
        }
        // parse the parameters
        List<JmReportDbParam> paramList = ReportQueryUtil.parseSqlParams(sql);
        String runSql = ReportQueryUtil.extractRunSql(sql);
        if ( OkConvertUtils.isNotEmpty(runSql)) {
            re = jmreportDynamicDbUtil.findListByRunSql(dbKey, runSql, args);
            // For run SQL, an empty result is an error with code 1001 rather than a reason to fall
            // back to text parsing.
            if(OkConvertUtils.isEmpty(re)){
                throw new JimuReportException(1001,"\u6570\u636e\u4e3a\u7a7a");
            }
        } else {
            if(jmReportDbSourceService.isNoSql(dbKey)){
                if(RegexMatches.hasLimitClause(sql)){
                    // paging through calcite, used by the dataset preview
                    sql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, 1, 1);
                    re =  jmreportNoSqlService.findListByCalcite(dbKey, sql, args);
                } else {
                    try{
                        re = jmreportNoSqlService.findList(sql, dbKey);
                    }catch(Exception e){
                        throw new JimuReportException(1001,e.getMessage());
                    }
                }
            }else  if (jmReportDbSourceService.isFileDataSource(dbKey)) {
                try {
                    // Page 1 with size 1 limits the query to one row, which is enough to read the
                    // column names.
                    String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, 1, 1);
                    re =  jmreportNoSqlService.findListByCalcite(dbKey, pageSql, args);
                } catch (Exception e) {
                    // Syntax errors are rethrown; any other failure falls back to parsing the SQL
                    // text.
                    rethrowSqlError(e.getCause(), e);
                    // fall back to parsing the SQL text
                    try {
                        re = SqlFieldParser.parseFields(sql);
                    } catch (Exception e2) {
                        log.warn(e2.getMessage());
                        throw new JimuReportException("\u89e3\u6790\u5931\u8d25");
                    }
                }
                if (OkConvertUtils.isEmpty(re)){
                    re = SqlFieldParser.parseFields(sql);
                }
            }else {
                // data source firewall
                boolean safeControlsFlag;
                // Safe mode applies only when the firewall's data source check is on, the user has
                // none of the roles allowed to run development SQL, and query-all is off.
                // Query-all is disregarded for the system database, so with the firewall on, an
                // ordinary user querying the system database is always in safe mode.
                if(reportBaseConfig.getFirewall()!=null){
                    safeControlsFlag = reportBaseConfig.getFirewall().getDataSourceSafe();
                }else{
                    safeControlsFlag = false;
                }
                // roles that may always run development SQL
                boolean roleFlag = ReportCommonUtil.containsAny(userRole, JmConst.ALLOW_DEV_SQL_ROLES);
                boolean enableQueryAll = reportBaseConfig.getEnableQueryAll();
                if(enableQueryAll==true && OkConvertUtils.isEmpty(dbKey)){
                    enableQueryAll = false;
                }
                if(safeControlsFlag && !roleFlag && !enableQueryAll){
                    // safe mode: the SQL is parsed, not executed
                    Pattern r = PatternConstants.selectStarPattern;
                    // In safe mode the SQL is never executed. SQL matching selectStarPattern is
                    // rejected, and the rest is parsed by SqlFieldParser.
                    Matcher m = r.matcher(sql.toUpperCase());
                    if (m.find()) {
                        throw new JimuReportException(1001, "\u5b89\u5168\u6a21\u5f0f\u4e0b\u4e0d\u652f\u6301select * \u5f00\u5934\u7684SQL\u8bed\u53e5\u89e3\u6790\uff01");
                    }
                    re = SqlFieldParser.parseFields(sql);
                }else if ( OkConvertUtils.isEmpty(dbKey)) {
                    try {
                        try {
                            MiniDaoPage<Map<String, Object>> result = reportDbDao.selectPageBySql(sql, 1, 1, args);
                            re = result.getResults();
                        } catch (Exception e) {
                            rethrowSqlError(e.getCause(), e);
                            // fall back to parsing the SQL text
                            re = SqlFieldParser.parseFields(sql);
                        }
                        if (OkConvertUtils.isEmpty(re)) {
                            re = SqlFieldParser.parseFields(sql);
                        }
                    } catch (Exception e) {
                        // A JimuReportException raised during the fallback is rewrapped with code
                        // 1001.
                        if (e instanceof JimuReportException) {
                            throw new JimuReportException(1001, "\u89e3\u6790\u5931\u8d25\uff1a" + e.getMessage());
                        }
                        Throwable cause = e.getCause();
                        // With extractType "0", any other failure returns a map holding only a
                        // message instead of throwing. saveSingleFilesDataset passes "0" and then
                        // checks for fieldList.
                        if ("0".equals(extractType)) {
                            log.warn(e.getMessage());
                            map.put("message", "\u89e3\u6790\u5931\u8d25");
                            return map;
                        }
                        if (cause instanceof SQLSyntaxErrorException) {
                            throw new JimuReportException(e.getMessage());
                        }
                        if (e instanceof UncategorizedSQLException) {
                            throw new JimuReportException("SQL\u8bed\u6cd5\u9519\u8bef\uff01");
                        }
                        throw new JimuReportException(e);
                    }
                }else {
                    // A dynamic source gets one-row page SQL in its own dialect, built from the
                    // URL of its cached model.
                    String runSql2 = MiniDaoUtil.createPageSql(JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey).getDbUrl(), sql, 1, 1);
                    try {
                        try {
                            re = jmreportDynamicDbUtil.findList(dbKey, runSql2, args);
                        } catch (Exception e) {
                            rethrowSqlError(e.getCause(), e);
                            // fall back to parsing the SQL text
                            try {
                                re = SqlFieldParser.parseFields(sql);
                            } catch (Exception e2) {
                                log.warn(e2.getMessage());
                                throw new JimuReportException("\u89e3\u6790\u5931\u8d25");
                            }
                        }
                        if (OkConvertUtils.isEmpty(re)){
                            re = SqlFieldParser.parseFields(sql);
                        }
                    } catch (Exception e) {
                        if (e instanceof JimuReportException) {
                            throw new JimuReportException(1001, "\u89e3\u6790\u5931\u8d25\uff1a" + e.getMessage());
                        }
                        if ("0".equals(extractType)) {
                            log.warn(e.getMessage());
                            map.put("message", "\u89e3\u6790\u5931\u8d25");
                            return map;
                        }
                        // The message text is checked for "bad SQL grammar" so that such failures
                        // get the syntax-error message.
                        if (e.getMessage().contains("bad SQL grammar")) {
                            throw new JimuReportException("SQL\u8bed\u6cd5\u9519\u8bef\uff01");
                        }
                        throw new JimuReportException(e);
                    }
                }
            }
        }
        if(re != null&&re.size()>0){
            List<Map<String,Object>> reportDbFields = new ArrayList();
            int index = 1;
            Map<String,Object> records=re.get(0);
            Iterator<Map.Entry<String, Object>> it = records.entrySet().iterator();
            // file data sources: Chinese field names are turned into unique pinyin names
            List<String> temArr = new ArrayList<>();
            while(it.hasNext()){
                Map.Entry<String, Object> kv = it.next();
                // Field names are taken from the first row's keys, lower-cased; for sources other
                // than files, fieldName and fieldText are the same.
                String key = kv.getKey().toLowerCase();
                Map<String,Object> map2 = new LinkedHashMap<>();
                String alisaKey = key;
                // For file data sources, the original name is kept as fieldNamePhysics, and names
                // containing Chinese get a pinyin name. Clashes among converted names get a
                // counter appended to the current candidate: if "mc" and "mc1" are taken, a third
                // becomes "mc12".
                if (jmReportDbSourceService.isFileDataSource(dbKey)) {
                    if (chinesePattern.matcher(key).find()) {
                        alisaKey = convertChineseToPinyin(key);
                        // append a counter to duplicate names
                        int tt=1;
                        while (temArr.contains(alisaKey)){
                            alisaKey += tt;
                            tt++;
                        }
                        temArr.add(alisaKey);
                    }
                    map2.put("fieldNamePhysics", key);
                }
                map2.put("fieldName" , alisaKey);
                map2.put("fieldText" , key);
                map2.put("widgetType" , "String");
                map2.put("orderNum" , index++);
                reportDbFields.add(map2);
            }
            map.put("fieldList", reportDbFields);
            map.put("paramList", paramList);
        }
        return map;
    }

    /**
     * Converts Chinese characters to pinyin
     *
     * @param chineseStr
     * @return java.lang.String
     */
    private static String convertChineseToPinyin(String chineseStr) {
        // Replaces each run of Chinese characters with its pinyin, with syllables joined by "_"
        // and lower-cased, so "中文x" gives "zhong_wenx". The matcher is rebuilt after each
        // replacement because replaceFirst returns a new string.
        Matcher matcher = chinesePattern.matcher(chineseStr);
        while (matcher.find()) {
            chineseStr = matcher.replaceFirst(Pinyin.toPinyin(matcher.group(), "_").toLowerCase());
            matcher = chinesePattern.matcher(chineseStr);
        }
        return chineseStr;
    }

    /**
     * Rethrows SQL syntax failures as JimuReportException. A SQLSyntaxErrorException cause keeps
     * the original message. An UncategorizedSQLException or a "bad SQL grammar" message becomes
     * the syntax-error message plus any file data source parse message from the cause chain.
     * Anything else is only logged, so the caller continues with its fallback.
     */
    private static void rethrowSqlError(Throwable cause, Exception e2) {
        if(cause instanceof SQLSyntaxErrorException){
            throw new JimuReportException(e2.getMessage());
        }else if(e2 instanceof UncategorizedSQLException || e2.getMessage().contains("bad SQL grammar")){
            // SQL syntax error of the dataset
            String rootMsg = extractRootMessage(cause);
            throw new JimuReportException("SQL\u8bed\u6cd5\u9519\u8bef\uff01"+rootMsg);
        }else{
            log.warn(e2.getMessage());
        }
    }

    /**
     * Follows the cause chain and returns the message of the first JimuFileDsParseException, or ""
     * when there is none.
     */
    private static String extractRootMessage(Throwable throwable) {
        if(throwable instanceof JimuFileDsParseException){
            return throwable.getMessage();
        }
        if(null != throwable.getCause()){
            return extractRootMessage(throwable.getCause());
        }
        return "";
    }

    private String replaceParams(Object paramArray,String apiUrl) {
        // paramArray is a JSON array of {paramName, paramValue} entries. Both "${name}" and
        // "'${name}'" are replaced; because the unquoted form is replaced first, a quoted
        // placeholder ends up as the value between quotes, which sendApiRequest strips later.
        JSONArray paramArr = JSONArray.parseArray(String.valueOf(paramArray));
        Map<String, Object> args = new HashMap<String, Object>(5);
        for (int i = 0; i < paramArr.size(); i++) {
            JSONObject obj = paramArr.getJSONObject(i);
            Object paramName = obj.get("paramName");
            Object paramValue = obj.get("paramValue");
               if(OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)){
                apiUrl = apiUrl.replace("${"+paramName+"}", String.valueOf(paramValue));
                apiUrl = apiUrl.replace("'${"+paramName+"}'", String.valueOf(paramValue));
            }

            if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                // The value is then evaluated by ExpressUtil, and the result replaces every
                // occurrence of the value's text in the URL, not only the places where the
                // placeholder was.
                String data = ExpressUtil.resolveExpression(String.valueOf(paramValue), null);
                apiUrl = apiUrl.replace(String.valueOf(paramValue), data);
            }

        }
        return apiUrl;
    }

    @Override
    public Result addDataSource(JmReportDataSource dataSource, HttpServletRequest request) {
        String userName =jimuTokenClient.getUsername(request);
        String password = dataSource.getDbPassword();
        // The password is encrypted before saving, and the cached data source is refreshed by id
        // after the record is written.
        dataSource.setDbPassword(AesCryptoUtil.encryptWithPrefix(password));
        dataSource.setConnectTimes(0);// new data sources start with 0 connection attempts
        this.saveDbSource(dataSource);

        // refresh the cache
        JmreportDataSourceCachePool.refreshCache(dataSource.getId());
        return Result.OK("\u64cd\u4f5c\u6210\u529f\uff01", true);
    }

    /**
     * Searches the table names of a data source
     * @param dbKey
     * @param tableName
     * @return
     */
    @Override
    public List<Map<String, Object>> queryTableName(String dbKey, String tableName) {
        List<Map<String, Object>> resultOutTable = new ArrayList<>();
        List<Map<String, Object>> tablesList  = this.loadDataSourceTable(dbKey);

        // case-insensitive match on the table name
        if(OkConvertUtils.isEmpty(tableName)){
            resultOutTable = tablesList;
        }else{
            // An empty search returns every table. Otherwise the lower-cased search text is
            // compiled as a regular expression and searched for anywhere in the lower-cased name,
            // so "ord" matches "orders" and "sys_order". Regex characters in the search keep their
            // regex meaning.
            Pattern r = Pattern.compile(tableName.toLowerCase());
            for(Map<String, Object> table : tablesList){
                Map<String, Object> temp = new HashMap<String, Object>(5);
                Matcher m = r.matcher(String.valueOf(table.get("name")).toLowerCase());
                if (m.find()) {
                    // Matching tables are added as the same map objects that loadDataSourceTable
                    // returned.
                    temp = table;
                    temp.put("name",table.get("name"));
                }
                if(temp.size()>0 && null!=temp){
                    resultOutTable.add(temp);
                }
            }
        }
        return resultOutTable;
    }

    @Override
    public void updateById(JmReportDb report) {
        reportDbDao.update(report);
    }

    /**
     * Gets a dataset by primary key
     * @param id
     * @return
     */
    @Override
    public JmReportDb getById(String id) {
        return reportDbDao.get(id);
    }

    /**
    * Counts the datasets of a report with the given code
    * @param reportId
     * @param code
    * @return: int
    */
    @Override
    public int getCount(String reportId, String code){
        return reportDbDao.getCount(reportId, code);
    }

    /**
    * Lists the datasets of a report
    * @param reportId
    * @return: java.util.List<org.jeecg.modules.jmreport.desreport.entity.JmReportDb>
    */
    @Override
    public List<JmReportDb> getListReportDb(String reportId){
        return reportDbDao.selectList(reportId);
    }

    /**
     * Pages the data sources
     * @param userName
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public JmPage<JmReportDataSource> getDataSourceByPages(String userName,Integer pageNo,Integer pageSize) {
        JmReportDataSource jmReportDataSource = new JmReportDataSource();
        jmReportDataSource.setCreateBy(userName);
        // File data sources are excluded from the page.
        jmReportDataSource.setWithoutDbType("FILES");
        String tenantId = "";
        // In tenant mode the list is limited to the current tenant; when the token client returns
        // no tenant id, the fixed text from the code is used as the tenant filter.
        if("tenant".equals(reportBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"\u83b7\u53d6\u4e0d\u5230\u79df\u6237ID");
            jmReportDataSource.setTenantId(tenantId);
        }

        MiniDaoPage<JmReportDataSource> dataSourceByPages = jimuReportDataSourceDao.getAll(jmReportDataSource,pageNo,pageSize);
        JmPage<JmReportDataSource> jmPage = JmPageConverter.toJmPage(dataSourceByPages);
        return jmPage;
    }

    /**
     * Counts all datasets
     * @return
     */
    @Override
    public Integer getDbCount() {
        return reportDbDao.getDbCount();
    }


    /**
     * Saves or updates a dataset
     * @param db
     */
    public void saveOrUpdateDb(JmReportDb db){
        // An id means update. A link to a shared dataset only has its page flag written, so saving
        // the link never overwrites the copied settings. Without an id, a snowflake id is set on
        // db before inserting, and callers read it afterwards.
        if ( OkConvertUtils.isNotEmpty(db.getId()) ) {
            if(OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())){
                // a reference to a shared dataset only updates its page flag
                JmReportDb jmReportDb = new JmReportDb();
                jmReportDb.setIsPage(db.getIsPage());
                jmReportDb.setId(db.getId());
                reportDbDao.update(jmReportDb);
            }else{
                reportDbDao.update(db);
            }
        } else {
            // the id is generated here because fields and parameters reference it
            db.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            reportDbDao.insert(db);
        }
    }

    /**
     * Loads the field titles of a form data api
     * @return
     */
    private JSONObject loadFieldNameMap(String apiUrl){
        // Only URLs matching the form queryById pattern are handled; others give null, so
        // parseData uses the keys as field texts.
        if(!DesformConstants.queryByIdPattern.matcher(apiUrl).find()){
            return null;
        }
        JSONObject alasNameObj = new JSONObject();

        // Example: ".../desform/api/data/abc/queryById" gives base "..." and form code "abc". The
        // fields API "<base>/desform/api/fields/abc?subTable=true" is then called with the current
        // token in the X-Access-Token header.
        String basePath = apiUrl.substring(0, apiUrl.indexOf("/desform/api/data/"));
        String desFormCode = apiUrl.replace(basePath, "").replace("/desform/api/data/", "").replace("/queryById", "");
        if(OkConvertUtils.isNotEmpty(desFormCode)){
           String targetApi = basePath + "/desform/api/fields/" + desFormCode + "?subTable=true";
            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("X-Access-Token",jimuTokenClient.getToken());
            String resultStr = (String) HttpClientUtil.getForEntity(targetApi, headerParams, String.class).getBody();
            if (OkConvertUtils.isNotEmpty(resultStr)) {
                JSONObject resultObj = JSONObject.parseObject(resultStr);
                // Only a body with code 200 is read. Each field's "model" is mapped to its "name",
                // which parseData uses as the field text.
                if (200 == resultObj.getInteger("code")) {
                    JSONObject result = resultObj.getJSONObject("result");
                    Object fieldList = result.get("fields");
                    if(null != fieldList){
                        JSONArray fieldArr = JSONArray.parseArray(fieldList.toString());
                        for(int j=0; j<fieldArr.size(); j++) {
                            String fieldText = fieldArr.getJSONObject(j).getString("name");
                            alasNameObj.put(fieldArr.getJSONObject(j).getString("model"),fieldText);
                        }
                    }
                }
            }
        }
        return alasNameObj;
    }
    /**
     * Pages the shared datasets by name
     * @param pageNo
     * @param pageSize
     * @param dbChName--dataset name
     * @return
     */
    @Override
    public JmPage<JmReportDb> getJmReportSharedDbPageList(Integer pageNo, Integer pageSize, String dbChName) {
        // fuzzy match on the name
        if(OkConvertUtils.isNotEmpty(dbChName)){
            // A name is wrapped in % for a contains-style LIKE match; an empty name is passed on
            // unchanged.
            dbChName = "%" +dbChName+"%";
        }
        MiniDaoPage<JmReportDb> page = reportDbDao.getJmReportSharedDbPageList(dbChName,pageNo,pageSize);
        return JmPageConverter.toJmPage(page);
    }

    /**
     * Links a shared dataset to a report
     * @param jmReportDb
     */
    @Override
    public void linkJmReportShareDb(JmReportDb jmReportDb) {
        // a shared dataset is linked only once per report
        String reportId= jmReportDb.getJimuReportId();
        String sharedDbId = jmReportDb.getJimuSharedSourceId();
        // Rejects a second link of the same shared dataset to one report, and rejects a shared
        // dataset that cannot be found.
        Long count = reportDbDao.getCountByReportIdAndDbId(reportId,sharedDbId);
        if (count >0){
            throw new JimuReportException("\u5df2\u5b58\u5728\u5171\u4eab\u6570\u636e\u96c6\uff01");
        }
        JmReportDb dbDataBySharedId = reportDbDao.getDbDataByShareReportId(sharedDbId);
        if ( null == dbDataBySharedId ) {
             throw new JimuReportException("\u672a\u627e\u5230\u5171\u4eab\u6570\u636e\u96c6\uff01");
        }
        String dbCode = dbDataBySharedId.getDbCode();
        // append a suffix when the report already has a dataset with this code
        int byReportIdAndCode = reportDbDao.getCount(jmReportDb.getJimuReportId(),dbCode);
        // If the report already has a dataset with the shared code, a generated suffix is appended
        // so the link gets its own code.
        if ( byReportIdAndCode > 0) {
            CodeSuffixGenerator generator = CodeSuffixGenerator.getInstance();
            dbCode = dbCode + generator.generate(4,1);
        }

        // The link row copies the shared dataset's settings but gets a new id, this report's id,
        // type "4" and the shared id. saveOrUpdateDb and fieldTree use these to recognise it.
        JmReportDb db = new JmReportDb();
        BeanUtils.copyProperties(dbDataBySharedId,db);
        db.setId(SnowflakeIdWorker.generateId().toString());
        db.setDbCode(dbCode);
        db.setJimuReportId(jmReportDb.getJimuReportId());
        db.setDbType("4");
        db.setJimuSharedSourceId(sharedDbId);
        reportDbDao.insert(db);
    }

    /**
     * Removes the link to a shared dataset
     * @param jmReportDb
     */
    @Override
    public void unlinkDbByReportIdAndDbId(JmReportDb jmReportDb) {
        String reportId = jmReportDb.getJimuReportId();
        String sharedDbId = jmReportDb.getJimuSharedSourceId();
        // Does nothing unless both the report id and the shared id are given.
        if ( OkConvertUtils.isNotEmpty(reportId) && OkConvertUtils.isNotEmpty(sharedDbId)) {
            reportDbDao.unlinkDbByReportIdAndDbId(reportId,sharedDbId);
        }
    }

    /**
     * Deletes a shared dataset
     * @param jmReportDb
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delShareDbByDbId(JmReportDb jmReportDb) {
        String id = jmReportDb.getId();
        // refuse while reports still reference it
        long count = reportDbDao.getCountByReportShareSourceId(id);
        // Deletion is refused while any report still links to the shared dataset; its fields and
        // parameters are then removed in the same transaction.
        if ( count > 0 ) {
            throw new JimuReportException("\u8be5\u5171\u4eab\u6570\u636e\u96c6\u4e0b\u5b58\u5728\u62a5\u8868\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\uff01");
        }
        reportDbDao.deleteById(id);
        // fields
        reportDbFieldService.deleteByReportId(id);
        // dataset parameters
        jmReportParamService.deleteByReportId(id);
    }

    /**
     * Uploads a file to the file data source of a report
     * @param reportId
     * @param multipartFile
     * @return
     */
    @Override
    public Result<?> addFilesDsTable(String reportId,  MultipartFile multipartFile, boolean previewFlg) {
        // Stores the upload under filesDataSet/<reportId> and registers one table per Excel sheet,
        // or one table for a JSON or other file. The tables are appended to the report's FILES
        // data source, whose dbUrl holds the table list as JSON and whose dbDriver holds the
        // folder. On failure the uploaded file is deleted; a JimuReportException is rethrown,
        // while other errors return an unsuccessful result with an empty message.
        Result<JmReportDataSource> result = new Result<>();
        File realFile = null;
        try {
            if(OkConvertUtils.isEmpty(multipartFile)){
                return Result.error("\u8bf7\u4e0a\u4f20\u6587\u4ef6");
            }
            // validate the file format
            UploadFileValidator.validate(multipartFile);
            if(OkConvertUtils.isEmpty(reportId)){
                // Without a report id, the files go to the "shared" data source.
                reportId = "shared";
            }
            // one folder per report holds all its files
            String folder = "filesDataSet"  + File.separator + reportId;

            String filePathOrName = "";
            log.debug("\u6587\u4ef6\u6570\u636e\u6e90\u4e0a\u4f20\u5f00\u59cb");


            String url = jimuFileUploadHandler.upload(multipartFile, folder, JimuFileUploadHandler.NamesakeStrategy.RENAME_COUNT);

            log.debug("\u6587\u4ef6\u6570\u636e\u6e90\u4e0a\u4f20\u5f00\u59cb------------------------------\u8fd4\u56deurl:{}",url);

            // The returned url is joined to the upload root to locate the file on disk, which is
            // deleted again if a later step fails.
            realFile = new File(jmReportUploadConfig.getPath().getUpload() + File.separator + url);

            List<FilesDsTable> filesDsTables = new ArrayList<>();

            String fileNameWithExtension = FilenameUtils.getName(url);
            String fileExtension = FilenameUtils.getExtension(url);
            // file name without extension
            String fileName = FilenameUtils.getBaseName(url);

            if ("xls".equals(fileExtension) || "xlsx".equals(fileExtension)) {
                // every sheet of the workbook becomes its own table
                try (Workbook workbook = WorkbookFactory.create(realFile)) {
                    int totalSheets = workbook.getNumberOfSheets();

                    for (int i = 0; i < totalSheets; i++) {
                        Sheet sheet = workbook.getSheetAt(i);
                        if(OkConvertUtils.isEmpty(sheet)){
                            continue;
                        }
                        String sheetName = sheet.getSheetName();
                        // Table codes combine the sheet and file names; when the file name
                        // contains "_", only its last part is used. For example, sheet "Sheet1" of
                        // "data_v2.xlsx" gives "jmf.Sheet1_v2_excel".
                        String codeKey = sheetName + "_" + fileName;
                        if(fileName.contains("_")){
                            String[] twoName = fileName.split("_");
                            String lastName = twoName[twoName.length-1];
                            codeKey = sheetName + "_" + lastName;
                        }
                        FilesDsTable filesDsTable = createFilesTable(codeKey + "_excel", fileNameWithExtension);
                        filesDsTables.add(filesDsTable);
                    }
                }
            } else {
                // json and csv files make a single table
                String codeKey;
                // ".json" files give "<name>_json"; every other non-Excel extension is named as
                // CSV.
                if ("json".equals(fileExtension)) {
                    codeKey = fileName + "_json";
                } else {
                    codeKey = fileName+"_csv";
                }
                FilesDsTable filesDsTable = createFilesTable(codeKey, fileNameWithExtension);
                filesDsTables.add(filesDsTable);

            }
            JmReportDataSource dataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
            List<FilesDsTable> tmps = new ArrayList<>();
            if (null == dataSource) {
                dataSource = new JmReportDataSource();
            } else {
                if (OkConvertUtils.isNotEmpty(dataSource.getDbUrl())) {
                    // The new tables are appended to the list already stored in dbUrl.
                    tmps = JSONArray.parseArray(dataSource.getDbUrl(), FilesDsTable.class);
                }
            }
            tmps.addAll(filesDsTables);
            dataSource.setReportId(reportId);
            dataSource.setDbType("FILES");
            dataSource.setName(reportId + "\u6587\u4ef6\u6570\u636e\u6e90");
            dataSource.setDbDriver(folder);
            dataSource.setDbUrl(JSONObject.toJSONString(tmps));
            this.saveDbSource(dataSource);
            if(OkConvertUtils.isNotEmpty(dataSource.getId())){
                // refresh the cache
                JmreportDataSourceCachePool.refreshCache(dataSource.getId());
            }

            // for a single upload only the new tables are returned
            if(previewFlg){
                // With previewFlg, the returned object lists only the tables from this upload; the
                // saved record already holds the full list.
                dataSource.setDbUrl(JSONObject.toJSONString(filesDsTables));
            }
            result.setMessage(url);
            result.setSuccess(true);
            result.setResult(dataSource);
        } catch (Exception e) {
            if(null != realFile) {
                // remove the uploaded file on failure
                FileUtil.deleteRecursive(realFile);
            }
            result.setSuccess(false);
            result.setMessage("");
            log.error(e.getMessage(), e);
            if(e instanceof JimuReportException){
                throw (JimuReportException)e;
            }
        }
        return result;
    }
    private static FilesDsTable createFilesTable(String codeKey, String fileNameWithExtension) {
        FilesDsTable filesDsTable = new FilesDsTable();
        // Tables are queried by this prefixed name, as in the preview query "select * from
        // jmf.<code> limit 5".
        filesDsTable.setName("jmf." + codeKey);
        filesDsTable.setFileName(fileNameWithExtension);
        return filesDsTable;
    }

    /**
     * Deletes a table of the file data source
     * @param reportId
     * @param tableName
     * @return
     */
    @Override
    public Result<?> deleteFilesDsTable(String reportId, String tableName) {
        return removeFilesDsItem(reportId, tableName, true);
    }

    /**
     * Shared by table deletion, which matches the table name, and file deletion, which matches the
     * file name. The first check is a plain substring test on the stored JSON, so a name that is
     * not there returns OK without parsing.
     */
    private Result<Object> removeFilesDsItem(String reportId, String fieldName, boolean isTable) {
        if(OkConvertUtils.isEmpty(reportId)) {
            reportId = "shared";
        }
        JmReportDataSource tmp = jimuReportDataSourceDao.getFileDataSource(reportId);
        if (null == tmp) {
            return Result.OK();
        }
        String dbUrl = tmp.getDbUrl();
        if (OkConvertUtils.isEmpty(dbUrl) || !dbUrl.contains(fieldName)) {
            return Result.OK();
        }

        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        List<FilesDsTable> list = filesDsTables.stream().filter(Objects::nonNull).filter(n ->{
            if(isTable){
                return n.getName().equals(fieldName);
            }else{
                return n.getFileName().equals(fieldName);
            }
        }).collect(Collectors.toList());
        if(OkConvertUtils.isEmpty(list)){
            return Result.OK();
        }
        // tables still used by datasets of the report are kept
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        String usedTables = "";
        if(OkConvertUtils.isNotEmpty(dbList)){
            // A table counts as used when its name occurs anywhere in the concatenated SQL of the
            // report's type "6" and "5" datasets.
            usedTables = dbList.stream()
                    .filter(Objects::nonNull)
                    .filter(dataSet -> "6".equalsIgnoreCase(dataSet.getDbType())||"5".equalsIgnoreCase(dataSet.getDbType()))
                    .map(JmReportDb::getDbDynSql)
                    .collect(Collectors.joining());
        }

        // Maps each removable file name to its table. If every matched table is in use, nothing is
        // removed and an error is returned.
        Map<String,String> fileNameFilterMap = new HashMap<>();
        for (FilesDsTable table : list) {
            if(usedTables.contains(table.getName())){
                continue;
            }
            filesDsTables.remove(table);
            fileNameFilterMap.put(table.getFileName(), table.getName());
        }

        if (OkConvertUtils.isEmpty(fileNameFilterMap)) {
            return Result.error("\u65e0\u6cd5\u5220\u9664" + (isTable?"\u6570\u636e\u8868":"\u6587\u4ef6") + ",\u6b63\u5728\u88ab\u6570\u636e\u96c6\u4f7f\u7528");
        }
        // update the table list before the files are deleted
        tmp.setDbUrl(JSONObject.toJSONString(filesDsTables));
        // The shortened table list is saved before any file is deleted.
        jimuReportDataSourceDao.update(tmp);
        // keep files that other tables still use
        filesDsTables.forEach(n->{
            if(null != n){
                fileNameFilterMap.remove(n.getFileName());
            }
        });

        // delete the uploaded files
        if(OkConvertUtils.isNotEmpty(fileNameFilterMap)){
            String uploadPath = jmReportUploadConfig.getPath().getUpload();
            if(!uploadPath.endsWith(File.separator)){
                uploadPath = uploadPath + File.separator;
            }
            String  uploadFullPath;

            // Files are looked up by exact name in the data source's folder, kept in dbDriver,
            // under the upload root.
            String filePrefix = tmp.getDbDriver();
            for (String fileName : fileNameFilterMap.keySet()) {
                uploadFullPath = uploadPath + filePrefix;
                File file = new File(uploadFullPath);
                File[] files = file.listFiles((dir, name) -> name.equals(fileName));

                if (files != null) {
                    for (File f : files) {
                        FileUtil.deleteRecursive(f);
                    }
                }
            }
        }

        return Result.OK();
    }

    /**
     * Gets preview data of a file table
     * @param reportId
     * @param tableName
     * @return
     */
    @Override
    public Result<?> previewFilesDsTable(String reportId, String tableName){
        // Returns up to five rows of the named table, queried through Calcite on the report's file
        // data source; an unknown table gives OK with no data. The file data source record must
        // exist.
        if(OkConvertUtils.isEmpty(reportId)) {
            reportId = "shared";
        }
        JmReportDataSource tmp = jimuReportDataSourceDao.getFileDataSource(reportId);
        String dbUrl = tmp.getDbUrl();
        if (OkConvertUtils.isEmpty(dbUrl) || !dbUrl.contains(tableName)) {
            return Result.OK();
        }

        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);

        Optional<FilesDsTable> first = filesDsTables.stream().filter(Objects::nonNull).filter(n -> {
            return n.getName().equals(tableName);
        }).findFirst();

        if(!first.isPresent()){
            return Result.OK();
        }

        FilesDsTable filesDsTable = first.get();
        String runSql = String.format("select * from %s limit 5",filesDsTable.getName());
        List<Map<String, Object>> result = jmreportNoSqlService.findListByCalcite(tmp.getId(), runSql,new HashMap<>());
        return Result.OK(result);
    }

    /**
     * Deletes a file of the file data source
     * @param reportId
     * @param fileUrl
     * @return
     */
    @Override
    public Result<?> deleteFilesDsFile(String reportId, String fileUrl) {
        return removeFilesDsItem(reportId, fileUrl, false);
    }

    /**
     * Saves a dataset made from a single uploaded file
     *
     * @param dataSetId
     * @param reportId
     * @param jmReportDataSource
     * @param userRoles
     * @param sourceName
     * @return
     */
    @Override
    public Result<?> saveSingleFilesDataset(String dataSetId, String reportId, JmreportDynamicDataSourceVo jmReportDataSource, String[] userRoles, String sourceName) {
        // validate the input
        AssertUtil.assertNotEmpty("\u8bf7\u4e0a\u4f20\u6587\u4ef6", jmReportDataSource);
        // Requires a FILES data source, and only the first table of the submitted dbUrl list is
        // used.
        AssertUtil.assertNotEmpty("\u53c2\u6570\u5f02\u5e38:\u62a5\u8868id",reportId);
        AssertUtil.assertNotEmpty("\u53c2\u6570\u5f02\u5e38:\u6570\u636e\u6e90",jmReportDataSource.getId());

        JmReportDataSource byId = jmReportDbSourceService.getById(jmReportDataSource.getId());
        AssertUtil.assertNotEmpty("\u6570\u636e\u6e90\u4e0d\u5b58\u5728",byId);
        AssertUtil.assertEquals("\u53ea\u6709\u6587\u4ef6\u6570\u636e\u6e90\u652f\u6301\u5feb\u901f\u521b\u5efa", "FILES", byId.getDbType());

        List<FilesDsTable> filesDsTables = JSONArray.parseArray(jmReportDataSource.getDbUrl(), FilesDsTable.class);
        AssertUtil.assertNotEmpty("\u8bf7\u786e\u4fdd\u6587\u4ef6\u683c\u5f0f\u7b26\u5408\u8981\u6c42",filesDsTables);
        FilesDsTable filesDsTable = filesDsTables.get(0);

        JmReportDb db ;
        if(OkConvertUtils.isNotEmpty(dataSetId)){
            db = reportDbDao.get(dataSetId);
            AssertUtil.assertNotEmpty("\u6570\u636e\u96c6\u4e0d\u5b58\u5728",db);
        }else{
            db = new JmReportDb();
        }
        // parse the fields from a query over the whole table
        String sql = String.format("select * from %s",filesDsTable.getName());
        // extractType "0" makes a parse failure return a message map instead of throwing, which
        // then fails the fieldList check below.
        Map<String,Object> jsonObject = this.parseReportSql(sql,jmReportDataSource.getId(),null,"0",userRoles);

        List<Map<String,String>> fieldList = (List<Map<String, String>>) jsonObject.get("fieldList");
        AssertUtil.assertNotEmpty("\u89e3\u6790\u5931\u8d25,\u8bf7\u68c0\u67e5\u6587\u4ef6\u683c\u5f0f\u7b26\u5408\u8981\u6c42",fieldList);

        // dataset code from the first characters of the file name
        String fileNameWithoutExtension = FilenameUtils.getBaseName(filesDsTable.getFileName());
        // The dataset code is "file_" plus the pinyin of at most the first four characters of the
        // base file name.
        String filesDatasetName = fileNameWithoutExtension;
        if(fileNameWithoutExtension.length() > 4){
            filesDatasetName = fileNameWithoutExtension.substring(0, 4);
        }

        String dbCode = "file_" + convertChineseToPinyin(filesDatasetName);

        // append a counter until the code is unique in the report
        int index = 0;
        // The first pass tries the code unchanged, and later passes append the counter to the
        // current code: if "file_ab" and "file_ab1" exist, the result is "file_ab12".
        do{
            dbCode += index > 0 ? index : "";
            index++;
        } while ( 0 != this.getCount(reportId,dbCode) );

        db.setDbChName(OkConvertUtils.getString(sourceName,fileNameWithoutExtension));
        db.setDbCode(dbCode);
        db.setDbDynSql(sql);
        db.setDbSource(jmReportDataSource.getId());
        // The file name is kept in dbTableName, which delDbData uses to remove the file together
        // with the dataset.
        db.setDbTableName(filesDsTable.getFileName());
        db.setFieldList(OkConvertUtils.createFromListMap(fieldList,JmReportDbField.class));
        db.setDbType("6");
        db.setIsList("1");
        db.setIsList("1");
        db.setIzSharedSource(0);
        db.setJimuReportId(reportId);

        // saveDb stores the dataset and its parsed fields; type "6" skips the database-type
        // lookup.
        this.saveDb(db);

        return Result.OK();
    }

    /**
     * Gets a single file dataset together with its data source
     * @param dataSetId dataset id
     * @return
     */
    @Override
    public Result<?> getSingleFilesDataset(String dataSetId) {
        // Returns the data source with dbUrl narrowed to the tables of this dataset's file,
        // matched case-insensitively, and with dbChName set to the dataset's name. The narrowed
        // object is only returned, not saved here, and both the dataset and its source must exist.
        AssertUtil.assertNotEmpty("\u53c2\u6570\u5f02\u5e38:\u6570\u636e\u96c6id",dataSetId);

        JmReportDb db = reportDbDao.get(dataSetId);
        String dbSourceId = db.getDbSource();
        // the returned data source only lists the file of this dataset
        JmReportDataSource jmReportDataSource = jmReportDbSourceService.getById(dbSourceId);
        String fileName = db.getDbTableName();
        String dbChName = db.getDbChName();
        List<FilesDsTable> tables = JSONArray.parseArray(jmReportDataSource.getDbUrl(), FilesDsTable.class);
        tables = tables.stream()
                .filter(Objects::nonNull)
                .filter(obj -> obj.getFileName().equalsIgnoreCase(fileName))
                .collect(Collectors.toList());
        jmReportDataSource.setDbUrl(JSONObject.toJSONString(tables));
        jmReportDataSource.setDbChName(dbChName);
        return Result.OK(jmReportDataSource);
    }

}
