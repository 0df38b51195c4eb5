/*
 * Walks the widget tree stored in a form's design JSON and builds what other code needs from it:
 * Excel export columns, value converters, widget lists split into main, detail-table and
 * one-to-one groups, and lookups by field. Almost every tree walk goes through
 * walkWidgetsWithParent. It descends into grid columns, card lists and tab panes, and hands each
 * widget, together with its nearest container, to a callback that can stop the walk. Other helpers
 * map dictionary values to labels or colors and build the site's base URL. The rest write
 * import-error text files and reshape field names, and the resolved URL prefix is cached in one
 * static field shared by every caller.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.feature.flag.FeatureCheck;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypePredicate;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.callback.widget.WidgetChecker;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.util.convert.DateConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;

@Slf4j
public class DesformWidgetUtil {

    /**
     * These two encoded values are decoded only at the point of use. getMockToken signs with both,
     * and isMockUser compares against the decoded first one, so the two methods always agree on
     * the same user.
     */
    private static final String mockUsername = "X3Jlc2VydmVfdXNlcl9leHRlcm5hbA==";
    private static final String mockPassword = "amVlY2dAMTIz";

    // 客户自定义资源前缀，缓存避免运行时反复解析配置
    private static String cachedPrePath = null;

    /**
     * The result is memoized after the first successful config read. Blank input and "/" both
     * collapse to "", and a missing leading slash is added, so " app " becomes "/app". Any
     * exception while fetching the bean yields "" without caching it.
     */
    public static String getCustomPrePath() {
        if (cachedPrePath != null) {
            return cachedPrePath;
        }
        try {
            JeecgBaseConfig jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
            String customPrePath = jeecgBaseConfig.getCustomResourcePrefixPath();
            log.debug("customPrePath 原始: {}", customPrePath);
            if (customPrePath != null) {
                customPrePath = customPrePath.trim();
            }
            // A bare "/" counts as no prefix, so getBaseUrl falls through to the header and
            // request logic instead of returning "/".
            if (oConvertUtils.isEmpty(customPrePath) || "/".equals(customPrePath)) {
                cachedPrePath = "";
                return "";
            }
            
            if (!customPrePath.startsWith("/")) {
                customPrePath = "/" + customPrePath;
            }
            log.debug("customPrePath 处理后: {}", customPrePath);
            cachedPrePath = customPrePath;
            return customPrePath;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Precedence is the configured prefix first, then the X_GATEWAY_BASE_PATH header, then a URL
     * rebuilt from the request. The first two return their value as-is, so the result may be a
     * path rather than an absolute URL.
     */
    public static String getBaseUrl(HttpServletRequest request) {
        FeatureCheck.isEnabled();

        String customPrePath = getCustomPrePath();
        if (oConvertUtils.isNotEmpty(customPrePath)) {
            return customPrePath;
        }

        //首先处理x_gateway_base_path
        String xGatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
        if (oConvertUtils.isNotEmpty(xGatewayBasePath)) {
            log.info("x_gateway_base_path = " + xGatewayBasePath);
            return xGatewayBasePath;
        }
        // A proxy can report the client-facing scheme through this header. It takes priority over
        // the container's own scheme, which would otherwise be the proxy-to-server hop.
        String scheme = request.getHeader("X-Forwarded-Scheme");
        if (oConvertUtils.isEmpty(scheme)) {
            scheme = request.getScheme();
        }

        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();


        String baseDomainPath = null;
        int httpPort = 80;
        if (httpPort == serverPort) {
            // 如果为80端口 则不要拼接了
            baseDomainPath = scheme + "://" + serverName + contextPath;
        } else {
            baseDomainPath = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        log.debug("-----Common getBaseUrl----- : " + baseDomainPath);
        return baseDomainPath;

    }

    /**
     * 解析表单的设计JSON并遍历其中的控件
     *
     * @param designForm
     * @param callback   每个控件的处理回调，参数为控件类型、控件元素及其父容器
     * @return 调用后将修改过的设计JSON写回表单的函数
     */
    public static Function<?, ?> applyToDesignJson(DesignForm designForm, WidgetTypeAction callback) {
        // Callbacks edit the parsed JSONObject in place. Nothing reaches the DesignForm until the
        // returned function is applied, for example with apply(null), which serializes the whole
        // edited JSON back. If the caller never applies it, the changes are lost.
        JSONObject json = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray dataList = json.getJSONArray("list");
        forEachWidget(dataList, callback);
        return aVoid -> {
            designForm.setDesformDesignJson(JSON.toJSONString(json));
            return null;
        };
    }

    /**
     * 遍历设计json的组件列表
     *
     * @param dataList 设计json的组件元素列表
     * @param callback 元素处理回调
     */
    public static void forEachWidget(JSONArray dataList, WidgetTypeAction callback) {
        // The action is wrapped as a predicate that always returns false, so the walk never stops
        // early and every widget is visited.
        walkWidgets(dataList, (type, item, parent) -> {
            callback.execute(type, item, parent);
            return false;
        });
    }

    /**
     * 遍历设计JSON的组件列表
     *
     * @param callback 元素处理回调，返回 true 时停止遍历
     */
    public static boolean walkWidgets(JSONArray dataList, WidgetTypePredicate callback) {
        return walkWidgetsWithParent(dataList, null, callback);
    }

    /**
     * 遍历设计json的组件列表
     *
     * @param dataList          设计json的组件元素列表
     * @param parentContainer   父容器
     * @param callback          元素处理回调
     * @return 是否已停止遍历
     */
    public static boolean walkWidgetsWithParent(JSONArray dataList, JSONObject parentContainer, WidgetTypePredicate callback) {
        // Containers are visited after their children (post-order). Each child receives its
        // nearest container as parent, so a widget in a grid inside a card gets the grid. A
        // returned true from any depth travels straight up and ends the whole walk.
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject item = dataList.getJSONObject(i);
            WidgetTypes type = WidgetTypes.getByValue(item.getString("type"));
            // An unknown type is only logged here. It is replaced by INPUT just before the
            // callback, so callbacks never see a null type. The container branches below still see
            // null, however, so an unknown container descends only when it has columns.
            if (type == null) {
                log.error("表单设计器缺少控件支持: ONLINE控件类型 = " + item.getString("type"));
            }

            boolean isBreak = false;
            Boolean isContainer = item.getBoolean("isContainer");
            if (isContainer != null && isContainer) {
                // The columns check comes first, so any container with a "columns" array is walked
                // as a grid whatever its type value.
                if (item.get("columns") != null) {
                    // 栅格，拆分成格子
                    JSONArray columns = item.getJSONArray("columns");
                    for (int j = 0; j < columns.size(); j++) {
                        JSONObject column = columns.getJSONObject(j);
                        isBreak = walkWidgetsWithParent(column.getJSONArray("list"), item, callback);
                        if (isBreak) {
                            return true;
                        }
                    }
                } else if (WidgetTypes.CARD == type) {
                    // A true from the card's children skips the card's own callback and then
                    // returns at the isBreak check below.
                    isBreak = walkWidgetsWithParent(item.getJSONArray("list"), item, callback);
                } else if (WidgetTypes.TABS == type) {
                    JSONArray panes = item.getJSONArray("panes");
                    for (int j = 0; j < panes.size(); j++) {
                        JSONObject pane = panes.getJSONObject(j);
                        isBreak = walkWidgetsWithParent(pane.getJSONArray("list"), item, callback);
                        if (isBreak) {
                            return true;
                        }
                    }
                }
            }
            // The container itself is passed to the callback only after all its children ran
            // without stopping. Its parent argument is the outer container, not itself.
            if (!isBreak && callback != null) {
                // 未识别的控件类型按输入框处理
                if (type == null) {
                    type = WidgetTypes.INPUT;
                }
                isBreak = callback.execute(type, item, parentContainer);
            }
            if (isBreak) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject parseDesignJson(DesignForm designForm) {
        return JSON.parseObject(designForm.getDesformDesignJson());
    }

    public static JSONArray getDesignList(DesignForm designForm) {
        // This parses the stored JSON again on every call, so the returned array is a fresh copy.
        // Edits to it never reach the DesignForm.
        FeatureCheck.isEnabled();
        return getWidgetArray(parseDesignJson(designForm));
    }


    public static JSONArray getWidgetArray(JSONObject desformJson) {
        return desformJson.getJSONArray("list");
    }


    public static JSONObject getFormConfig(DesignForm designForm) {
        return getConfig(parseDesignJson(designForm));
    }

    public static JSONObject getConfig(JSONObject desformJson) {
        return desformJson.getJSONObject("config");
    }

    /**
     * Export columns come from a full tree walk that skips layout widgets. Each column uses the
     * widget name as header and the model as key. A dictCode triggers one dictionary lookup per
     * widget, turning each item into a "text_value" replacement, so text "Male" with value "1"
     * becomes "Male_1".
     */
    public static List<ExcelExportEntity> buildExportEntities(DesignForm designForm) {
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        JSONArray dataList = getDesignList(designForm);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        forEachWidget(dataList, (type, item, parent) -> {
            if (!isLayoutType(type)) {
                ExcelExportEntity entity = new ExcelExportEntity(item.getString("name"), item.get("model"));
                entity.setWidth(30);
                JSONObject options = item.getJSONObject("options");
                if (options != null) {
                    String dictCode = options.getString("dictCode");
                    if (StringUtils.isNotBlank(dictCode)) {
                        List<DictModel> dictList = sysBaseApi.queryDictItemsByCode(dictCode);
                        String[] dictReplaces = dictList.stream().map(dict -> dict.getText() + "_" + dict.getValue()).toArray(String[]::new);
                        entity.setReplace(dictReplaces);
                    }
                }
                entityList.add(entity);
            }
        });
        return entityList;
    }

    /**
     * 设计器控件类型转excel导出实体
     */
    public static List<ExcelExportEntity> toExportEntities(List<DesformWidget> widgetList) {
        return toExportEntitiesWithPath(widgetList, null);
    }

    /**
     * 设计器控件类型转excel导出实体
     */
    public static List<ExcelExportEntity> toExportEntitiesWithPath(List<DesformWidget> widgetList, String upLoadPath) {
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        List<ExcelExportEntity> entityList = new ArrayList<>();

        for (DesformWidget widget : widgetList) {
            ExcelExportEntity entity = new ExcelExportEntity(widget.getName(), widget.getModel());
            entity.setWidth(30);
            DesformOptions options = widget.getOptions();
            if (options != null) {
                // 字典
                String dictCode = options.getDictCode();
                if (StringUtils.isNotBlank(dictCode)) {
                    List<DictModel> dictList = sysBaseApi.queryDictItemsByCode(dictCode);
                    String[] dictReplaces = dictList.stream().map(dict -> dict.getText() + "_" + dict.getValue()).toArray(String[]::new);
                    entity.setReplace(dictReplaces);
                }
            }

            // 日期类型
            if (WidgetTypes.DATE.equals(widget.getType())) {
                if (options != null) {
                    String dateFormat = options.getFormat();

                    // A pattern containing Q (quarter) or WW (week) is not set as the export
                    // format, so such date columns keep no format.
                    if (oConvertUtils.isNotEmpty(dateFormat) && !dateFormat.contains("Q") && !dateFormat.contains("WW")) {
                        // 过滤掉含季度(Q)、周(WW)的格式
                        entity.setFormat(dateFormat);
                    }
                }
            }

            // Image widgets become image columns, with the dimensions changed from 30 wide to 60
            // wide by 50 high. Their base path is the upLoadPath argument.
            if (WidgetTypes.IMGUPLOAD.equals(widget.getType())) {
                // 图片类型
                entity.setType(1);
                entity.setExportImageType(3);
                entity.setHeight(50);
                entity.setWidth(60);
                entity.setImageBasePath(upLoadPath);
            }

            //关联记录多列导出
            if (WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                // With groupTitle on, the output gains two extra entities, added before the main
                // one. With model "rel" the order is "rel_id" (record ID), then "rel_colspan"
                // spanning ["rel_id","rel"], then "rel" renamed to the title column, all sharing
                // the widget name as group.
                Boolean groupTitle = options != null ? options.getGroupTitle() : null;
                if (Boolean.TRUE.equals(groupTitle)) {
                    entity.setName("标题");
                    entity.setGroupName(widget.getName());
                    entity.setColspan(true);
                    String idModel = widget.getModel() + "_id";
                    ExcelExportEntity idEntity = new ExcelExportEntity("记录ID", idModel, true);
                    idEntity.setGroupName(widget.getName());  // 关联同一个分组，显示在一起。
                    idEntity.setWidth(30);
                    entityList.add(idEntity);

                    ExcelExportEntity colSpan = new ExcelExportEntity(widget.getName(), widget.getModel() + "_colspan", true);
                    String[] subArray = {idModel, widget.getModel()};
                    List<String> subList = Arrays.asList(subArray);
                    colSpan.setSubColumnList(subList);
                    colSpan.setWidth(60);
                    entityList.add(colSpan);
                }
            }

            entityList.add(entity);
        }

        return entityList;
    }


    /**
     * Returns true for exactly nine types: GRID, CARD, TABS, TEXT, BLANK, BUTTON, BUTTONS, DIVIDER
     * and SUB_TABLE_DESIGN. Null gives false. Callers use it to drop non-data widgets from exports
     * and widget lists.
     */
    public static boolean isLayoutType(WidgetTypes type) {
        if (type == null) {
            return false;
        }
        if (!type.equals(WidgetTypes.GRID) && !type.equals(WidgetTypes.CARD) && !type.equals(WidgetTypes.TABS) &&
                !type.equals(WidgetTypes.TEXT) && !type.equals(WidgetTypes.BLANK) && !type.equals(WidgetTypes.BUTTON) &&
                !type.equals(WidgetTypes.BUTTONS) && !type.equals(WidgetTypes.DIVIDER) && !type.equals(WidgetTypes.SUB_TABLE_DESIGN)) {
            return false;
        }

        return true;
    }

    /**
     * Each call signs a new token from the two decoded fields. It stores the token in Redis under
     * "prefix_user_token:" plus the token itself, then sets an expiry of 1800000 in whatever unit
     * RedisUtil.expire uses. Repeated calls leave separate keys behind.
     */
    public static String getMockToken() {
        RedisUtil redisUtil = (RedisUtil) SpringContextUtils.getBean(RedisUtil.class);
        String token = JwtUtil.sign(
                oConvertUtils.decodeBase64Str(mockUsername),
                oConvertUtils.decodeBase64Str(mockPassword));
        redisUtil.set("prefix_user_token:" + token, token);
        redisUtil.expire("prefix_user_token:" + token, 1800000L);
        return token;
    }

    /**
     * 判断是否是 mock 用户
     * @param username
     * @return
     */
    public static boolean isMockUser(String username) {
        // Objects.equals makes a null username return false as long as the decoded name is
        // non-null.
        return Objects.equals(oConvertUtils.decodeBase64Str(mockUsername), username);
    }

    public static void runWithContext(Runnable target) {
        // The task does not run on the calling thread; it goes to DesformAsyncExecutor.
        DesformAsyncExecutor.execute(target);
    }

    public static Map<String, ConvertItem> buildConverters(JSONArray dataList) {
        // Only DATE, TIME and NUMBER widgets get an entry, keyed by model. Two widgets with the
        // same model leave only the later one in walk order. The capacity hint counts top-level
        // items only, and the map grows past it as needed.
        Map<String, ConvertItem> converters = new HashMap<>(dataList.size());
        forEachWidget(dataList, (type, item, parent) -> {
            String model = item.getString("model");
            ConvertItem convertItem = new ConvertItem(model, item);
            if (WidgetTypes.DATE == type) {
                convertItem.setConverter(DateConverter::formatDate);
            } else if (WidgetTypes.TIME == type) {
                convertItem.setConverter(DateConverter::formatTime);
            } else if (WidgetTypes.NUMBER == type) {
                convertItem.setConverter(DateConverter::parseInt);
            }
            if (convertItem.getConverter() != null) {
                converters.put(model, convertItem);
            }
        });
        return converters;

    }

    public static DesformWidgetList loadWidgetList(DesignForm designForm) {
        // assignSub is true, so one-to-one sub-table widgets also appear in the main list.
        return parseWidgetList(designForm, true);
    }
    public static DesformWidgetList parseWidgetList(
            DesignForm designForm,
            boolean assignSub
    ) {
        // Returns null for a missing form or a blank design JSON, so callers must check for null
        // before using the result.
        if (designForm == null) {
            return null;
        }
        String desJson = designForm.getDesformDesignJson();
        if (StringUtils.isBlank(desJson)) {
            return null;
        }
        JSONObject desformJson = JSON.parseObject(desJson);
        JSONArray dataList = desformJson.getJSONArray("list");
        return buildWidgetList(dataList, assignSub);
    }

    public static DesformWidgetList toWidgetList(JSONArray dataList) {
        // assignSub is always true here.
        return buildWidgetList(dataList, true);
    }

    /**
     * 根据字段（model）获取某个控件
     *
     * @param designForm
     * @param fieldModel
     */
    public static DesformWidget findWidget(DesignForm designForm, String fieldModel) {
        // Returns null for a missing form, an empty field name or an empty design JSON, and also
        // when no widget has the given model.
        if (designForm == null || oConvertUtils.isEmpty(fieldModel)) {
            return null;
        }
        String desJson = designForm.getDesformDesignJson();
        if (oConvertUtils.isEmpty(desJson)) {
            return null;
        }

        JSONObject desformJson = JSON.parseObject(desJson);
        JSONArray dataList = desformJson.getJSONArray("list");
        return findWidgetIn(dataList, (widget, parent) -> fieldModel.equals(widget.getModel()));
    }

    /**
     * 查找符合条件的控件（仅返回第一个符合条件的）
     *
     * @param dataList
     * @param findFn
     */
    public static DesformWidget findWidgetIn(JSONArray dataList, WidgetChecker findFn) {
        // Every visited item is parsed into a DesformWidget before the check, including layout
        // containers. Because the walk is post-order, a matching child is found before its
        // container. The AtomicReference only carries the match out of the lambda.
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }

        AtomicReference<DesformWidget> findWidget = new AtomicReference<>();
        walkWidgets(dataList, (type, item, parent) -> {
            DesformWidget widget = DesformWidget.parse(item);
            boolean flag = findFn.execute(widget, parent);
            if (flag) {
                findWidget.set(widget);
                return true;
            } else {
                return false;
            }
        });

        return findWidget.get();
    }
    /**
     * 把设计元素数据转换为各类控件列表
     * 设计元素数据分为主表字段、明细子表字段和一对一子表字段
     * @param dataList  设计JSON的 list 组件列表
     * @param assignSub 一对一子表的控件是否同时放入主表列表
     */
    public static DesformWidgetList buildWidgetList(
            JSONArray dataList,
            boolean assignSub
    ) {
        // Non-layout widgets are sorted into three buckets. Widgets whose nearest container is a
        // SUB_TABLE_DESIGN go under that container's model. Models with "#" go to subOne under the
        // part before the first "#". All others go to main. A SUB_TABLE_DESIGN container is itself
        // skipped as layout.
        if (dataList == null) {
            return null;
        }
        DesformWidgetList widgetList = new DesformWidgetList();
        ISysBaseAPI baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        List<String> subOneNames = new ArrayList<>();
        forEachWidget(dataList, (type, item, parent) -> {
            // The widget is parsed before the layout check, so layout items are parsed and then
            // discarded.
            DesformWidget widget = DesformWidget.parse(item);
            if (isLayoutType(type)) {
                return;
            }

            String parentType = null;
            if (parent != null) {
                parentType = parent.getString("type");
            }

            // Only the nearest container counts. A field inside a grid that sits in a sub-table
            // has the grid as parent and lands in main or subOne.
            if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parentType)) { // 明细表里的元素类型
                String subModel = parent.getString("model");
                widgetList.sub.computeIfAbsent(subModel, v -> new ArrayList<>()).add(widget);
                // computeIfAbsent keeps the first name seen per sub-table model.
                widgetList.subNames.computeIfAbsent(subModel, v -> parent.getString("name"));
            } else {
                String model = widget.getModel();
                if (model.contains("#")) { // 一对一子表里面的元素类型
                    String[] subModels = model.split("#");
                    // For model "order_item#price" the key is "order_item". Its provisional
                    // display name "#order_item#" is only overwritten below if the table lookup
                    // returns a row for it.
                    widgetList.subOne.computeIfAbsent(subModels[0], v -> new ArrayList<>()).add(widget);
                    widgetList.subNames.computeIfAbsent(subModels[0], v -> "#" + subModels[0] + "#");
                    if (!subOneNames.contains(subModels[0])) {
                        subOneNames.add(subModels[0]);
                    }
                    if (assignSub) {
                        widgetList.main.add(widget);
                    }
                } else { // 主表元素类型
                    widgetList.main.add(widget);
                }
            }
        });
        // One query resolves the display names of all one-to-one sub-tables at once. Each returned
        // value is used as the table name, and its text replaces the provisional name, still
        // wrapped in "#".
        if (subOneNames.size() > 0) {
            // 表名中的单引号需转义，避免拼接进 SQL 时被注入
            String inSql = subOneNames.stream().map(name -> name.replace("'", "''")).collect(Collectors.joining("','"));
            String filterSql = "table_name in ('" + inSql + "')";
            List<DictModel> dictList = baseApi.queryFilterTableDictInfo("onl_cgform_head", "table_txt", "table_name", filterSql);
            if (dictList != null && dictList.size() > 0) {
                for (DictModel dict : dictList) {
                    widgetList.subNames.put(dict.getValue(), "#" + dict.getText() + "#");
                }
            }
        }
        return widgetList;
    }

    public static List<DictModel> getDictList(String key, JSONObject translData) {
        // Returns a fresh list. An absent key gives an empty list instead of null, so callers can
        // add to it directly.
        JSONArray jsonArray = translData.getJSONArray(key);
        List<DictModel> dictList;
        if (jsonArray != null) {
            dictList = jsonArray.toJavaList(DictModel.class);
        } else {
            dictList = new ArrayList<>();
        }
        return dictList;
    }

    public static void mergeDictList(String key, List<DictModel> dictModelList, JSONObject translData) {
        List<DictModel> dictList = getDictList(key, translData);
        JSONArray jsonArray = translData.getJSONArray(key);

        // Existing entries keep their order, and only values not yet present are appended. The
        // merged list then replaces the key's value in translData.
        for (DictModel dictRes : dictModelList) {
            addDistinctDict(dictList, dictRes);
        }

        translData.put(key, dictList);
    }

    /**
     * 将没有在 dictList 中的项添加进 dictList
     * @return 是否已添加
     */
    public static boolean addDistinctDict(List<DictModel> dictList, DictModel dictModel) {
        // Matching is by value only, so an item whose value is already present is dropped even if
        // its text differs. The incoming item's value must be non-null.
        if (dictList.stream().noneMatch(dict -> dictModel.getValue().equals(dict.getValue()))) {
            dictList.add(dictModel);
            return true;
        }
        return false;
    }



    /**
     * AK 的值要去掉一些干扰字符
     * @param ak
     */
    public static String sanitizeAk(String ak) {
        if (oConvertUtils.isNotEmpty(ak)) {
            // Removes ASCII spaces, ASCII "?" and full-width "？" anywhere in the string, so "ab
            // c?" becomes "abc". The cleaned result is then passed to oConvertUtils.getString with
            // null as the default.
            String newAk = ak.replaceAll("[ ?？]", ""); // 去除值中的空格和问号
            return oConvertUtils.getString(newAk, null);
        }else{
            return ak;
        }
    }

    /**
     * 解析文件路径
     */
    public static String resolveFileUrl(String fileUrl) {
        // The "http" prefix also matches "https". Anything else is treated as a relative upload
        // path and needs a current request to build the base URL.
        if (oConvertUtils.isNotEmpty(fileUrl) && fileUrl.startsWith("http")) {
            return fileUrl;// 已经是完整的url直接返回
        }

        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        return getBaseUrl(request) + "/sys/common/static/" + fileUrl;
    }

    /**
     * 根据值得到字典颜色
     */
    public static String getDictText(JSONArray dictOptions, Object text) {
        // getColor is passed as true, so this returns the matched items' color values, not their
        // labels.
        return getDictTextOrColor(dictOptions, text, true);
    }

    /**
     * 根据值得到字典标签（为空则返回文本）
     */
    public static String getDictLabel(JSONArray dictOptions, Object text) {
        return getDictTextOrColor(dictOptions, text, false);
    }

    /**
     * Same lookup as getDictLabel, but joined with the caller's separator. With options
     * {"1":"A","2":"B"}, "1,2" and separator "/" give "A/B".
     */
    public static String getDictTextWithSeparator(JSONArray dictOptions, Object text, String separator) {
        if (oConvertUtils.isEmpty(text)) {
            return "";
        }
        if (text.getClass().isArray()) {
            return joinDictTexts(dictOptions, Arrays.asList((String[]) text), false, separator);
        } else if (text instanceof Collection) {
            return joinDictTexts(dictOptions, (Collection) text, false, separator);
        } else {
            return joinDictTexts(dictOptions, Arrays.asList(text.toString().split(",")), false, separator);
        }
    }

    public static String getDictTextOrColor(JSONArray dictOptions, Object text, boolean getColor) {
        // Empty input returns "" before any type checks. An array is read as String[], a
        // Collection is used as-is, and anything else is split on commas.
        if (oConvertUtils.isEmpty(text)) {
            return "";
        }
        if (text.getClass().isArray()) {
            List<String> textList = Arrays.asList((String[]) text);
            return getDictTextOfCollectionOrColor(dictOptions, textList, getColor);
        } else if (text instanceof Collection) {
            return getDictTextOfCollectionOrColor(dictOptions, (Collection) text, getColor);
        } else {
            // 这种情况可能是多选字段时返回的是字符串
            return getDictTextOfCollectionOrColor(dictOptions, Arrays.asList(text.toString().split(",")), getColor);
        }
    }

    public static String getDictTextOfCollection(JSONArray dictOptions, Collection<?> textList) {
        return getDictTextOfCollectionOrColor(dictOptions, textList, false);
    }

    public static String getDictTextOfCollectionOrColor(JSONArray dictOptions, Collection<?> textList, boolean getColor) {
        // Results are always joined with a comma.
        return joinDictTexts(dictOptions, textList, getColor, ",");
    }

    /**
     * Returns "" when either the values or the options are empty. Each value maps to one output
     * slot in order: an empty value keeps an empty slot, and an unmatched value keeps its own
     * text. For options [{value:"1",label:"A"}], "1,,3" gives "A,,3".
     */
    private static String joinDictTexts(JSONArray dictOptions, Collection<?> textList, boolean getColor, String separator) {
        if (textList == null || textList.isEmpty() || dictOptions == null || dictOptions.isEmpty()) {
            return "";
        }

        List<String> result = new ArrayList<>();
        for (Object txt : textList) {
            if (oConvertUtils.isEmpty(txt)) {
                result.add("");
                continue;
            }
            String dictText = txt.toString();
            int i = 0;
            while (i < dictOptions.size()) {
                JSONObject dictItem = dictOptions.getJSONObject(i);
                String value = dictItem.getString("value");
                // Matching uses equals against the option's string value. String values match, but
                // an Integer 1 never matches "1" and is output as its own text.
                if (txt.equals(value)) {
                    if (getColor) {
                        dictText = dictItem.getString("color");
                        // A color lookup falls back from "color" to "itemColor" and stops there,
                        // with no fallback to the value.
                        if (oConvertUtils.isEmpty(dictText)) {
                            dictText = dictItem.getString("itemColor");
                        }
                    } else {
                        dictText = dictItem.getString("label");
                        if (oConvertUtils.isEmpty(dictText)) {
                            dictText = dictItem.getString("title");
                        }
                        if (oConvertUtils.isEmpty(dictText)) {
                            dictText = dictItem.getString("text");
                        }
                        if (oConvertUtils.isEmpty(dictText)) {
                            dictText = txt.toString();
                        }
                    }
                    break;
                }
                i++;
            }
            result.add(dictText);
        }
        return String.join(separator, result);
    }

    public static List<DictModel> toDictModels(JSONArray options) {
        List<DictModel> dictList = new ArrayList<>();
        // Label resolution uses the same label, then title, then text, then value order as
        // joinDictTexts. Options without any label still produce a model whose text is the value.
        if (options == null || options.isEmpty()) {
            return dictList;
        }

        for (int i = 0; i < options.size(); i++) {
            JSONObject dictItem = options.getJSONObject(i);
            String value = dictItem.getString("value");
            String label = dictItem.getString("label");
            if (oConvertUtils.isEmpty(label)) {
                label = dictItem.getString("title");
            }
            if (oConvertUtils.isEmpty(label)) {
                label = dictItem.getString("text");
            }
            if (oConvertUtils.isEmpty(label)) {
                label = value;
            }

            DictModel dictModel = new DictModel();
            dictModel.setText(label);
            dictModel.setValue(value);
            dictList.add(dictModel);
        }
        return dictList;
    }

    /**
     * 保存字符串到txt文件中,并返回文件路径
     *
     * @param basePath
     * @param tableTxt
     * @param errorString
     * @return
     */
    public static String saveTextFile(String basePath, String tableTxt, String errorString) {
        // Files go under basePath/designForm/<yyyyMMdd>/. The name is tableTxt plus
        // Math.round(random*10000), a number from 0 to 10000, so random 0.1234 gives
        // "orders1234.txt". Two saves on the same day can pick the same number and overwrite each
        // other.
        String saveDir = "designForm" + File.separator + DateUtils.yyyyMMdd.get().format(new Date()) + File.separator;
        String saveFullDir = basePath + File.separator + saveDir;
        File saveFile = new File(saveFullDir);
        if (!saveFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            saveFile.mkdirs();
        }
        String fileName = tableTxt + (Math.round((Math.random() * 10000)));
        String saveFilePath = saveFullDir + fileName + ".txt";
        try {
            //创建文件，并写入内容
            BufferedWriter output = new BufferedWriter(new FileWriter(saveFilePath));
            output.write(errorString);
            output.flush();
            output.close();
        } catch (Exception e) {
            log.info("excel导入生成错误日志文件异常:" + e.getMessage());
        }
        // The returned path is relative to the static-file endpoint, not to basePath, and uses
        // File.separator inside the URL.
        return "/sys/common/static/" + saveDir + fileName + ".txt";
    }

    public static String formatErrors(Map<Integer, List<String>> errors) {
        StringBuffer sb = new StringBuffer();
        // Key -1 holds the summary line and must be present, because String.join cannot join a
        // null list. It is printed first, and the loop then skips it.
        List<String> totalInfo = errors.get(-1);
        sb.append(String.join(";", totalInfo)).append("\r\n");
        // Rows follow the map's own key order. Other negative keys get no row prefix. For {-1:["2
        // failed"], 3:["no name","bad age"]} the output is "2 failed", then "(第3行):no name;bad
        // age", each ending in CRLF.
        for (Integer row : errors.keySet()) {
            if (row == -1) {
                continue;
            }
            List<String> info = errors.get(row);
            if (row >= 0) {
                sb.append("(第" + row + "行):");
            }
            sb.append(String.join(";", info)).append("\r\n");
        }
        return sb.toString();
    }
    /**
     * 表名和字段名 middle 处理
     * @param fieldKey
     * @return
     */
    public static String normalizeFieldKey(String fieldKey) {
        // 原始前端key
        // 字段名和表名
        if (fieldKey.contains("-")) {
            // "-" and "#" are literal characters in these regexes. "sub-table#field-name" becomes
            // "sub_table__field_name", where the doubled underscore marks the former sub-table
            // separator.
            fieldKey = fieldKey.replaceAll("-", "_");
        }

        // 子表需要
        if (fieldKey.contains("#")) {
            fieldKey = fieldKey.replaceAll("#", "__");
        }
        return fieldKey;
    }

    /**
     * 驼峰转下划线
     *
     * @param para
     * @return
     */
    public static String toSnakeCase(String para) {
        // Strings shorter than 3 characters are only lowercased.
        int length = 3; //只要3个字符就可以转下划线了
        if (para.length() < length) {
            //字符过短的直接转小写
            return para.toLowerCase();
        } else {
            StringBuilder sb = new StringBuilder(para);
            // 定位,从第三个字符开始
            // 找寻大写自动添加下划线
            int shift = 0; //移位值
            // The scan starts at index 2, so the first two characters never get an underscore:
            // "aBC" gives "ab_c". shift offsets each insert by the underscores already added, so
            // "myFieldName" becomes "my_Field_Name" and then "my_field_name".
            for (int i = 2; i < para.length(); i++) {
                if (Character.isUpperCase(para.charAt(i))) {
                    sb.insert(i + shift, "_");
                    shift += 1;
                }
            }
            return sb.toString().toLowerCase();
        }
    }

    /**
     * 根据控件类型对控件进行分组
     */
    public static Map<WidgetTypes, List<JSONObject>> groupWidgetsByType(JSONArray designList) {
        Map<WidgetTypes, List<JSONObject>> map = new HashMap<>();
        forEachWidget(designList, (type, item, parent) -> {
            // Only these six types are collected, and all others are ignored. type is never null
            // here because the walk substitutes INPUT. SUB_TABLE_DESIGN containers are included,
            // since the walk also passes containers to the callback.
            switch (type) {
                case AUTO_NUMBER:
                case LINK_RECORD:
                case LINK_FIELD:
                case TEXT_COMPOSE:
                case SUB_TABLE_DESIGN:
                case OA_SIGN_PATCH_SELECT:
                    map.computeIfAbsent(type, v -> new ArrayList<>()).add(item);
                    break;
                default:
                    break;
            }
        });
        return map;
    }

    public static List<DesformWidget> filterWidgetsByType(JSONArray designList, WidgetTypes... types) {
        // Widgets come back in walk order, converted with toJavaObject rather than
        // DesformWidget.parse. Because unknown types reach the callback as INPUT, asking for INPUT
        // also returns widgets of unrecognized types.
        Set<WidgetTypes> typeSet = new HashSet<>(Arrays.asList(types));
        List<DesformWidget> list = new ArrayList<>();
        forEachWidget(designList, (type, item, parent) -> {
            if (typeSet.contains(type)) {
                list.add(item.toJavaObject(DesformWidget.class));
            }
        });
        return list;
    }

}
