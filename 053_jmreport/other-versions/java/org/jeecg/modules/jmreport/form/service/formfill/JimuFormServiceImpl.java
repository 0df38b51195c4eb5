/*
 * Fills a form-type report with stored record data, runs duplicate-value checks for a field, and
 * hands submission to FormSubmitHandler. In fillInRender, initFormSetting first resolves cell
 * default values. querySubmitData then collects the record ids and queries each configured handler
 * (java, api, or one combined sql handler). Each result is written into the report JSON:
 * single-form fields in range "-1", and list ranges by copying the template rows once per record.
 * The report JSON is changed in place throughout, including its "rows" and
 * "recordSubTableOrCollection" sections. repeatCheck runs the java and api handlers before the sql
 * handlers and stops at the first failure.
 */
package org.jeecg.modules.jmreport.form.service.formfill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.api.vo.SubmitData;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbExecutor;
import org.jeecg.modules.jmreport.form.handler.FormSubmitHandler;
import org.jeecg.modules.jmreport.form.util.FormSubmitHelper;
import org.jeecg.modules.jmreport.form.util.FormSubmitHelper.FormRangeSetting;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The only fields are injected beans, so per-request data travels in method parameters and in the
 * report JSON.
 */
@Slf4j
@Service("jimuFormService")
public class JimuFormServiceImpl implements IJimuFormService {

  @Autowired
  FormSubmitHandler jimuFromSubmitHandler;
  @Autowired
  JimuReportDao reportDao;
  @Autowired
  JmReportBaseConfig jmBaseConfig;
  /**
   * Runs SQL against the data source named by a handler's dbKey.
   */
  @Autowired
  DynamicDbExecutor jmreportDynamicDbUtil;

  @Override
  public Result<?> submit(JSONObject data) {
    return jimuFromSubmitHandler.submit(data);
  }

  @Override
  public void querySubmitData(JSONObject reportJson, List<String> dataIds) {
    // Without submit handlers there is nowhere to load data from, so the report stays unfilled.
    List<JSONObject> submitHandlers = FormSubmitHelper.getSubmitHandlers(reportJson);
    if (OkConvertUtils.isEmpty(submitHandlers)) {
      return;
    }
    Map<String, FormRangeSetting> formSettings = FormSubmitHelper.getRangeFormSettings(reportJson);
    // 封装所有的sql操作
    List<JSONObject> newSubmitHandlers = new ArrayList<>();
    JSONObject sqlHandler = null;
    for (JSONObject submitHandler : submitHandlers) {
      String type = submitHandler.getString("type");
      // Every handler must have a non-null type, because trim() is called on it.
      if ("sql".equalsIgnoreCase(type.trim())) {
        // sql
        if (null == sqlHandler) {
          sqlHandler = submitHandler;
          sqlHandler.put("handlers", new ArrayList<JSONObject>());
          newSubmitHandlers.add(sqlHandler);
        }
        List<JSONObject> handlers = (List<JSONObject>) sqlHandler.get("handlers");
        handlers.add(submitHandler);
      } else {
        // java and api
        newSubmitHandlers.add(submitHandler);
      }
    }

    // Carries the main handler's single-form data forward, so that a later sql query merges into
    // it instead of replacing it.
    Map<String, Object> mainSingleData = null;
    for (JSONObject handler : newSubmitHandlers) {
      String type = handler.getString("type");
      SubmitData datas = null;
      if ("java".equalsIgnoreCase(type.trim())) {
        // java
        datas = queryJavaData(handler, dataIds);
      } else if ("sql".equalsIgnoreCase(type.trim())) {
        // sql
        datas = querySqlData(handler, formSettings, dataIds, mainSingleData);
      } else if ("api".equalsIgnoreCase(type.trim())) {
        // api
        datas = queryApiData(handler, dataIds);
      }

      // Every handler must carry isMain, because a null Boolean cannot be unboxed. A handler
      // marked main must also return data.
      if (handler.getBoolean("isMain")) {
        mainSingleData = datas.getSingleData();
      }

      // 数据填充
      fillFormData(reportJson, formSettings, datas);
    }
  }


