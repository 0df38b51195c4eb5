/*
 * Static helpers for form designs stored as JSON, with a top-level "list" of widgets and a
 * "config" object. traverseWidgetsWithParent is the core of the class: it walks nested containers
 * depth first and hands each widget, together with its enclosing container, to a callback. The
 * export, converter and widget-list builders are all callbacks on that walk. parseWidgetList sorts
 * widgets into main, one-to-one and sub-table lists and fetches the titles of the one-to-one
 * tables. The other helpers build request URLs, issue a mock token, merge dictionary lists and
 * translate stored values into dictionary texts.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.util.convert.DateConverter;
import org.jeecg.modules.online.desform.vo.TranslateData;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesformUtil {

	private static final Logger log = LoggerFactory.getLogger(DesformUtil.class);


    /**
     * The user name signed into the token that getMockToken issues.
     */
    private static final String RESERVE_USER_NAME = "_reserve_user_external";

	private static final String MOCK_PASSWORD = "<mock-user-password>";

	/**
	 * 子表设计器表单前缀
	 */
	public static final String SUB_TABLE_PREFIX = "sub-table-design_";

    public static String getRequestBasePath(HttpServletRequest request) {

        String gatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
        if (DesformCheckUtil.hasText(gatewayBasePath)) {
            return gatewayBasePath;
        }

        // This header lets a proxy override the scheme that the servlet container reports.
        String scheme = request.getHeader("X-Forwarded-Scheme");
		if (oConvertUtils.isEmpty(scheme)){
			// 获取访问端口路径
			scheme = request.getScheme();
		}

		String serverName = request.getServerName();
		int serverPort = request.getServerPort();
		String contextPath = request.getContextPath();
		String tempContextUrl = null;
		if (80 == serverPort) {
			tempContextUrl = scheme + "://" + serverName + contextPath;
		}
		else {
			tempContextUrl = scheme + "://" + serverName + ":" + serverPort + contextPath;
		}
        return tempContextUrl;
    }


    /**
     * Call recursive functions.
     */
    public static JSONArray traverseFormWidgets(DesignForm designForm, WidgetTypeAction work) {
        // The callback may change widgets in place. The same parsed array is returned, so the
        // caller sees those changes, but the form's JSON string is left as it was.
        JSONArray widgets = JSON.parseObject(designForm.getDesformDesignJson()).getJSONArray("list");
        DesformUtil.traverseWidgets(widgets, work);
        return widgets;
    }    
    
    
    /**
     * Call recursive functions.
     */
    public static void traverseWidgets(JSONArray widgets, WidgetTypeAction work) {
        traverseWidgetsWithParent(widgets, null, work);
    }
    
    /**
     * 遍历组件方法，增加父节点参数
     */
    public static void traverseWidgetsWithParent(JSONArray widgets, JSONObject parent, WidgetTypeAction work) {
        
        // A container's children are visited, recursively, before the container itself, so
        // callbacks see inner widgets first. parent is the nearest enclosing container, and it is
        // null at the top level.
        for (int i = 0; i < widgets.size(); i++) {

            JSONObject widget = widgets.getJSONObject(i);
            String type = widget.getString("type");
            WidgetTypes wt = WidgetTypes.getByValue(type);

            // An unknown type is logged here and then handed to the callback as INPUT, so
            // callbacks never receive a null type.
            if (wt == null) {
                log.error("表单设计器缺少控件支持: ONLINE控件类型 = " + widget.getString("type"));
            }

            Boolean isContainer = widget.getBoolean("isContainer");
            if (isContainer != null && isContainer) {
                // Any container with "columns" treats each column's list as its children, whatever
                // its type. A CARD without columns uses its own list, and TABS uses each pane's
                // list. The contents of other containers are not visited.
                if (widget.get("columns") != null) {
                    JSONArray cols = widget.getJSONArray("columns");
                    for (int j = 0; j < cols.size(); j++) {
                        JSONArray srcWidgets = cols.getJSONObject(j).getJSONArray("list");
                        traverseWidgetsWithParent(srcWidgets, widget, work);
                    }
                } else if (WidgetTypes.CARD == wt) {
                    JSONArray srcWidgets = widget.getJSONArray("list");
                    traverseWidgetsWithParent(srcWidgets, widget, work);
                } else if (WidgetTypes.TABS == wt) {
                    JSONArray panes = widget.getJSONArray("panes");
                    for (int j = 0; j < panes.size(); j++) {
                        JSONArray srcWidgets = panes.getJSONObject(j).getJSONArray("list");
                        traverseWidgetsWithParent(srcWidgets, widget, work);
                    }
                }
            }

            // With a null callback the walk only does the logging.
            if (work != null) {
                if (wt == null) {
                    wt = WidgetTypes.INPUT;
                }
                work.execute(wt, widget, parent);
            }
        }
    }


    /**
     * 返回json对象， 在目前JSON类型为JSONObject类型
     */
    public static JSONObject parseDesignJson(DesignForm designForm) {
        return JSON.parseObject(designForm.getDesformDesignJson());
    }


    public static JSONArray getFormWidgetArray(DesignForm designForm) {
        return getWidgetArray(parseDesignJson(designForm));
    }

    /**
     * 获取表单设计器的组件列表JSON数组，即默认JSON的list节点
     */
    public static JSONArray getWidgetArray(JSONObject designJson) {
        return designJson.getJSONArray("list");
    }

    public static JSONObject getFormConfig (DesignForm designForm) {
        return getConfigObject(parseDesignJson(designForm));
    }

    public static JSONObject getConfigObject (JSONObject formJson) {
        return formJson.getJSONObject("config");
    }




    /**
     * 构造导出表格的配置信息
     */
    public static List<ExcelExportEntity> buildExcelExportEntities(DesignForm designForm) {

        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);

        JSONArray widgets = getFormWidgetArray(designForm);
        List<ExcelExportEntity> exportList = new ArrayList<>();
        DesformUtil.traverseWidgets(widgets, (type, widget, parent) -> {
            // Layout widgets produce no column. Every other widget becomes a column titled by its
            // name, keyed by its model and 30 wide.
            if (!isLayoutType(type)) {
                ExcelExportEntity entity = new ExcelExportEntity(widget.getString("name"), widget.get("model"));
                entity.setWidth(30.0d);
                JSONObject options = widget.getJSONObject("options");
                if (options != null) {
                    String dictCode = options.getString("dictCode");
                    if (StringUtils.isNotBlank(dictCode)) {
                        // Runs one dictionary query per widget that has a dictCode. Each replace
                        // entry has the form text_value, for example "Male_1".
                        List<DictModel> items = sysBaseAPI.queryDictItemsByCode(dictCode);
                        String[] arr = items.stream().map(item -> item.getText() + "_" + item.getValue()).toArray(String[]::new);
                        entity.setReplace(arr);
                    }
                }
                exportList.add(entity);
            }
        });
        return exportList;
    }

    /**
     * Builds the same columns from already parsed widgets, but without filtering layout types, so
     * the caller must pass only field widgets.
     */
    public static List<ExcelExportEntity> buildExportEntities(List<DesformWidget> widgets) {
        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);

        List<ExcelExportEntity> exportList = new ArrayList<>();
        for (DesformWidget item : widgets) {
            ExcelExportEntity entity = new ExcelExportEntity(item.getName(), item.getModel());
            entity.setWidth(30);
            DesformOptions options = item.getOptions();
            if (options != null) {
                String dictCode = options.getDictCode();
                if (StringUtils.isNotBlank(dictCode)) {
                    List<DictModel> items = sysBaseAPI.queryDictItemsByCode(dictCode);
                    String[] arr = items.stream().map(t -> t.getText() + "_" + t.getValue()).toArray(String[]::new);
                    entity.setReplace(arr);
                }
            }
            exportList.add(entity);
        }
        return exportList;
    }

    public static boolean isLayoutType(WidgetTypes type) {

        // A null type counts as a field type, not a layout type.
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
            default:
                return false;
        }
    }

    /**
     * 获取一个模拟的用户令牌
     */
    public static String getMockToken() {

        RedisUtil redisUtil = SpringContextUtils.getBean(RedisUtil.class);

        // The JWT is signed for the reserved user name and stored in Redis under
        // "prefix_user_token_" plus the token, with the token itself as the value. The expiry is
        // then set through RedisUtil.expire with 1800000.
        String token = JwtUtil.sign(RESERVE_USER_NAME, MOCK_PASSWORD);
        redisUtil.set("prefix_user_token_" + token, token);
        redisUtil.expire("prefix_user_token_" + token, 1800000L);

        return token;
    }


    /**
     * run an async work.
     */
    public static void runAsync(Runnable runnable) {
        DesformThreadPool.execute(runnable);
    }


    public static Map<String, ConvertItem> buildConverterMap(JSONArray widgets) {

        // The map is keyed by widget model and covers widgets nested at any depth. Only DATE, TIME
        // and NUMBER widgets get an entry, and when two widgets share a model, the one visited
        // later replaces the earlier one.
        Map<String, ConvertItem> cvtMap = new HashMap<>(widgets.size());

        DesformUtil.traverseWidgets(widgets, (type, widget, parent) -> {

            String keyName = widget.getString("model");
            ConvertItem convert = new ConvertItem(keyName, widget);
            if (WidgetTypes.DATE == type) {
                convert.setConverter(DateConverter::formatDate);
            } else if (WidgetTypes.TIME == type) {
                convert.setConverter(DateConverter::formatTime);
            } else if (WidgetTypes.NUMBER == type) {
                convert.setConverter(DateConverter::parseInt);
            }

            // If got a converter.
            if (convert.getConverter() != null) {
                cvtMap.put(keyName, convert);
            }
        });
        return cvtMap;
    }


    /**
     * Load sub-tables and fields from design table.
     */
    public static DesformWidgetList getWidgetListOfForm(DesignForm designForm) {
        return getWidgetListOf(designForm, true);
    }


    /**
     * Load sub-tables and fields from design table.
     */
    public static DesformWidgetList getWidgetListOf(DesignForm designForm, boolean addToMain) {
        // Returns null for a null form or blank JSON, and parseWidgetList also returns null when
        // the "list" node is missing.
        if (designForm == null) {
            return null;
        }

        String designJson = designForm.getDesformDesignJson();
        if (StringUtils.isBlank(designJson)) {
            return null;
        }

        JSONObject jsonObject = JSON.parseObject(designJson);
        JSONArray widgets = jsonObject.getJSONArray("list");
        return parseWidgetList(widgets, addToMain);
    }


    public static DesformWidgetList getWidgetList(JSONArray widgets) {
        return parseWidgetList(widgets, true);
    }


    /**
     * @param addToMain If add item to main list when do not have "#table#" in model.
     */
    public static DesformWidgetList parseWidgetList(JSONArray widgets, boolean addToMain) {
        if (widgets == null) {
            return null;
        }

        DesformWidgetList widgetList = new DesformWidgetList();

        ISysBaseAPI baseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);

        // Collects the distinct one-to-one table names in first-seen order, so that a single query
        // below can fetch their titles.
        final List<String> onloneTables = new ArrayList<>();

        DesformUtil.traverseWidgets(widgets, (type, widget, parent) -> {

            // The widget is converted even when it is a layout widget, but only non-layout items
            // are stored.
            DesformWidget item = widget.toJavaObject(DesformWidget.class);
            if (!DesformUtil.isLayoutType(type)) {

                item.setType(type);
                String parentComponent = null;
                if (parent != null) {
                    parentComponent = parent.getString("type");
                }
                // Direct children of a sub-table design container go to the sub list keyed by the
                // container's model. subNames keeps the first container name seen for that model.
                if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parentComponent)) {
                    String modelName = parent.getString("model");
                    widgetList.sub.computeIfAbsent(modelName, k -> new ArrayList<>()).add(item);
                    widgetList.subNames.computeIfAbsent(modelName, k -> parent.getString("name"));
                } else {
                    String modelName = item.getModel();
                    // For a model such as "orders#amount" the table is "orders": the widget goes
                    // to subOne["orders"], and "#orders#" becomes the fallback display name. The
                    // widget is also added to main when addToMain is true, while models without
                    // "#" always go to main.
                    if (modelName.contains("#")) {
                        String[] strings = modelName.split("#");
                        widgetList.subOne.computeIfAbsent(strings[0], k -> new ArrayList<>()).add(item);
                        widgetList.subNames.computeIfAbsent(strings[0], k -> "#" + strings[0] + "#");
                        if (!onloneTables.contains(strings[0])) {
                            onloneTables.add(strings[0]);
                        }
                        if (addToMain) {
                            widgetList.main.add(item);
                        }
                    } else {
                        widgetList.main.add(item);
                    }
                }
            }
        });

        if (onloneTables.size() > 0) {
            // Quotes are doubled so table names cannot break out of the literal
            String inCondition = onloneTables.stream().map(t -> t.replace("'", "''")).collect(Collectors.joining("','"));
            String condition = "table_name in ('" + inCondition + "')";
            // Reads the table_txt titles of the collected tables from onl_cgform_head. Each table
            // found gets "#" + title + "#" as its display name, and tables not found keep the
            // "#name#" fallback.
            List<DictModel> items = baseAPI.queryFilterTableDictInfo("onl_cgform_head",
                    "table_txt", "table_name", condition);
            if (items != null && items.size() > 0) {
                for (DictModel dict : items) {
                    widgetList.subNames.put(dict.getValue(), "#" + dict.getText() + "#");
                }
            }
        }

        return widgetList;
    }


    public static List<DictModel> getDictList(String key, JSONObject json) {
        JSONArray jsonArray = json.getJSONArray(key);
        List<DictModel> dictContainer;
        if (jsonArray != null) {
            // Returns the parsed list, or a new empty list when the key is absent.
            dictContainer = jsonArray.toJavaList(DictModel.class);
        } else {
            dictContainer = new ArrayList<>();
        }
        return dictContainer;
    }


    /**
     * 添加到字典结果中
     */
    public static void fillDictList(String key, List<DictModel> dictList, JSONObject json) {
        // An entry from dictList is added only when its value is not already present, so existing
        // entries and earlier ones win. json[key] is then replaced with the merged list.
        List<DictModel> dictContainer = getDictList(key, json);
        JSONArray jsonArray = json.getJSONArray(key);

        for (DictModel ditem : dictList) {
            addDistinctDict(dictContainer, ditem);
        }
        json.put(key, dictContainer);
    }


    public static boolean addDistinctDict(List<DictModel> dictContainer, DictModel dict) {
        // Linear scan by value. Returns true only when the entry was added.
        Optional<DictModel> optionalDictModel = dictContainer.stream().filter(item -> dict.getValue().equals(item.getValue())).findFirst();
        if (!optionalDictModel.isPresent()) {
            return dictContainer.add(dict);
        }
        return false;
    }


    /**
     * create translate data object.
     */
    public static TranslateData buildTranslateData(DesformWidget item, String datalist) {
        TranslateData data = new TranslateData();
        data.setType(item.getType());
        data.setKey(item.getKey());
        data.setModel(item.getModel());
        List<String> dataList;
        // The text is first parsed as a JSON array of strings. When that throws, it is split on
        // commas instead.
        try {
            dataList = JSONArray.parseArray(datalist, String.class);
        } catch (Exception ex) {
            dataList = new ArrayList<>(Arrays.asList(datalist.split(",")));
        }
        data.setDataList(dataList);
        return data;
    }


    /**
     * 清除文本中的空格和问号（？）
     */
    public static String stripSpaces(String text) {
        // Only when DesformCheckUtil.hasText accepts the text are all ASCII spaces, ASCII question
        // marks and full-width question marks removed. Otherwise the text is returned unchanged.
        if (DesformCheckUtil.hasText(text)) {
        	// 去除所有空格
        	text = text.replaceAll("[ ?？]", "");
        }
        return text;
    }
    
    public static String getFullUrl(String url) {
        // A string starting with "http" (which covers https) is treated as absolute. Any other
        // string is resolved under /sys/common/static/ of the current request's base path, so a
        // current request must exist.
        if (DesformCheckUtil.hasText(url) && url.startsWith("http")) {
            return url;
        }
        HttpServletRequest req = SpringContextUtils.getHttpServletRequest();
        return getRequestBasePath(req) + "/sys/common/static/" + url;
    }


    /**
     * 翻译字典文本
     */
    public static String translateValues(JSONArray dictData, Object value) {

        // An empty value gives "". An array is cast to String[], a collection is used as is, and
        // any other value is split on commas. For example, "1,2" with a dictionary holding only
        // value "1" labelled "Male" gives "Male,2".
        if (oConvertUtils.isEmpty(value)) {
            return "";
        }

        if (value.getClass().isArray()) {
            return translateCollection(dictData, Arrays.asList((String[])value));
        }

        if (value instanceof Collection<?>) {
            return translateCollection(dictData, (Collection<?>)value);
        }

        return translateCollection(dictData, Arrays.asList(value.toString().split(",")));
    }


    public static String translateCollection(JSONArray dictData, Collection<?> collection) {

        if (collection == null || collection.isEmpty()
                || dictData == null || dictData.isEmpty()) {
            return "";
        }

        List<String> texts = new ArrayList<>();

        // Every item keeps its position: an empty item becomes "", and an unmatched item keeps its
        // own text.
        for (Object item : collection) {
            if (oConvertUtils.isEmpty(item)) {
                texts.add("");
                continue;
            }
            String text = item.toString();
            for (int i = 0, len = dictData.size(); i < len; i++) {
                JSONObject obj = dictData.getJSONObject(i);
                // Matching uses item.equals with the dictionary's string value, so only String
                // items can match. Items of other types keep their toString form.
                if (!item.equals(obj.getString("value"))) {
                    continue;
                }

                // For a match the text is taken from label, then from title, then from text, and
                // the first matching entry ends the search.
                text = obj.getString("label");
                if (oConvertUtils.isEmpty(text)) {
                    text = obj.getString("title");
                }

                if (oConvertUtils.isEmpty(text)) {
                    text = obj.getString("text");
                }
                break;
            }
            texts.add(text);
        }

        return String.join(",", texts);
    }
}
