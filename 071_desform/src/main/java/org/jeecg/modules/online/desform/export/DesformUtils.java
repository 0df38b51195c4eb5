/*
 * Static helpers around a form designer's JSON. They walk the nested widget tree and turn it into
 * Excel export columns, value converters and lists of widgets grouped by main form and sub-table,
 * and they merge dictionary option lists. traverseWidgets is the shared walker; the column,
 * converter and widget-list builders each pass it a lambda. Other helpers build a request base
 * URL, store a signed token in Redis, and push Elasticsearch index and document changes onto
 * background threads so callers return at once.
 */
package org.jeecg.modules.online.desform.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.IDesformRecursive;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.util.convert.DateConverter;
import org.jeecg.modules.online.desform.vo.TranslateData;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesformUtils {

    private static final Logger logger = LoggerFactory.getLogger(DesformUtils.class);
    private static final String mockUsername = "_reserve_user_external";
    private static final String mockPassword = "CHANGE_ME";

    public static String subTablePrefix = "sub-table-design_";

    public static String getBasePath(HttpServletRequest req) {
        String gatewayUrl = req.getHeader("X_GATEWAY_BASE_PATH");
        if (StringUtils.isNotEmpty(gatewayUrl)) {
            return gatewayUrl;
        }

        // When the forwarded scheme header is present, it overrides the scheme the request itself
        // reports.
        String scheme = req.getHeader("X-Forwarded-Scheme");
        if (oConvertUtils.isEmpty(scheme)) {
            scheme = req.getScheme();
        }
        String host = req.getServerName();
        int port = req.getServerPort();
        String contextPath = req.getContextPath();

        String basePath;
        // Only port 80 is left out of the URL; every other port, 443 included, is written
        // explicitly.
        if (80 == port) {
            basePath = scheme + "://" + host + contextPath;
        } else {
            basePath = scheme + "://" + host + ":" + port + contextPath;
        }
        return basePath;
    }

    /**
     * Parses the stored design JSON, walks its top-level "list" and returns that same array, so
     * any changes the callback makes to widget objects show up in the result.
     */
    public static JSONArray walkDesign(DesignForm designForm, IDesformRecursive jsonWalkDesign) {
        String designJson = designForm.getDesformDesignJson();
        JSONObject designConf = JSON.parseObject(designJson);
        JSONArray sourceList = designConf.getJSONArray("list");
        traverseWidgets(sourceList, null, jsonWalkDesign);
        return sourceList;
    }

    public static void traverseWidgets(JSONArray widgets, IDesformRecursive jsonWalkDesign) {
        traverseWidgets(widgets, null, jsonWalkDesign);
    }

    /**
     * The walk is depth-first. A container's children are visited first, with the container passed
     * as their parent, and only then does the callback run for the container itself, so callbacks
     * see inner widgets before outer ones. Top-level widgets get a null parent.
     */
    public static void traverseWidgets(JSONArray widgets, JSONObject parent, IDesformRecursive jsonWalkDesign) {
        for (int i = 0; i < widgets.size(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            // An unknown type is only logged. The widget is still visited and reaches the callback
            // with type INPUT.
            WidgetTypes type = WidgetTypes.getByValue(widget.getString("type"));
            if (type == null) {
                logger.error("表单设计器缺少控件支持: ONLINE控件类型 = " + widget.getString("type"));
            }
            Boolean isContainer = widget.getBoolean("isContainer");
            if (isContainer != null && isContainer) {
                // 栅格布局的子控件在 columns 里
                if (widget.get("columns") != null) {
                    JSONArray gridCols = widget.getJSONArray("columns");
                    for (int j = 0; j < gridCols.size(); j++) {
                        traverseWidgets(gridCols.getJSONObject(j).getJSONArray("list"), widget, jsonWalkDesign);
                    }
                } else if (WidgetTypes.CARD == type) {
                    traverseWidgets(widget.getJSONArray("list"), widget, jsonWalkDesign);
                } else if (WidgetTypes.TABS == type) {
                    JSONArray tabs = widget.getJSONArray("panes");
                    for (int j = 0; j < tabs.size(); j++) {
                        traverseWidgets(tabs.getJSONObject(j).getJSONArray("list"), widget, jsonWalkDesign);
                    }
                }
            }

            // With a null callback the walk does nothing apart from logging unknown types.
            if (jsonWalkDesign != null) {
                jsonWalkDesign.execute((type != null? type: WidgetTypes.INPUT), widget, parent);
            }
        }
    }

    /**
     * 将String字符串转为JSONObject
     */
    public static JSONObject parseDesignJson(DesignForm designForm) {
        String designJson = designForm.getDesformDesignJson();
        return JSON.parseObject(designJson);
    }

    public static JSONArray getFormListArray(DesignForm designForm) {
        JSONObject designJsonObject = parseDesignJson(designForm);
        return getListArray(designJsonObject);
    }

    public static JSONArray getListArray(JSONObject designJsonObject) {
        return designJsonObject.getJSONArray("list");
    }

    public static JSONObject getFormConfig(DesignForm designForm) {
        JSONObject designJsonObject = parseDesignJson(designForm);
        return getConfig(designJsonObject);
    }

    public static JSONObject getConfig(JSONObject designJsonObject) {
        return designJsonObject.getJSONObject("config");
    }

    // build columns for excel
    public static List<ExcelExportEntity> buildFormExcelColumns(DesignForm designForm) {

        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
        JSONArray widgets = getFormListArray(designForm);

        List<ExcelExportEntity> columns = new ArrayList<>();

        // One column is built per data widget, in traversal order. The header comes from "name",
        // the key from "model", and the width is fixed at 30.
        DesformUtils.traverseWidgets(widgets, (type, jsonObject, parent) -> {
            /*
             * 跳过布局控件
             */
            if (isLayoutType(type)) {
                return;
            }

            ExcelExportEntity column = new ExcelExportEntity(jsonObject.getString("name"), jsonObject.get("model"));
            column.setWidth(30);

            // 字典选项
            JSONObject options = jsonObject.getJSONObject("options");
            if (options != null) {
                String dictCode = options.getString("dictCode");
                if (StringUtils.isNotBlank(dictCode)) {
                    // One dictionary query runs per widget that has a dictCode. A widget without
                    // options, or with a blank dictCode, exports its raw values.
                    List<DictModel> dictionaryList = sysBaseAPI.queryDictItemsByCode(dictCode);
                    // Each dictionary item becomes a replace entry joining display text and stored
                    // value, e.g. text "Male" with value "1" becomes "Male_1".
                    column.setReplace(dictionaryList.stream().map(i -> i.getText() + "_" + i.getValue()).toArray(String[]::new));
                }
            }

            columns.add(column);
        });

        return columns;
    }

    /**
     * Applies the same column rules as buildFormExcelColumns, but to an already flattened widget
     * list, such as the main or a sub list from toWidgetList. No layout filtering happens here.
     */
    public static List<ExcelExportEntity> buildExcelColumns(List<DesformWidget> widgets) {
        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
        List<ExcelExportEntity> columns = new ArrayList<>();

        for (DesformWidget widget : widgets) {
            ExcelExportEntity column = new ExcelExportEntity(widget.getName(), widget.getModel());
            column.setWidth(30);

            // 字典选项
            DesformOptions options = widget.getOptions();
            if (options != null) {
                String dictCode = options.getDictCode();
                if (StringUtils.isNotBlank(dictCode)) {
                    List<DictModel> dictionaryList = sysBaseAPI.queryDictItemsByCode(dictCode);
                    column.setReplace(dictionaryList.stream().map(i -> i.getText() + "_" + i.getValue()).toArray(String[]::new));
                }
            }

            columns.add(column);
        }

        return columns;

    }

    /**
     * Layout-only widgets are left out of the Excel columns and widget lists built here. A null
     * type counts as not layout.
     */
    public static boolean isLayoutType(WidgetTypes type) {
        if (type == null) {
            return false;
        }

        switch (type) {
            case GRID:
            case CARD:
            case TABS:
            case TEXT:
            case BLANK:
            case BUTTON:
            case BUTTONS:
            case DIVIDER:
            case SUB_TABLE_DESIGN:
                return true;
        }

        return false;
    }

    public static String getMockToken() {
        RedisUtil redisUtil = SpringContextUtils.getBean(RedisUtil.class);
        // 生成token
        String token = JwtUtil.sign(mockUsername, mockPassword);
        // The token is stored under "prefix_user_token_" plus the token itself, with the token as
        // the value. Only after that is the expiry of 1800000 applied, in whatever unit
        // RedisUtil.expire takes.
        redisUtil.set("prefix_user_token_" + token, token);
        // 设置超时时间
        redisUtil.expire("prefix_user_token_" + token, 1800000L);
        return token;
    }

    public static Thread runAsync(Runnable runnable) {

        // Each call starts a new, unpooled thread. The catch covers only a failure to start it.
        // Exceptions thrown inside the runnable stay on that thread, which is why each
        // Elasticsearch helper catches its own.
        Thread asyncThread = new Thread(runnable);
        try {
            asyncThread.start();
        } catch (Exception e) {
            logger.error("异步方法执行失败：" + e.getMessage());
        }

        // The thread is returned so that a caller that needs the work finished can join it.
        return asyncThread;
    }

    public static JeecgElasticsearchTemplate getJes() {
        return SpringContextUtils.getBean(JeecgElasticsearchTemplate.class);
    }

    public static void createEsIndex(String esIndexName) {
        // The call returns before the index exists, and a failure only produces a warning log; the
        // same holds for the three data helpers below.
        runAsync(() -> {
            try {
                getJes().createIndex(esIndexName);
            } catch (Exception e) {
                logger.warn("ES索引创建失败：" + e.getMessage());
            }
        });
    }

    public static void deleteEsIndex(String esIndexName) {
        runAsync(() -> {
            try {
                getJes().removeIndex(esIndexName);
            } catch (Exception e) {
                logger.warn("ES索引删除失败：" + e.getMessage());
            }
        });
    }

    public static void saveEsData(String esIndexName, DesignFormData formData) {
        runAsync(() -> {
            try {
                JSONObject data = JSON.parseObject(formData.getDesformDataJson());
                // The stored JSON string is parsed into an object and written under type
                // "design_form", with the record id as the document id.
                getJes().saveOrUpdate(esIndexName, "design_form", formData.getId(), data);
            } catch (Exception e) {
                logger.warn("ES索引数据保存失败：" + e.getMessage());
            }
        });
    }

    public static void deleteEsData(String esIndexName, DesignFormData formData) {
        runAsync(() -> {
            try {
                // Deletes with the same index, type and id that saveEsData writes, so both must
                // keep using "design_form".
                getJes().delete(esIndexName, "design_form", formData.getId());
            } catch (Exception e) {
                logger.warn("ES索引数据删除失败：" + e.getMessage());
            }
        });
    }

    /**
     * Only DATE, TIME and NUMBER widgets get a converter, keyed by "model". Widgets that share a
     * model overwrite each other, so the last one visited wins.
     */
    public static Map<String, ConvertItem> buildConverterMap(JSONArray widgets) {
        Map<String, ConvertItem> converterMap = new HashMap<>();

        DesformUtils.traverseWidgets(widgets, (type, jsonObject, parent) -> {
            String model = jsonObject.getString("model");
            ConvertItem converter = new ConvertItem(model, jsonObject);

            if (WidgetTypes.DATE == type) {
                converter.setConverter(DateConverter::formatDate);
            } else if (WidgetTypes.TIME == type) {
                converter.setConverter(DateConverter::formatTime);
            } else if (WidgetTypes.NUMBER == type) {
                converter.setConverter(DateConverter::parseInt);
            }

            if (converter.getConverter() != null) {
                converterMap.put(model, converter);
            }
        });

        return converterMap;
    }

    /**
     * Returns null for a missing form or a blank design, and also, through toWidgetList, when the
     * design has no "list" array.
     */
    public static DesformWidgetList getWidgetList(DesignForm designForm) {
        if (designForm == null) {
            return null;
        }
        String designJson = designForm.getDesformDesignJson();
        if (StringUtils.isBlank(designJson)) {
            return null;
        }

        JSONObject designJsonObject = JSON.parseObject(designJson);
        JSONArray widgets = designJsonObject.getJSONArray("list");

        return toWidgetList(widgets);
    }

    public static DesformWidgetList toWidgetList(JSONArray widgets) {
        if (widgets == null) {
            return null;
        }

        DesformWidgetList widgetList = new DesformWidgetList();

        DesformUtils.traverseWidgets(widgets, (type, jsonObject, parent) -> {
            DesformWidget widget = jsonObject.toJavaObject(DesformWidget.class);

            // Every widget is converted, but only data widgets are kept. The resolved type is set
            // on the copy, which is INPUT for unknown types.
            if (!DesformUtils.isLayoutType(type)) {
                widget.setType(type);

                // Only the direct parent is checked. A widget whose parent is a sub-table design
                // goes into sub under that table's model. A widget nested deeper, e.g. inside a
                // grid within the sub-table, lands in main.
                if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.getString("type"))) {
                    String subTableName = parent.getString("model");

                    widgetList.sub.computeIfAbsent(subTableName, k -> new ArrayList<>()).add(widget);
                    // The display name is recorded once per sub-table model; a later sub-table
                    // with the same model keeps the first name.
                    widgetList.subNames.computeIfAbsent(subTableName, k -> parent.getString("name"));
                } else {
                    widgetList.main.add(widget);
                }
            }
        });

        return widgetList;
    }

    public static List<DictModel> getDictList(String key, JSONObject options) {
        // A missing key gives a new empty list rather than null.
        JSONArray originDict = options.getJSONArray(key);
        List<DictModel> dictList;

        if (originDict != null) {
            dictList = originDict.toJavaList(DictModel.class);
        } else {
            dictList = new ArrayList<>();
        }
        return dictList;
    }

    public static void mergeDictList(String key, List<DictModel> collectedDictList, JSONObject options) {
        List<DictModel> dictList = getDictList(key, options);
        options.getJSONArray(key);

        // Entries are merged by value. A collected entry is appended only if no existing entry has
        // the same value, so existing texts win. The merged list then replaces the option stored
        // under the same key.
        for (DictModel dictValue : collectedDictList) {
            addIfAbsent(dictList, dictValue);
        }

        options.put(key, dictList);
    }

    public static boolean addIfAbsent(List<DictModel> list, DictModel target) {
        // Matching calls equals on the target's value, so that value must be non-null. For
        // example, adding {text B, value 1} to a list that already holds value 1 leaves the list
        // unchanged and returns false.
        boolean notExist = list.stream().noneMatch(i -> target.getValue().equals(i.getValue()));
        if (notExist) {
            list.add(target);
            return true;
        }
        return false;
    }

    public static TranslateData toTranslateData(DesformWidget widget, String value) {
        // value must be non-null. It is split on commas into a mutable ArrayList copy: "a,b" gives
        // [a, b] and "" gives [""]. split drops trailing empty parts, so "a,," gives [a].
        TranslateData data = new TranslateData();
        data.setType(widget.getType());
        data.setKey(widget.getKey());
        data.setModel(widget.getModel());

        // 多个值以逗号分隔
        data.setDataList(new ArrayList<>(Arrays.asList(value.split(","))));

        return data;
    }

    public static String removeSpaces(String dataId) {
        // Null or empty ids are returned unchanged. Otherwise ASCII spaces, ASCII question marks
        // and full-width question marks are stripped, e.g. "12 3？" becomes "123"; tabs and other
        // whitespace are kept.
        if (StringUtils.isNotEmpty(dataId)) {
            // 去掉所有空格和问号（含全角问号）
            dataId = dataId.replaceAll("[ ?？]", "");
        }
        return dataId;
    }

}