  private void fillFormData(JSONObject reportJson, Map<String, FormRangeSetting> formSettings,
      SubmitData datas) {
    if (OkConvertUtils.isEmpty(datas)) {
      return;
    }

    // 填充单表单的内容
    if (formSettings.containsKey("-1")) {
      FormRangeSetting singleDataFormSetting = formSettings.get("-1");
      Map<String, Object> singleData = datas.getSingleData();
      applyDataToSettings(singleDataFormSetting.getFormSettings(), singleData);
    }

    List<List<Map<String, Object>>> listDatas = datas.getListData();
    if (OkConvertUtils.isEmpty(listDatas)) {
      return;
    }
    // 开始填充子表的内容
    AtomicInteger offsetRow = new AtomicInteger(0);
    formSettings.forEach((key, rangeSetting) -> {
      if ("-1".equals(key)) {
        // 上面已经填充过了
        return;
      }

      Map<String, JSONObject> listDataFormSetting = rangeSetting.getFormSettings();

      // The range key, parsed as an int, is the preferred position of its data in listDatas.
      int dataIx = Integer.parseInt(key);
      List<Map<String, Object>> listData = findMatchingDataList(listDatas, listDataFormSetting,
          dataIx);
      if (OkConvertUtils.isEmpty(listData)) {
        // 没有有效的数据，忽略这个范围
        return;
      }

      // Moves this range's coordinates down past rows inserted by ranges already filled.
      rangeSetting.applyRowOffset(offsetRow.get());

      // 获取对应的子表在模板中的原始数据
      List<String> originRows = new ArrayList<>();
      int[][] listGroup = rangeSetting.getGroup();
      JSONObject rowsObj = reportJson.getJSONObject("rows");
      // Template rows between the group's start and end rows are captured as JSON strings before
      // any expansion. Each copy can then be parsed fresh and independently.
      for (int i = listGroup[0][0]; i <= listGroup[1][0]; i++) {
        if (rowsObj.containsKey("" + i)) {
          originRows.add(rowsObj.getJSONObject("" + i).toJSONString());
        }
      }

      // 逐条添加子表数据
      for (int i = 0; i < listData.size(); i++) {
        // listGroupSetting 表示要在excel中填充的范围
        Map<String, JSONObject> listGroupSetting = expandRowGroup(reportJson, rangeSetting,
            originRows, i);
        // Each record fills its own copy of the template rows as list data, so it gets its own
        // recordIndex.
        applyRecordData(listGroupSetting, listData.get(i), true);
      }

      // 更新offset的大小
      offsetRow.addAndGet(originRows.size() * (listData.size() - 1));
    });
  }

