/*
 * Reads a form's design JSON, which holds a top-level "list" of widgets with containers nested
 * inside, and walks it depth-first through walkWidgetsWithParent. The export-column builder,
 * converter builder, widget-list parsers, finders, grouping and dependency tracing all rest on
 * that walk. Each of them hands it a callback that receives the widget's resolved type, its JSON
 * node and its enclosing container. Edits made through those nodes reach the form only when
 * written back, which is what the function returned by walkDesignJson does. Other helpers resolve
 * the application base URL, turn option values into labels or colors, issue a Redis-registered
 * token for a built-in account, and format or write import error text. Several methods fetch beans
 * through SpringContextUtils, so they need a running Spring context.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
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
import org.jeecg.modules.desform.support.DesformEnabledChecker;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypePredicate;
import org.jeecg.modules.online.desform.callback.widget.WidgetChecker;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.translation.vo.DesformDependResult;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.util.convert.DateConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;

/**
 * 表单设计器相关工具类
 */
@Slf4j
public class DesformUtils {
    /**
     * Base64 form of the built-in account name, decoded by getMockToken and isMockUser.
     */
    private static final String mockUsername = "X3Jlc2VydmVfdXNlcl9leHRlcm5hbA==";
    /**
     * Base64 form of the built-in account's password, decoded only by getMockToken.
     */
    private static final String mockPassword = "amVlY2dAMTIz";

    /**
     * Null means not yet resolved; "" means resolved to no prefix. Only getCustomPrePath reads or
     * writes it.
     */
    private static String cachedCustomPrePath = null;

    /**
     * 获取自定义资源前缀路径；无则返回空串
     */
    public static String getCustomPrePath() {
        // After the first successful resolution the value comes from this cache. The failure path
        // below does not fill the cache, so a failed lookup is tried again on the next call.
        if (cachedCustomPrePath != null) {
            return cachedCustomPrePath;
        }
        try {
            // Throws when no Spring context or bean is available; the catch below turns that into
            // "".
            JeecgBaseConfig jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
            String customPrePath = jeecgBaseConfig.getCustomResourcePrefixPath();
            log.debug("customPrePath 原始: {}", customPrePath);
            if (customPrePath != null) {
                customPrePath = customPrePath.trim();
            }
            // A blank value or a lone "/" means no prefix. It is cached as "" so later calls skip
            // the bean lookup.
            if (oConvertUtils.isEmpty(customPrePath) || "/".equals(customPrePath)) {
                cachedCustomPrePath = "";
                return "";
            }
            // Normalizes to a leading slash, so "res" becomes "/res". A trailing slash is kept as
            // configured.
            if (!customPrePath.startsWith("/")) {
                customPrePath = "/" + customPrePath;
            }
            log.debug("customPrePath 处理后: {}", customPrePath);
            cachedCustomPrePath = customPrePath;
            return customPrePath;
        } catch (Exception ignored) {
            // Any failure yields "" without caching it.
            return "";
        }
    }