  /**
   * 扩展并获取子表中对应的填充范围设置
   */
  private Map<String, JSONObject> expandRowGroup(JSONObject reportJson,
      FormRangeSetting rangeSetting, List<String> originRows, int step) {
    JSONObject rowsObj = reportJson.getJSONObject("rows");
    JSONObject collectionsDef = reportJson.getJSONObject("recordSubTableOrCollection");

    // Looks up the range definition for this setting's index. It is updated so that it covers the
    // expanded rows.
    JSONArray ranges = collectionsDef.getJSONArray("range");
    JSONObject range = ranges.getJSONObject(rangeSetting.getIx());
    JSONArray records = collectionsDef.getJSONArray("record");

    int[][] listGroup = rangeSetting.getGroup();

    // For example, with a template of rows 5..6 (2 rows) and step 2, beginRow is 9 and endRow is
    // 10.
    int groupRowCount = step * originRows.size();
    int beginRow = listGroup[0][0] + groupRowCount;
    int endRow = listGroup[1][0] + groupRowCount;

    // 修改range定义
    range.put("sri", listGroup[0][0]);
    range.put("eri", endRow);

    // 修改record定义
    JSONObject record = new JSONObject();
    record.put("sri", beginRow);
    record.put("sci", listGroup[0][1]);
    record.put("eri", endRow);
    record.put("eci", listGroup[1][1]);
    records.add(record);

    // 创建临时的数据对象
    JSONObject tempDataRows = new JSONObject();

    // 扩展填充后的范围内容
    if (step > 0) {
      // 这个是后续的添加的范围
      // 生成需要在reportJson中设置的定义内容
      JSONObject newRowsObj = new JSONObject();
      // Builds a new rows map. Every row at or after beginRow moves down by the template height,
      // so with beginRow 9 and a 2-row template, old row 9 becomes 11. This depends on every key
      // of rows being a numeric row index.
      rowsObj.forEach((rowKey, rowObj) -> {
        int rowIx = Integer.parseInt(rowKey);
        if (rowIx >= beginRow) {
          // 偏移
          rowIx += originRows.size();
        }
        newRowsObj.put("" + rowIx, rowObj);
      });

      // 新扩展出来的原始模板数据
      for (int i = 0; i < originRows.size(); i++) {
        int rowIx = beginRow + i;
        // Re-parsing gives each inserted copy its own objects, separate from the template and from
        // the other copies.
        JSONObject row = JSONObject.parseObject(originRows.get(i));
        newRowsObj.put("" + rowIx, row);
        tempDataRows.put("" + rowIx, row);
      }

      // Replaces "rows", so the next step reads the expanded map.
      reportJson.put("rows", newRowsObj);
    } else {
      // 这是在配置中已经存在的范围
      for (int i = beginRow; i <= endRow; i++) {
        if (rowsObj.containsKey("" + i)) {
          JSONObject rowObj = rowsObj.getJSONObject("" + i);
          tempDataRows.put("" + i, rowObj);
        }
      }
    }

    // Settings are built only from the rows of this copy, so the fill touches only that copy's
    // cells.
    return FormSubmitHelper.getCellFormSettings(tempDataRows);
  }

  /**
   * 在listData中查找与子表表单设置的字段相匹配的数据
   *
   * @param listData           已经查询好的子表数据
   * @param listDataFormSetting 单个子表的表单设置
   */
  private List<Map<String, Object>> findMatchingDataList(List<List<Map<String, Object>>> listData,
      Map<String, JSONObject> listDataFormSetting, int priorIX) {
    // formSettings中的字段，排除空的内容，并统一小写，用户匹配数据中查询出来的字段
    Map<String, JSONObject> listDataFormSettingLower = listDataFormSetting.entrySet().stream()
        .filter(entry -> OkConvertUtils.isNotEmpty(entry.getValue()))
        .collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue));
    Map<String, JSONObject> originFormSettings = new LinkedHashMap<>();

    List<Map<String, Object>> datas = null;
    // 先从指定的ix的数据中进行检查
    if (listData.size() > priorIX) {
      datas = listData.get(priorIX);
      if (OkConvertUtils.isNotEmpty(datas)) {
        for (String fieldName : datas.get(0).keySet()) {
          if (listDataFormSettingLower.containsKey(fieldName.toLowerCase())) {
            return datas;
          }
        }
      }
    }

    // 查找是否有对应的子表的内容
    for (int i = 0; i < listData.size(); i++) {
      if (i == priorIX) {
        // 跳过刚才检查过的那条数据
        continue;
      }

      datas = listData.get(i);
      // 检查这个子表数据是否符合这个子表单的设置
      if (OkConvertUtils.isNotEmpty(datas)) {
        for (String fieldName : datas.get(0).keySet()) {
          // 统一都是小写进行匹配
          if (listDataFormSettingLower.containsKey(fieldName.toLowerCase())) {
            return datas;
          }
        }
      }
    }
    // Returns null when no data list fits, and the caller then skips the range.
    return null;
  }

  private static void applyDataToSettings(Map<String, JSONObject> formSettings,
      Map<String, Object> data) {
    applyRecordData(formSettings, data, false);
  }

  /**
   * 填充数据
   */
  private static void applyRecordData(Map<String, JSONObject> formSettings,
      Map<String, Object> data, boolean isList) {
    if (OkConvertUtils.isEmpty(data)) {
      return;
    }

    String recordIndex;
    // jmRecordId is the id column alias added by buildSelectFields. List rows without it get a new
    // snowflake id, and single-form data gets null.
    if (data.containsKey("jmRecordId")) {
      recordIndex = data.get("jmRecordId").toString();
    } else if (isList) {
      recordIndex = String.valueOf(SnowflakeIdWorker.generateId());
    } else {
      recordIndex = null;
    }

    // 遍历formSettings的每个key/value
    formSettings.forEach((fieldName, formSetting) -> {
      // 从dataMap中获取对应field的字段
      Object value = data.get(fieldName);

      // Conversion happens only when the setting names a componentFlag and the value is non-empty.
      if (OkConvertUtils.isNotEmpty(formSetting) && OkConvertUtils.isNotEmpty(
          formSetting.getString("componentFlag")) && OkConvertUtils.isNotEmpty(value)) {
        String componentFlag = formSetting.getString("componentFlag");
        switch (componentFlag) {
          case "JCheckbox":
          case "JSelectTree":
          case "JDepartment":
          case "JRole":
          case "JUser":
          case "JUploadImage":
          case "JUploadFile":
          case "JAreaLinkage":
            // 使用,分割成list
            String valueString = String.valueOf(value);
            // Multi-value components get an array, so "a,b" becomes ["a","b"].
            value = valueString.split(",");
            break;
          case "JSelect":
            // 判断是否为多选，进行分割
            boolean isMultiple = formSetting.getBooleanValue("multiple");
            if (isMultiple) {
              valueString = String.valueOf(value);
              value = valueString.split(",");
            }
            break;
          case "DatePicker-date":
          case "DatePicker-time":
            // 判断格式化
            String dateFormat = formSetting.getString("dateFormat");
            // LocalDateTime and LocalDate are formatted directly and break early, skipping the
            // Date path below.
            if (value instanceof LocalDateTime) {
              value = ((LocalDateTime) value).format(DateTimeFormatter.ofPattern(dateFormat));
              break;
            } else if (value instanceof LocalDate) {
              value = ((LocalDate) value).format(DateTimeFormatter.ofPattern(dateFormat));
              break;
            } else if (value instanceof Long) {
              // A Long is read as epoch milliseconds. A String is parsed with the format that
              // matches dateFormat. Both reach the Date formatting below, which casts value to
              // Date.
              value = new Date((Long) value);
            } else if (value instanceof String) {
              value = DateUtils.parseDate((String) value, DateUtils.getDateFormat(dateFormat));
            }

            value = DateUtils.formatDate((Date) value, dateFormat);
            break;
          default:
            // 其他情况 不处理
            break;
        }
      }

      // 用新的数据覆盖原本的数据
      if (OkConvertUtils.isEmpty(formSetting.get("value")) || !formSetting.containsKey("value")) {
        formSetting.put("value", value);
      }
      if (isList) {
        // 是子表数据
        // 调整元素信息
        formSetting.put("recordIndex", recordIndex);
        // 调整field，field_idRecord
        formSetting.put("field", fieldName + "_" + recordIndex);
        formSetting.put("originField", fieldName);
      }
    });
  }

  private SubmitData querySqlData(JSONObject sqlHandler,
      Map<String, FormRangeSetting> formSettings, List<String> dataIds,
      Map<String, Object> mainSingleData) {
    // Returns null when there are no ids, and fillFormData ignores a null result.
    if (OkConvertUtils.isEmpty(dataIds)) {
      return null;
    }

    List<JSONObject> handlers = (List<JSONObject>) sqlHandler.get("handlers");
    SubmitData resp = new SubmitData();
    // 先查询单表单的数据
    for (JSONObject handler : handlers) {
      String tableName = handler.getString("dbTable");
      String dbKey = handler.getString("dbSource");
      Boolean isMain = handler.getBoolean("isMain");
      String fkField = handler.getString("fkField");
      String idField = handler.getString("idField");

      String whereField = idField;
      // A child table in a master-detail setup is filtered by its foreign key instead of its own
      // id.
      if (!isMain && OkConvertUtils.isNotEmpty(fkField)) {
        // 主子表情况下的子表
        whereField = fkField;
      }

      // 获取这个表中所有的字段数据
      if (formSettings.containsKey("-1")) {
        // 先获取主表数据
        FormRangeSetting rangeSetting = formSettings.get("-1");
        if (OkConvertUtils.isNotEmpty(rangeSetting.getFormSettings())) {
          // 单表单字段
          Map<String, JSONObject> fieldFormSettings = rangeSetting.getFormSettings();
          // Null means no form setting binds a field at all, so this handler has nothing to
          // select.
          StringBuilder singleDataSelectSql = buildSelectFields(fieldFormSettings, tableName,
              idField, dbKey);
          if (null == singleDataSelectSql) {
            continue;
          }

          // 发起SQL查询数据
          String querySql = String.format("select %s from %s where %s = :dataId",
              singleDataSelectSql, tableName, whereField);
          List<Map<String, Object>> queryDatas = jmreportDynamicDbUtil.queryList(dbKey, querySql,
              Collections.singletonMap("dataId", dataIds.get(0)));

          // 处理查询的得到的数据
          Map<String, Object> queryData = OkConvertUtils.isEmpty(queryDatas) ? new HashMap<>()
              : queryDatas.get(0);
          // Merges rows. A key that already has a non-empty value keeps it: if the earlier name is
          // "A" and this query returns "", name stays "A", while new keys are added.
          if (OkConvertUtils.isEmpty(mainSingleData)) {
            mainSingleData = queryData;
          } else {
            // 防止被后面的空值覆盖
            for (Map.Entry<String, Object> entry : queryData.entrySet()) {
              String k = entry.getKey();
              Object v = entry.getValue();

              if (mainSingleData.containsKey(k) && !OkConvertUtils.isEmpty(
                  mainSingleData.get(k))) {
                continue;
              }

              mainSingleData.put(k, v);
            }
          }
        }
      }
    }
    // The single data may be the map carried over from the main handler, now enriched by these
    // queries.
    resp.setSingleData(mainSingleData);

    // 再查询子表单的数据
    for (JSONObject handler : handlers) {
      String tableName = handler.getString("dbTable");
      String dbKey = handler.getString("dbSource");
      String fkField = handler.getString("fkField");
      String idField = handler.getString("idField");

      // List ranges are queried once per handler and range pair, and each non-empty result is
      // appended in that order.
      formSettings.forEach((key, setting) -> {
        if ("-1".equals(key)) {
          // 忽略上面添加了的单表单
          return;
        }

        StringBuilder listDataSelectSql = buildSelectFields(setting.getFormSettings(), tableName,
            idField, dbKey);
        if (null == listDataSelectSql) {
          return;
        }

        List<Map<String, Object>> subListData = new ArrayList<>();
        // Non-empty single data means a master-detail form, so child rows are loaded by foreign
        // key for the first id and ordered by idField.
        if (OkConvertUtils.isNotEmpty(resp.getSingleData())) {
          // 存在单表单了，那一定是主子表，利用外键进行查询
          if (OkConvertUtils.isEmpty(fkField)) {
            return;
          }

          // 查询
          String querySql = String.format(
              "SELECT %s FROM %s WHERE %s = :dataId ORDER BY %s",
              listDataSelectSql, tableName, fkField, idField);

          subListData = jmreportDynamicDbUtil.queryList(dbKey, querySql,
              Collections.singletonMap("dataId", dataIds.get(0)));
        } else {
          // 纯子表形式，使用更加保险的多个dataId查询
          String querySql = String.format(
              "select %s from %s where %s in (:dataIds) ORDER BY %s",
              listDataSelectSql, tableName, idField, idField);

          subListData = jmreportDynamicDbUtil.queryList(dbKey, querySql,
              Collections.singletonMap("dataIds", dataIds));
        }

        // 过滤掉只包含jmRecordId的数据
        subListData = subListData.stream()
            .filter(data -> data.size() != 1 || !data.containsKey("jmRecordId"))
            .collect(Collectors.toList());
        if (!subListData.isEmpty()) {
          resp.addListData(subListData);
        }
      });
    }

    return resp;
  }

  /**
   * 工具方法，构建select字段查询语句
   */
  private static StringBuilder buildSelectFields(Map<String, JSONObject> formSettings,
      String tableName, String idField, String dbKey) {
    StringBuilder selectFieldSql = new StringBuilder();
    // 需要添加统一的关键字进行识别
    selectFieldSql.append(String.format("%s as %s", idField, "jmRecordId"));
    // 向selectFieldSql添加各个字段
    // formSettings的key为字段名
    AtomicBoolean isBindField = new AtomicBoolean(false);
    formSettings.forEach((fieldName, formSetting) -> {
      // 获取dbFieldBind的字段名
      JSONArray dbFieldBinds = formSetting.getJSONArray("dbFieldBind");
      if (null != dbFieldBinds && !CollectionUtils.isEmpty(dbFieldBinds)) {
        isBindField.set(true);
        dbFieldBinds.stream().filter(Objects::nonNull).map(o -> (JSONObject) o).filter(o -> {
          // 过滤出对应数据源和表的数据
          String dbTable = o.getString("dbTable");
          // A bind's dbTable is either "table" (matched by name only) or "dbKey,table" (both must
          // match).
          String[] split = dbTable.split(",");
          if (split.length < 2) {
            return dbTable.equals(tableName);
          }

          String bindDbKey = split[0];
          String bindDbTable = split[1];
          return bindDbKey.equals(dbKey) && bindDbTable.equals(tableName);
        }).forEach(o -> {
          // 使用 as 关键字，将字段得名称进行转换，方便后续取值时直接使用
          String dbField = o.getString("dbField");
          if (OkConvertUtils.isNotEmpty(selectFieldSql)) {
            selectFieldSql.append(",");
          }

          // Aliasing to the form field name makes result keys match formSettings keys. For
          // example, "user_name as userName".
          selectFieldSql.append(dbField).append(" as ").append(fieldName);
        });
      }
    });
    // Null only when no setting has any bind. Binds to other tables still make this true, yielding
    // a select of the id alone.
    if (!isBindField.get()) {
      return null;
    }

    return selectFieldSql;
  }

  private SubmitData queryApiData(JSONObject handler, List<String> dataIds) {
    JSONObject requestParam = new JSONObject();
    // All ids are sent as one comma-joined string.
    requestParam.put("dataIds", String.join(",", dataIds));

    String apiMethod = "0";
    String apiUrl = handler.getString("apiUrl");

    Result result = FormSubmitHelper.callApi(apiUrl, apiMethod, requestParam,
        jmBaseConfig.getApiBasePath());
    SubmitData datas = null;
    if (null != result) {
      // The result payload is cast to JSONObject and mapped onto SubmitData. A null result leaves
      // datas null, which fillFormData skips.
      datas = JSONObject.toJavaObject((JSONObject) result.getResult(), SubmitData.class);
    }
    return datas;
  }

  private SubmitData queryJavaData(JSONObject handler, List<String> dataIds) {
    ISubmitHandler javaHandlerBean = FormSubmitHelper.getJavaHandler(handler.getString("javaType"),
        handler.getString("javaValue"));
    // Any failure, including an unsuccessful Result, is logged and rethrown as JimuReportException
    // with the same message.
    try {
      Result result = javaHandlerBean.queryByIds(dataIds);
      if (!result.isSuccess()) {
        throw new JimuReportException(result.getMessage());
      }
      SubmitData datas = (SubmitData) result.getResult();
      return datas;
    } catch (Throwable t) {
      log.error(t.getMessage(), t);
      throw new JimuReportException(t.getMessage());
    }
  }

  @Override
  public void initFormSetting(JSONObject reportJson) {
    Map<String, Object> systemParam = JmReportUtil.getSystemParam();

    // Defaults are read from every cell setting in "rows" and resolved against the system
    // parameters.
    Map<String, JSONObject> formSettings = FormSubmitHelper.getCellFormSettings(
        reportJson.getJSONObject("rows"));
    formSettings.values().forEach(formSetting -> {
      Object defaultValueObj = formSetting.get("defaultValue");
      if (defaultValueObj instanceof String) {
        String defaultValue = (String) defaultValueObj;
        if (OkConvertUtils.isEmpty(defaultValue)) {
          return;
        }

        // Every '$' becomes '#' before replaceParams runs on the default.
        if (defaultValue.contains("$")) {
          defaultValue = defaultValue.replaceAll("\\$", "#");
        }

        defaultValue = JmReportUtil.replaceParams(defaultValue, systemParam);
        // A default that is still a whole #{x.y} or ${x.y} expression after replacement is
        // cleared. Non-string defaults are never touched.
        if (defaultValue.matches("^[#$]\\{\\s*([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)\\}$")) {
          // 动态API，form暂时不支持
          defaultValue = "";
        }

        formSetting.put("defaultValue", defaultValue);
      }
    });
  }

  @Override
  public boolean repeatCheck(String reportId, String field, String value, String dataId) {
    if (OkConvertUtils.isEmpty(reportId)) {
      throw new JimuReportException("报表id不能为空");
    }

    if (OkConvertUtils.isEmpty(field)) {
      throw new JimuReportException("字段不能为空");
    }

    // An empty value passes without querying anything.
    if (OkConvertUtils.isEmpty(value)) {
      return true;
    }

    // The report must exist, because its JSON is read without a null check.
    JimuReport jimuReport = reportDao.get(reportId);
    JSONObject reportJson = jimuReport.getJsonStrJson();
    List<JSONObject> submitHandlers = FormSubmitHelper.getSubmitHandlers(reportJson);
    if (OkConvertUtils.isEmpty(submitHandlers)) {
      return true;
    }

    // 先进行例外方式的校验
    for (JSONObject handler : submitHandlers) {
      String type = handler.getString("type");
      if (OkConvertUtils.isEmpty(type)) {
        continue;
      }

      List<JSONObject> javaSubmitHandler = new ArrayList<>();
      // Java and api handlers run first, and the first false result is returned at once. Handlers
      // of any other type are skipped here.
      boolean repeatCheckPass;
      if ("java".equalsIgnoreCase(type.trim())) {
        // java
        repeatCheckPass = checkJavaRepeat(handler, field, value, dataId);
      } else if ("api".equalsIgnoreCase(type.trim())) {
        // api
        repeatCheckPass = checkApiRepeat(handler, field, value, dataId);
      } else {
        // 其他的类型不检查
        continue;
      }

      if (!repeatCheckPass) {
        return repeatCheckPass;
      }
    }

    // 最后进行默认的sql方式校验
    List<JSONObject> sqlHandlers = submitHandlers.stream()
        .filter(sqlHandler -> "sql".equals(sqlHandler.getString("type")))
        .collect(Collectors.toList());
    boolean repeatCheckPass = checkSqlRepeat(sqlHandlers,
        reportJson, field, value, dataId);

    return repeatCheckPass;
  }

  private boolean checkSqlRepeat(List<JSONObject> sqlHandlers,
      JSONObject reportJson, String field, String value, String dataId) {
    // Handlers are keyed by "dbSource,dbTable". toMap throws if two handlers share a key.
    Map<String, JSONObject> handlerMap = sqlHandlers.stream().collect(
        Collectors.toMap(item -> item.getString("dbSource") + "," + item.getString("dbTable"),
            item -> item));

    // 获取转换后的单单元格配置信息
    Map<String, JSONObject> formSettings = FormSubmitHelper.getCellFormSettings(
        reportJson.getJSONObject("rows"));

    // 在formSettings中找到对应的字段配置，最为重要的是要找到dbSource和dbTable以及dbField
    JSONObject formSetting = formSettings.get(field);
    JSONArray dbFieldBinds = formSetting.getJSONArray("dbFieldBind");
    if (null != dbFieldBinds) {
      for (Object o : dbFieldBinds) {
        if (o != null) {
          JSONObject jsonObject = (JSONObject) o;
          String dbTable = jsonObject.getString("dbTable");
          String[] split = dbTable.split(",");
          // A bind without a data source borrows the dbSource of the first sql handler with the
          // same table name. If none matches, bindDbKey stays null.
          String bindDbKey = split.length < 2 ? null : split[0];
          String bindDbTable = split[split.length - 1];
          if (split.length < 2) {
            // 未指定数据源时，按表名匹配提交配置中的数据源
            for (JSONObject sqlHandler : sqlHandlers) {
              if (bindDbTable.equals(sqlHandler.getString("dbTable"))) {
                bindDbKey = sqlHandler.getString("dbSource");
                break;
              }
            }
          }
          String handlerKey = bindDbKey + "," + bindDbTable;
          String dbField = jsonObject.getString("dbField");

          Map<String, Object> params = new HashMap<>();
          params.put(dbField, value);

          // Counts rows holding the value, with the parameter named after dbField. For example,
          // "select count(1) as total from t where code = :code".
          StringBuilder sql = new StringBuilder(
              String.format("select count(1) as total from %s where %s = :%s",
                  bindDbTable, dbField, dbField));
          // When editing (dataId given), the record itself is excluded through the handler's
          // idField. Binds with no configured handler are skipped in that case.
          if (OkConvertUtils.isNotEmpty(dataId)) {
            // 修改数据
            if (!handlerMap.containsKey(handlerKey)) {
              continue;
            }

            JSONObject handler = handlerMap.get(handlerKey);
            String idField = handler.getString("idField");
            sql.append(String.format(" and %s <> :%s",
                idField, idField));
            params.put(idField, dataId);
          }

          Map<String, Object> queryRes = (Map<String, Object>) jmreportDynamicDbUtil.queryOne(
              bindDbKey, sql.toString(), params);
          if (OkConvertUtils.isNotEmpty(queryRes) && queryRes.containsKey("total")) {
            // Going through String lets any numeric type the driver returns become a BigDecimal.
            // Any count above zero fails the check.
            BigDecimal total = new BigDecimal(String.valueOf(queryRes.get("total")));
            if (total.compareTo(BigDecimal.ZERO) > 0) {
              // 不能通过
              return false;
            }
          }
        }
      }
    }

    // Passes when no bind found another row with the value.
    return true;
  }

  private boolean checkApiRepeat(JSONObject handler, String field, String value,
      String dataId) {
    String apiMethod = "0";
    String apiUrl = handler.getString("apiUrl");

    JSONObject params = new JSONObject();
    params.put("field", field);
    params.put("value", value);
    params.put("dataId", dataId);

    // The check endpoint sits below the handler URL, so "base" becomes "base/repeat/check".
    apiUrl += (apiUrl.endsWith("/") ? "" : "/");
    apiUrl += "repeat/check";
    Result result = FormSubmitHelper.callApi(apiUrl, apiMethod, params,
        jmBaseConfig.getApiBasePath());
    // A null result counts as failure. Otherwise the payload must be a Boolean, where true means
    // the value is allowed.
    Boolean checkPass = false;
    if (result != null) {
      // true可以通过
      checkPass = (Boolean) result.getResult();
    }
    return checkPass;
  }

  private boolean checkJavaRepeat(JSONObject handler, String field, String value,
      String dataId) {
    ISubmitHandler javaHandlerBean = FormSubmitHelper.getJavaHandler(handler.getString("javaType"),
        handler.getString("javaValue"));
    try {
      // Exceptions from the handler are logged and rethrown as JimuReportException.
      return javaHandlerBean.repeatCheck(field, value, dataId);
    } catch (Throwable t) {
      log.error(t.getMessage(), t);
      throw new JimuReportException(t.getMessage());
    }
  }

  @Override
  public JSONObject fillInRender(JimuReport report, JSONObject paramsObject) {
    // The report's JSON is filled in place and returned.
    JSONObject jsonStrJson = report.getJsonStrJson();
    // 判断是否为填报报表
    if (null != report.getSubmitForm() && 1 == report.getSubmitForm()) {
      // 初始化填报数据
      initFormSetting(jsonStrJson);
      List<String> dataIds = new ArrayList<>();
      // 有传jmRecordId来指定数据id，或从回显数据配置中获取
      if (paramsObject.containsKey("jmRecordId")
          && null != paramsObject.getJSONArray("jmRecordId")) {
        JSONArray dataIdsJson = paramsObject.getJSONArray("jmRecordId");
        if (null != dataIdsJson) {
          dataIds = dataIdsJson.toJavaList(String.class);
        }
      } else {
        dataIds = FormSubmitHelper.getDataIds(report);
      }

      if (OkConvertUtils.isNotEmpty(dataIds)) {
        querySubmitData(jsonStrJson, dataIds);
      }
    }
    return jsonStrJson;
  }
}