    /**
     * 获取带自定义前缀的应用 BasePath（含 context-path）。
     * 见 {@link #getCustomPrePath()}。
     */
    public static String getBaseUrl(HttpServletRequest request) {
        // 验证设计器是否启用
        DesformEnabledChecker.isEnabled();
        // A configured prefix wins over everything taken from the request. It is returned as is,
        // with no scheme or host.
        String customPrePath = getCustomPrePath();
        if (oConvertUtils.isNotEmpty(customPrePath)) {
            return customPrePath;
        }

        // The gateway header comes second and is also returned verbatim.
        String xGatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
        if (oConvertUtils.isNotEmpty(xGatewayBasePath)) {
            log.info("x_gateway_base_path = " + xGatewayBasePath);
            return xGatewayBasePath;
        }

        // The scheme is taken from X-Forwarded-Scheme, then from the first entry of
        // X-Forwarded-Proto, then from the servlet's own scheme. For example, proto "https, http"
        // gives "https".
        String scheme = request.getHeader("X-Forwarded-Scheme");

        if (oConvertUtils.isEmpty(scheme)) {
            // 取转发前的访问协议
            String proto = request.getHeader("X-Forwarded-Proto");
            if (oConvertUtils.isNotEmpty(proto)) {
                // 存在多个值时只取第一个
                scheme = proto.split(",")[0].trim();
            }
        }
        if (oConvertUtils.isEmpty(scheme)) {
            scheme = request.getScheme();
        }
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        String baseDomainPath = null;
        int httpPort = 80;
        if (httpPort == serverPort) {
            baseDomainPath = scheme + "://" + serverName + contextPath;
        } else {
            baseDomainPath = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        log.debug("-----Common getBaseUrl----- : " + baseDomainPath);
        return baseDomainPath;
    }
    /**
     * 遍历表单设计里的组件
     */
    public static Function<?, ?> walkDesignJson(DesignForm designForm, WidgetTypeAction callback) {
        // The walk hands out nodes of this same parsed tree, so a callback may edit widget JSON in
        // place.
        JSONObject json = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray dataList = json.getJSONArray("list");
        walkWidgets(dataList, callback);
        // The walk has already run by this point. The returned function ignores its argument, and
        // applying it serializes the edited tree back into the form; without that call the edits
        // are lost.
        return aVoid -> {
            // 将修改后的设计JSON写回表单
            designForm.setDesformDesignJson(JSON.toJSONString(json));
            return null;
        };
    }

    /**
     * 遍历表单设计里的组件(传入JSONArray的json串)
     */
    public static void walkWidgets(JSONArray dataList, WidgetTypeAction callback) {
        // Adapts a void action into a predicate that never asks to stop, so every widget is
        // visited.
        walkWidgetsUntil(dataList, (type, jsonWidget, parentWidget) -> {
            callback.execute(type, jsonWidget, parentWidget);
            return false;
        });
    }
    public static boolean walkWidgetsUntil(JSONArray dataList, WidgetTypePredicate callback) {
        // Top-level widgets are reported with a null parent.
        return walkWidgetsWithParent(dataList, null, callback);
    }
    /**
     * Returns true as soon as the callback returns true for any widget, and that result propagates
     * up through every recursion level. A container's children are walked before the callback runs
     * on the container itself. The parent given to children is the container widget, not the
     * column or pane object that holds them.
     */
    public static boolean walkWidgetsWithParent(JSONArray array,
                                   JSONObject parent,
                                   WidgetTypePredicate callback) {
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            // An unrecognized type string resolves to null. It is logged here and later reported
            // to the callback as INPUT, so callbacks never receive a null type.
            WidgetTypes type = WidgetTypes.getByValue(item.getString("type"));
            if(type==null){
                log.error("表单设计器缺少控件支持: ONLINE控件类型 = "+item.getString("type"));
            }
            boolean isBreak = false;
            Boolean isContainer = item.getBoolean("isContainer");
            // Three container shapes are descended: any container with "columns" (each column's
            // "list"), a CARD's own "list", and a TABS widget's "panes" (each pane's "list"). A
            // container matching none of these is not descended.
            if (isContainer != null && isContainer) {
                if (item.get("columns") != null) {
                    JSONArray columns = item.getJSONArray("columns");
                    for (int j = 0; j < columns.size(); j++) {
                        JSONObject column = columns.getJSONObject(j);
                        isBreak = walkWidgetsWithParent(column.getJSONArray("list"), item, callback);
                        if (isBreak) {
                            return true;
                        }
                    }
                } else if (WidgetTypes.CARD == type) {
                    // For a card, a stop requested from inside is not returned at once. It skips
                    // the card's own callback and is returned by the check at the end of the loop
                    // body.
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
            // With a null callback nothing is reported; the method only recurses and returns
            // false.
            if (!isBreak && callback != null) {
                if (type == null) {
                    type = WidgetTypes.INPUT;
                }
                // A true result here ends the whole walk.
                isBreak = callback.execute(type, item, parent);
            }
            if (isBreak) {
                return true;
            }
        }
        return false;
    }
    /**
     * desformDesignJson 转JSONObject
     */
    public static JSONObject parseDesignJson(DesignForm designForm) {
        // Parses afresh on every call, so edits to the returned object do not reach the form.
        return JSON.parseObject(designForm.getDesformDesignJson());
    }
    /**
     * 获取表单设计器的外层数据
     * @param designForm
     * @return
     */
    public static JSONArray getDataList(DesignForm designForm) {
        // 验证设计器是否启用
        DesformEnabledChecker.isEnabled();

        // This is only the top-level array; nested widgets stay inside their containers and need
        // walkWidgets to reach them.
        return DesformUtils.getWidgetArray(parseDesignJson(designForm));
    }

    /**
     * 获取表单设计器的外层数据
     */
    public static JSONArray getWidgetArray(JSONObject desformJson) {
        return desformJson.getJSONArray("list");
    }

    /**
     * 取表单设计器的config数据
     * @param designForm
     * @return
     */
    public static JSONObject getConfig(DesignForm designForm) {
        return getConfig(parseDesignJson(designForm));
    }
    /**
     * 取表单设计器的设计器配置数据
     * @param desformJson
     * @return
     */
    public static JSONObject getConfig(JSONObject desformJson) {
        // Returns null when the design has no "config" key.
        return desformJson.getJSONObject("config");
    }

    /**
     * 获取导出Excel的列信息
     * @param designForm
     * @return
     */
    public static List<ExcelExportEntity> getExportEntities(DesignForm designForm){
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        JSONArray dataList = getDataList(designForm);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        DesformUtils.walkWidgets(dataList, (type, item, parent) -> {
            // Layout widgets get no column, but the walk still visits their children, so fields
            // inside grids, cards and tabs become columns too.
            if (!DesformUtils.isLayoutType(type)) {
                // The column header is the widget's name and the column key is its model.
                ExcelExportEntity entity = new ExcelExportEntity(item.getString("name"), item.get("model"));
                // 设置列宽
                entity.setWidth(30);
                JSONObject options = item.getJSONObject("options");
                if(options!=null){
                    // 设置字典转换
                    String dictCode = options.getString("dictCode");
                    if(StringUtils.isNotBlank(dictCode)){
                        List<DictModel> dictList = sysBaseApi.queryDictItemsByCode(dictCode);
                        // Each dictionary entry becomes "text_value"; for example text "Male" with
                        // value "1" gives "Male_1". These pairs are what setReplace receives.
                        String[] dictReplaces = dictList.stream().map(d -> {
                            return d.getText() + "_" + d.getValue();
                        }).toArray(String[]::new);
                        entity.setReplace(dictReplaces);
                    }
                }
                entityList.add(entity);
            }
        });
        return entityList;
    }
    /**
     * 转换为ExcelExportEntity列表
     * @param widgetList
     * @return
     */
    public static List<ExcelExportEntity> toExportEntities(List<DesformWidget> widgetList) {
        return toExportEntities(widgetList,null);
    }
    /**
     * Unlike getExportEntities, this method works on already-parsed widgets in list order, with no
     * tree walk and no layout filtering. upLoadPath is used only as the image base path for image
     * widgets and may be null.
     */
    public static List<ExcelExportEntity> toExportEntities(List<DesformWidget> widgetList, String upLoadPath) {
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        for (DesformWidget widget : widgetList) {
            ExcelExportEntity entity = new ExcelExportEntity(widget.getName(), widget.getModel());
            entity.setWidth(30);
            DesformOptions options = widget.getOptions();
            if(options!=null){
                // 设置字典转换
                String dictCode = options.getDictCode();
                if(StringUtils.isNotBlank(dictCode)){
                    List<DictModel> dictList = sysBaseApi.queryDictItemsByCode(dictCode);
                    String[] dictReplaces = dictList.stream().map(d -> {
                        return d.getText() + "_" + d.getValue();
                    }).toArray(String[]::new);
                    entity.setReplace(dictReplaces);
                }
            }
            //控件为日期时的处理
            if (WidgetTypes.DATE.equals(widget.getType()) && options != null) {
                String dateFormat = options.getFormat();
                if (oConvertUtils.isNotEmpty(dateFormat)) {
                    // Values of widgets with such formats are exported without a format set.
                    if (!dateFormat.contains("Q") && !dateFormat.contains("WW")) {// 排除特殊格式 按季度，按周
                        entity.setFormat(dateFormat);
                    }
                }
            }
            // 控件为图片添加功能处理
            if(WidgetTypes.IMGUPLOAD.equals(widget.getType())){
                // Image widgets get their own column settings: type, export image type, a height
                // of 50 and a wider width of 60, overriding the 30 set above.
                entity.setType(1);
                entity.setExportImageType(3);
                entity.setHeight(50);
                entity.setWidth(60);
                entity.setImageBasePath(upLoadPath);
            }

            // 处理关联记录字段，设置了分组标题时将记录ID和标题合并为一列
            if (WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                Boolean groupTitle = options != null ? options.getGroupTitle() : null;
                if(Boolean.TRUE.equals(groupTitle)){
                    // 关联记录的标题列
                    entity.setName("标题");
                    entity.setGroupName(widget.getName());
                    entity.setColspan(true);
                    String idModel = widget.getModel() + "_id";
                    ExcelExportEntity idEntity = new ExcelExportEntity("记录ID", idModel,true);
                    idEntity.setGroupName(widget.getName());
                    idEntity.setWidth(30);
                    entityList.add(idEntity);

                    // 关联记录字段的合并一列配置
                    ExcelExportEntity colSpan = new ExcelExportEntity(widget.getName(), widget.getModel() + "_colspan",true);
                    String[] subArray = {idModel,widget.getModel()};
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
    public static boolean isLayoutType(WidgetTypes type) {
        // Exactly the nine types listed below count as layout; null does not. Callers in this
        // class skip them when building export columns and field lists.
        if(type == null){return false;}
        if(!type.equals(WidgetTypes.GRID) &&
            !type.equals(WidgetTypes.CARD) &&
            !type.equals(WidgetTypes.TABS) &&
            !type.equals(WidgetTypes.TEXT) &&
            !type.equals(WidgetTypes.BLANK) &&
            !type.equals(WidgetTypes.BUTTON) &&
            !type.equals(WidgetTypes.BUTTONS) &&
            !type.equals(WidgetTypes.DIVIDER) &&
            !type.equals(WidgetTypes.SUB_TABLE_DESIGN)){
            return false;
        }
        return true;
    }
    /** the map key a form page uses: the configured one, empty when none is set */
    public static String getBaiduMapAk(String configured) {
        return oConvertUtils.getString(configured, "");
    }
    /**
     * Decodes the two stored constants and signs a JWT with JwtUtil.sign. The token is stored in
     * Redis under "prefix_user_token:" plus the token, with the token as its value, and an expiry
     * of 1800000 is then set on that key. Every call issues and stores a new token.
     */
    public static String getMockToken() {
        RedisUtil redisUtil = SpringContextUtils.getBean(RedisUtil.class);
        String username = oConvertUtils.decodeBase64Str(mockUsername);
        String password = oConvertUtils.decodeBase64Str(mockPassword);
        // 用mock用户的账号密码签发token
        String token = JwtUtil.sign(username, password);
        redisUtil.set("prefix_user_token:" + token, token);
        redisUtil.expire("prefix_user_token:" + token, 1800000L);
        return token;
    }
    public static boolean isMockUser(String username) {
        // Objects.equals is used, so a null username does not throw.
        return Objects.equals(oConvertUtils.decodeBase64Str(mockUsername), username);
    }

    /**
     * 在后台运行某个任务
     *
     * @param target
     */
    public static void runInBackground(Runnable target) {
        // The work is handed to DesformAsyncExecutor; this method does nothing else.
        DesformAsyncExecutor.execute(target);
    }

    public static Map<String, ConvertItem> buildConverters(JSONArray dataList){
        // The initial capacity is sized from the top-level count only, while nested widgets are
        // added as well.
        Map<String, ConvertItem> converters = new HashMap<>(dataList.size());
        DesformUtils.walkWidgets(dataList,(type, item, parent) -> {
            String model = item.getString("model");
            ConvertItem convertItem = new ConvertItem(model, item);
            // Only DATE, TIME and NUMBER widgets receive a converter; all others are left out of
            // the map. A later widget with the same model replaces an earlier one.
            if(WidgetTypes.DATE == type){
                convertItem.setConverter(DateConverter::formatDate);
            }else if(WidgetTypes.TIME == type){
                convertItem.setConverter(DateConverter::formatTime);
            }else if(WidgetTypes.NUMBER == type){
                // NUMBER values go through DateConverter.parseInt.
                convertItem.setConverter(DateConverter::parseInt);
            }
            if(convertItem.getConverter() != null){
                converters.put(model,convertItem);
            }
        });
        return converters;
    }

    /**
     * 获取表单设计器的所有字段信息
     * @param designForm
     * @return
     */
    public static DesformWidgetList getWidgetList(DesignForm designForm) {
        // Uses assignSub = true, so "#"-prefixed fields also appear in the main list.
        return parseWidgetList(designForm,true);
    }

    /**
     * 获取表单设计器的所有字段信息
     * @param designForm
     * @param assignSub 是否全部分配到主表（包括子表）
     * @return
     */
    public static DesformWidgetList parseWidgetList(DesignForm designForm,boolean assignSub) {
        // A null form or blank design JSON gives null rather than an empty result.
        if (designForm == null) {
            return null;
        }
        final String desJson = designForm.getDesformDesignJson();
        if(StringUtils.isBlank(desJson)){
            return null;
        }
        JSONObject desformJson = JSON.parseObject(desJson);
        // 外层数据
        JSONArray dataList = DesformUtils.getWidgetArray(desformJson);
        return parseWidgetList(dataList, assignSub);
    }

    public static DesformWidgetList parseWidgetList(JSONArray dataList) {
        // Uses assignSub = true by default.
        return parseWidgetList(dataList, true);
    }

    /**
     * 根据 model 查找组件
     * @param designForm
     * @param fieldModel
     * @return
     */
    public static DesformWidget findWidget(DesignForm designForm, String fieldModel) {
        // A null form, an empty model or an empty design JSON gives null.
        if (designForm == null || oConvertUtils.isEmpty(fieldModel)) {
            return null;
        }
        final String desJson = designForm.getDesformDesignJson();
        if(oConvertUtils.isEmpty(desJson)){
            return null;
        }
        JSONObject desformJson = JSON.parseObject(desJson);
        // 外层数据
        JSONArray dataList = DesformUtils.getWidgetArray(desformJson);
        // Matches a widget whose parsed model equals the requested one exactly.
        return findWidget(dataList, (item,parent) -> fieldModel.equals(item.getModel()));
    }
    public static DesformWidget findWidget(JSONArray dataList, WidgetChecker findFn) {
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }
        // Every visited widget is parsed into a DesformWidget until the checker accepts one. The
        // walk then stops, and the AtomicReference carries the hit out of the lambda. Children are
        // checked before their container and earlier siblings before later ones. No match, a null
        // array or an empty array gives null.
        AtomicReference<DesformWidget> findWidget = new AtomicReference<>();
        walkWidgetsUntil(dataList, (type, item, parent) -> {
            DesformWidget widget = DesformWidget.parse(item);
            boolean flag = findFn.execute(widget,parent);
            if(flag){
                findWidget.set(widget);
                return true;
            }else{
                return false;
            }
        });
        return findWidget.get();
    }
    /**
     * 获取表单设计器的所有字段信息
     * @param assignSub 是否全部分配到主表（包括子表）
     * @return
     */
    public static DesformWidgetList parseWidgetList(JSONArray dataList, boolean assignSub) {
        // Only a null array gives null; an empty one gives a new DesformWidgetList with nothing
        // added.
        if (dataList == null) {
            return null;
        }
        DesformWidgetList widgetList = new DesformWidgetList();
        ISysBaseAPI baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        // Collects each distinct "#" table prefix in order of first appearance, so the names can
        // be resolved with one query after the walk.
        List<String> subOneNames = new ArrayList<>();
        // 遍历在线表单字段
        DesformUtils.walkWidgets(dataList, (type, item, parent) -> {
            // Each widget is parsed before the layout check, so layout widgets are parsed too and
            // then dropped.
            DesformWidget widget = DesformWidget.parse(item);
            if (DesformUtils.isLayoutType(type)) {
                return;
            }

            String parentType = null;
            if(parent!=null){
                parentType = parent.getString("type");
            }
            // Children of a sub-table container go into sub, keyed by the container's model.
            // subNames keeps the container's name from the first child seen.
            if (parent!= null && WidgetTypes.SUB_TABLE_DESIGN.compare(parentType)) {
                // 分配到子表
                String subModel = parent.getString("model");
                widgetList.sub
                        .computeIfAbsent(subModel, v -> new ArrayList<>())
                        .add(widget);

                widgetList.subNames
                        .computeIfAbsent(subModel, v -> parent.getString("name"));

            } else {
                String model = widget.getModel();
                // A model such as "order#amount" is filed under subOne["order"] with the
                // placeholder name "#order#". That placeholder is replaced after the walk when the
                // table is found. The model must be non-null at this point.
                if (model.contains("#")) {
                    // 视为其他表（附表）的字段 但这些字段是挂在主表来录入
                    String[] subModels = model.split("#");
                    widgetList.subOne.computeIfAbsent(subModels[0], v -> new ArrayList<>()).add(widget);
                    widgetList.subNames.computeIfAbsent(subModels[0], v -> '#' + subModels[0] + '#');
                    if(!subOneNames.contains(subModels[0])){
                        subOneNames.add(subModels[0]);
                    }
                    // With assignSub the widget is listed in main as well; otherwise it appears
                    // only in subOne.
                    if(assignSub){
                        // 同时在主表中显示
                        widgetList.main.add(widget);
                    }
                } else {
                    widgetList.main.add(widget);
                }
            }
        });
        if(subOneNames.size()>0){
            // 转义表名中的引号，防止拼接SQL时注入
            String inSql = subOneNames.stream()
                    .map(name -> name.replace("\\", "\\\\").replace("'", "''"))
                    .collect(Collectors.joining("','"));
            String filterSql = "table_name in ('" + inSql + "')";
            // Looks up onl_cgform_head rows whose table_name is in the list, taking table_txt as
            // the text and table_name as the value.
            List<DictModel> dictList = baseApi.queryFilterTableDictInfo("onl_cgform_head", "table_txt", "table_name", filterSql);
            if(dictList!=null&&dictList.size()>0){
                for(DictModel dict : dictList){
                    // A table that is found overrides its placeholder with "#" + table_txt + "#";
                    // a table that is not found keeps "#name#".
                    widgetList.subNames.put(dict.getValue(),'#'+dict.getText()+'#');
                }
            }
        }
        return widgetList;
    }
    /**
     * 获取字典列表信息
     * @param key
     * @param translData
     * @return
     */
    public static List<DictModel> getDictList(String key, JSONObject translData){
        List<DictModel> dictList;
        // An absent key gives a new empty list that is not attached to translData.
        JSONArray jsonArray = translData.getJSONArray(key);
        if(jsonArray!=null){
            dictList = jsonArray.toJavaList(DictModel.class);
        }else{
            dictList = new ArrayList<>();
        }
        return dictList;
    }
    /**
     * 合并字典列表信息
     * 字典数据放到 translData
     * @param key
     * @param translData
     */
    public static void mergeDictData(String key, List<DictModel> dictModelList, JSONObject translData){
        // Existing entries are kept first, and incoming entries are appended only when their value
        // is new. The merged list then replaces the key's array. For example, existing values
        // [1,2] merged with incoming [2,3] give [1,2,3], with the existing entry for 2 kept.
        List<DictModel> dictList = getDictList(key,translData);

        translData.getJSONArray(key);
        for(DictModel dictRes : dictModelList){
            addDictIfAbsent(dictList, dictRes);
        }
        translData.put(key, dictList);
    }
    /**
     * 添加字典信息
     * @param dictList
     * @param dictModel
     * @return
     */
    public static boolean addDictIfAbsent(List<DictModel> dictList, DictModel dictModel){
        // Entries are compared by value only, and the entry already present wins.
        // dictModel.getValue() is dereferenced, so it must be non-null.
        if (dictList.stream().noneMatch(dict -> dictModel.getValue().equals(dict.getValue()))) {
            dictList.add(dictModel);
            return true;
        }
        return false;
    }
    /**
     * 清理 accessKey 中的无用字符
     * @param accessKey
     * @return
     */
    public static String normalizeAccessKey(String accessKey) {
        // A null or empty key is returned unchanged.
        if (oConvertUtils.isNotEmpty(accessKey)) {
            // 去掉空格、问号及中文问号
            String newAk = accessKey.replaceAll("[ ?？]", "");
            return oConvertUtils.getString(newAk, null);
        }
        return accessKey;
    }
    /**
     * 处理文件请求完整路径
     * @param fileUrl
     * @return
     */
    public static String resolveFileUrl(String fileUrl){
        // Anything starting with "http", including "https", is treated as absolute and returned
        // unchanged.
        if(oConvertUtils.isNotEmpty(fileUrl) && fileUrl.startsWith("http")){
            return fileUrl;
        }
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        String basePath = getBaseUrl(request);
        return basePath + "/sys/common/static/" + fileUrl;
    }
    /**
     * 根据value获取option列表的色值
     * @param dictOptions
     * @param text
     * @return
     */
    public static String getDictColor(JSONArray dictOptions, Object text){
        return getDictLabels(dictOptions,text,true);
    }
    /**
     * 根据value获取option列表的标签
     * @param dictOptions
     * @param text
     * @return
     */
    public static String getDictText(JSONArray dictOptions, Object text){
        return getDictLabels(dictOptions,text,false);
    }
    /**
     * 根据value获取option列表的标签
     * @param dictOptions
     * @param text
     * @param separator
     * @return
     */
    public static String getDictText(JSONArray dictOptions, Object text, String separator){
        // Splits values the same way as getDictLabels, but always returns labels and joins them
        // with the caller's separator.
        if(oConvertUtils.isEmpty(text)){
            return "";
        }
        // Arrays are cast to String[], collections are used as they are, and anything else is
        // split on commas, so "1,3" becomes ["1","3"].
        if(text.getClass().isArray()){
            return joinDictLabels(dictOptions, Arrays.asList((String[])text), false, separator);
        }else if(text instanceof Collection){
            return joinDictLabels(dictOptions, (Collection) text, false, separator);
        }
        return joinDictLabels(dictOptions, Arrays.asList(text.toString().split(",")), false, separator);
    }
    /**
     * 根据value获取option列表的标签或色值
     * @param dictOptions
     * @param text
     * @return
     */
    public static String getDictLabels(JSONArray dictOptions, Object text, boolean getColor){
        if(oConvertUtils.isEmpty(text)){
            return "";
        }
        // Dispatches the same way as getDictText with a separator, and the output is joined with
        // ",".
        if(text.getClass().isArray()){
            List<String> textList = Arrays.asList((String[])text);
            return getDictLabels(dictOptions,textList,getColor);
        }else if(text instanceof Collection){
            return getDictLabels(dictOptions,(Collection) text,getColor);
        }
        return getDictLabels(dictOptions,Arrays.asList(text.toString().split(",")),getColor);
    }
    /**
     * 根据value获取option列表的标签
     * @param dictOptions
     * @param textList
     * @return
     */
    public static String getDictText(JSONArray dictOptions, Collection<?> textList){
        return getDictLabels(dictOptions, textList, false);
    }
    /**
     * 根据value获取option列表的标签或色值
     * @param dictOptions
     * @param textList
     * @return
     */
    public static String getDictLabels(JSONArray dictOptions, Collection<?> textList, boolean getColor){
        return joinDictLabels(dictOptions, textList, getColor, ",");
    }

    private static String joinDictLabels(JSONArray dictOptions, Collection<?> textList, boolean getColor, String separator){
        // Empty input values or empty options give "". Otherwise each input value fills exactly
        // one output slot, so the output keeps the input's count and order, and empty inputs
        // become "" slots.
        if(textList==null||textList.isEmpty()||dictOptions==null||dictOptions.isEmpty()){
            return "";
        }
        List<String> result = new ArrayList<>();
        for (Object txt : textList) {
            if(oConvertUtils.isEmpty(txt)){
                result.add("");
            }else{
                String dictText = txt.toString();
                for (int i=0;i<dictOptions.size();i++) {
                    JSONObject dictItem = dictOptions.getJSONObject(i);
                    String value = dictItem.getString("value");
                    // The match uses txt.equals against the option's string value, so only String
                    // inputs can match. An Integer 1 does not equal "1" and is output through
                    // toString.
                    if(txt.equals(value)){
                        // Color mode tries "color", then "itemColor". In both modes a value with
                        // no matching option is output as its own text.
                        if(getColor){
                            dictText = dictItem.getString("color");
                            if(oConvertUtils.isEmpty(dictText)){
                                dictText = dictItem.getString("itemColor");
                            }
                        }else{
                            // Labels are tried in the order label, title, text, then the value
                            // itself. With options [{value:"1",label:"Male"}], input "1,3" gives
                            // "Male,3".
                            dictText = dictItem.getString("label");
                            if(oConvertUtils.isEmpty(dictText)){
                                dictText = dictItem.getString("title");
                            }
                            if(oConvertUtils.isEmpty(dictText)){
                                dictText = dictItem.getString("text");
                            }
                            if(oConvertUtils.isEmpty(dictText)){
                                // 如果没有对应的值 则用回txt
                                dictText = txt.toString();
                            }
                        }
                        // The first matching option wins.
                        break;
                    }
                }
                result.add(dictText);
            }
        }
        return String.join(separator, result);
    }
    /**
     * 将字典选项列表转换为DictModel列表
     * @param options
     * @return
     */
    public static List<DictModel> toDictModels(JSONArray options) {
        // Never returns null; null or empty options give an empty list.
        List<DictModel> dictList = new ArrayList<>();
        if(options!=null && !options.isEmpty()){
            for (int i=0;i<options.size();i++) {
                JSONObject dictItem = options.getJSONObject(i);
                String value = dictItem.getString("value");
                String label = dictItem.getString("label");
                // Uses the same label fallback as joinDictLabels, ending with the value itself.
                if(oConvertUtils.isEmpty(label)){
                    label = dictItem.getString("title");
                }
                if(oConvertUtils.isEmpty(label)){
                    label = dictItem.getString("text");
                }
                if(oConvertUtils.isEmpty(label)){
                    label = value;
                }
                DictModel dictModel = new DictModel();
                dictModel.setText(label);
                dictModel.setValue(value);
                dictList.add(dictModel);
            }
        }
        return dictList;
    }

    /**
     * 将错误信息写入文件中
     * @return
     */
    public static String writeErrorFile(String basePath, String tableTxt, String errorString){
        // Files go under basePath/designForm/<yyyyMMdd>/, and missing directories are created
        // along with their parents.
        String saveDir = "designForm" + File.separator + DateUtils.yyyyMMdd.get().format(new Date()) + File.separator;
        String saveFullDir = basePath + File.separator + saveDir;
        File saveFile = new File(saveFullDir);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        // The numeric suffix ranges from 0 to 10000 inclusive because of the rounding; for
        // example, tableTxt "Orders" might give "Orders4821.txt".
        String fileName = tableTxt + Math.round(Math.random() * 10000);
        String saveFilePath = saveFullDir + fileName + ".txt";
        try {
            // A write failure is only logged, and the path is returned regardless.
            BufferedWriter output = new BufferedWriter(new FileWriter(saveFilePath));
            output.write(errorString);
            output.flush();
            output.close();
        } catch (Exception e) {
            log.info("excel导入生成错误日志文件异常:" + e.getMessage());
        }
        // The returned path is relative to the static resource endpoint and uses the same
        // directory parts as on disk.
        return "/sys/common/static/" + saveDir + fileName + ".txt";
    }
    /**
     * 格式化校验错误提示信息
     * @param errors 行号为 -1 的是汇总信息
     * @return
     */
    public static String formatErrorMessages(Map<Integer,List<String>> errors){
        StringBuffer sb = new StringBuffer();
        // An entry under key -1 is required; its summary lines are printed first, then each other
        // key in the map's iteration order.
        List<String> totalInfo = errors.get(-1);
        sb.append(String.join(";", totalInfo)).append("\r\n");
        for(Integer row : errors.keySet()){
            if(row==-1){
                continue; // 已展示过
            }
            List<String> info = errors.get(row);
            // Rows 0 and above get a "(第n行):" prefix, while other negative keys are printed
            // without one. For example, {-1:[A,B], 3:[x,y]} gives "A;B\r\n(第3行):x;y\r\n".
            if(row>=0){
                sb.append("(第"+row+"行):");
            }
            sb.append(String.join(";", info)).append("\r\n");
        }
        return sb.toString();
    }
    /**
     * 替换字段key中的 - 和 # 号
     * @param fieldKey
     * @return
     */
    public static String sanitizeFieldKey(String fieldKey) {
        // For example, "a-b#c" becomes "a_b__c". replaceAll takes a regex, but neither character
        // is special in one.
        if(fieldKey.contains("-")){
            fieldKey = fieldKey.replaceAll("-", "_");
        }
        if(fieldKey.contains("#")){
            fieldKey = fieldKey.replaceAll("#", "__");
        }
        return fieldKey;
    }
    /**
     * 字符串转下划线格式
     * @param para
     * @return
     */
    public static String toSnakeCase(String para) {
        int length=3;
        // Strings shorter than 3 characters are only lowercased.
        if (para.length() < length) {
            return para.toLowerCase();
        }
        StringBuilder sb = new StringBuilder(para);
        int temp = 0;
        // The scan starts at index 2, so capitals at positions 0 and 1 never get an underscore.
        // temp counts the underscores already inserted to shift later positions. For
        // "myFieldName", F at index 2 gives "my_FieldName", and N at index 7 is inserted at 8,
        // giving "my_Field_Name", which lowercases to "my_field_name".
        for (int i = 2; i < para.length(); i++) {
            if (Character.isUpperCase(para.charAt(i))) {
                sb.insert(i + temp, "_");
                temp += 1;
            }
        }
        return sb.toString().toLowerCase();
    }

    /**
     * 按组件类型分类
     * @param designList
     * @return
     */
    public static Map<WidgetTypes, List<JSONObject>> groupByType(JSONArray designList) {
        Map<WidgetTypes, List<JSONObject>> map = new HashMap<>();
        DesformUtils.walkWidgets(designList, (type,item,parent) -> {
            // type is never null here because the walker substitutes INPUT; types not listed in
            // the switch are ignored.
            switch (type) {
                case AUTO_NUMBER:
                    // Auto-number widgets are collected only when they are not inside a sub-table
                    // container.
                    if(parent == null || !WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))){
                        // 不追踪子表中的自动编号
                        map.computeIfAbsent(type, v -> new ArrayList<>()).add(item);
                    }
                    break;
                case LINK_RECORD:
                case LINK_FIELD:
                case TEXT_COMPOSE:
                case SUB_TABLE_DESIGN:
                case OA_SIGN_PATCH_SELECT:
                    // These five types are collected wherever they sit, including inside
                    // sub-tables.
                    map.computeIfAbsent(type, v -> new ArrayList<>()).add(item);
                    break;
            }
        });
        return map;
    }

    /**
     * 按类型从表单设计字段中获取组件
     * @param designList 表单设计字段
     * @param types 组件类型
     * @return
     */
    public static List<DesformWidget> filterWidgets(JSONArray designList, WidgetTypes ...types) {
        // Repeated types collapse in the set. Unrecognized widget types arrive as INPUT, so asking
        // for INPUT also returns them.
        Set<WidgetTypes> typeSet = new HashSet<>(Arrays.asList(types));
        List<DesformWidget> list = new ArrayList<>();
        DesformUtils.walkWidgets(designList, (type,item,parent) -> {
            if(typeSet.contains(type)){
                // Maps the node with fastjson's toJavaObject rather than DesformWidget.parse.
                DesformWidget widget = item.toJavaObject(DesformWidget.class);
                list.add(widget);
            }
        });
        return list;
    }


    /**
     * 从公式中提取组件的 model
     * @param expression
     * @return
     */
    public static List<String> extractModels(String expression) {
        List<String> models = new ArrayList<>();
        // Never returns null; an empty expression gives an empty list.
        if(oConvertUtils.isEmpty(expression)){
            return models;
        }
        Matcher matcher = DesformConstants.VARIABLE_PATTERN.matcher(expression);
        while (matcher.find()) {
            // Collects capture group 1 of each match in order, keeping duplicates.
            models.add(matcher.group(1));
        }
        return models;
    }

    /**
     * 获取组件 model 的依赖项
     * @param designList
     * @param fields 需查找依赖项字段
     * @return
     */
    public static DesformDependResult collectDependencies(JSONArray designList, Collection<String> fields) {
        DesformDependResult depend = new DesformDependResult();
        // A null design list or null or empty fields give an empty result.
        if(designList == null || fields == null || fields.isEmpty()){
            return depend;
        }
        Map<String, JSONObject> modelWidgetMap = new HashMap<>();
        Map<String, String> keyModelMap = new HashMap<>();
        DesformUtils.walkWidgets(designList, (type,item,parent) -> {
            // Sub-table children are skipped. The first widget seen per model and per key wins
            // through putIfAbsent.
            if(parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))){
                // 不追踪子表组件
                return;
            }
            String model = item.getString("model");
            if(oConvertUtils.isEmpty(model)){
                return;
            }
            modelWidgetMap.putIfAbsent(model, item);
            String key = item.getString("key");
            if(oConvertUtils.isNotEmpty(key)){
                keyModelMap.putIfAbsent(key, model);
            }
        });
        // A breadth-first queue is seeded with the non-empty requested fields. The handled set
        // expands each model only once, so cycles between compose fields terminate.
        Deque<String> waitList = new ArrayDeque<>();
        for (String field : fields) {
            if(oConvertUtils.isNotEmpty(field)){
                waitList.add(field);
            }
        }
        Set<String> handled = new HashSet<>();
        while (!waitList.isEmpty()) {
            String model = waitList.poll();
            if (!handled.add(model)) {
                continue;
            }
            JSONObject widget = modelWidgetMap.get(model);
            // Only TEXT_COMPOSE expressions are expanded; other widget types and unknown models
            // are dropped.
            if (widget == null || !WidgetTypes.TEXT_COMPOSE.compare(widget.get("type"))) {
                // 目前仅 组合输入框 将其他字段作为依赖项
                continue;
            }
            JSONObject options = widget.getJSONObject("options");
            if (options == null) {
                continue;
            }
            String expression = options.getString("expression");
            // Every referenced model is queued, so compose fields that refer to other compose
            // fields are followed. References not among the requested fields are recorded even
            // when no widget has that model. For example, fields ["total"] with total referring to
            // price and qty record price and qty.
            for (String refModel : extractModels(expression)) {
                if (!fields.contains(refModel)) {
                    depend.getFields().add(refModel);
                }
                waitList.add(refModel);

                JSONObject refWidget = modelWidgetMap.get(refModel);
                JSONObject refOptions = refWidget == null ? null : refWidget.getJSONObject("options");
                // A referenced widget that is absent or has no options contributes no flags.
                if (refOptions == null) {
                    continue;
                }
                if (WidgetTypes.LINK_RECORD.compare(refWidget.get("type"))) {
                    depend.setLinkRecord(true);
                } else if (WidgetTypes.LINK_FIELD.compare(refWidget.get("type"))) {
                    depend.setLinkField(true);
                    // linkRecordKey holds a widget key, which is mapped back to the link record's
                    // model. That model is recorded but not queued.
                    String linkRecordModel = keyModelMap.get(refOptions.getString("linkRecordKey"));
                    if (linkRecordModel != null && !fields.contains(linkRecordModel)) {
                        depend.getFields().add(linkRecordModel);
                    }
                }
            }
        }
        return depend;
    }

}
