/*
 * Sorts form widget values into per-category buckets so they can later be translated in batches.
 * translateWidget is the single entry point: it dispatches on the widget type, and each collect
 * method either skips the widget or adds its model and raw value to one of the getter-exposed
 * lists, map or set. These buckets persist across calls, so one instance is meant to be fed many
 * widgets and values. Most lists merge entries through findOrAddItem, which keeps one
 * TranslateItem per model (or per model plus dict code) and appends further values to it.
 * formConfig must be set before link-record widgets are passed, or they are ignored.
 */
package org.jeecg.modules.online.desform.translate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;
import org.jeecg.modules.online.desform.translate.model.TranslateConfig;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;

/**
 * 收集需要翻译的控件，即{@link WidgetTranslationCollector#translateWidget(DesformWidget, String)}
 */
@Slf4j
public class WidgetTranslationCollector {

    /**
     * 翻译属性配置
     */
    @Nonnull
    @Getter
    private final TranslateConfig translateConfig;
    /**
     * 表单配置：所有字段，配置选项等
     */
    @Setter(AccessLevel.PUBLIC)
    private JSONObject formConfig = null;

    /**
     * Delegates with null, so the default TranslateConfig is used.
     */
    public WidgetTranslationCollector() {
        this(null);
    }

    /**
     * A null config falls back to a default TranslateConfig, so translateConfig is never null.
     */
    public WidgetTranslationCollector(@Nullable TranslateConfig translateConfig) {
        if (translateConfig == null) {
            translateConfig = new TranslateConfig();
        }
        this.translateConfig = translateConfig;
    }

    /**
     * 数据字典(包含静态字典、字典表字典)code列表
     */
    @Getter
    private List<String> dictCodeList = new ArrayList<>();
    /**
     * Holds one item per call for dict-backed select, checkbox and radio widgets, each tagged with
     * its dictCode. Unlike most buckets it is not merged by model, so the same model can appear
     * several times.
     */
    @Getter
    private List<TranslateItem> dictCodeDataList = new ArrayList<>();

    /**
     * 封装了静态字典
     */
    @Getter
    Map<String, JSONArray> staticDictDataMap = new HashMap<>();

    /**
     * 封装了'选择用户'和'选择部门'的数据 setModel->value
     */
    @Getter
    List<TranslateItem> userDepartList = new ArrayList<>();

    /**
     * 封装了'单位人员'的数据 setModel->value
     */
    @Getter
    TranslateItem orgRoleData = null;

    /**
     * 表格字典-用于cgreport sql
     */
    @Getter
    List<TranslateItem> tableDictList1 = new ArrayList<>();
    /**
     * 表格字典-用于数据库表 sql
     */
    @Getter
    List<TranslateItem> tableDictList2 = new ArrayList<>();


    /**
     * 封装了'下拉树'接口数据字典数据 setModel->value （分类模式）
     */
    @Getter
    List<TranslateItem> selectTreeList1 = new ArrayList<>();
    /**
     * 封装了'下拉树'接口数据字典数据 setModel->value （数据表模式）
     */
    @Getter
    List<TranslateItem> selectTreeList2 = new ArrayList<>();

    /**
     * 封装了'分类级联'接口数据字典数据 setModel->value
     */
    @Getter
    List<TranslateItem> categoryLinkageList = new ArrayList<>();

    /**
     * 封装了switch组件数据 setModel->value
     */
    @Getter
    List<TranslateItem> switchList = new ArrayList<>();

    /**
     * 封装了地区级联的组件数据 setModel->value
     */
    @Getter
    List<TranslateItem> areaLinkageList = new ArrayList<>();

    /**
     * 封装了日期组件数据 setModel->value
     */
    @Getter
    List<TranslateItem> dateList = new ArrayList<>();
    /**
     * Holds only range time widgets, merged per model.
     */
    @Getter
    List<TranslateItem> timeList = new ArrayList<>();

    /**
     * 封装了定位的组件数据 setModel->value
     */
    @Getter
    Set<String> locationModelSet = new HashSet<>();

    /**
     * Holds only the link-record widget whose model equals formConfig's titleField, merged per
     * model.
     */
    @Getter
    List<TranslateItem> linkRecordList = new ArrayList<>();

    /**
     * Holds calc bundle children and number widgets that show a percent or unit text, collected
     * only while controls are off.
     */
    @Getter
    List<TranslateItem> numberList = new ArrayList<>();

    /**
     * Holds every file upload widget, merged per model with its values.
     */
    @Getter
    List<TranslateItem> fileUploadList = new ArrayList<>();

    /**
     * Holds OA approval comment widgets, and textareas whose oaProps enable autoAppendUser. Items
     * are created with null data, so they only mark the model.
     */
    @Getter
    List<TranslateItem> oaApprovalCommentsData = new ArrayList<>();

    /**
     * 根据控件类型，将data映射到指定的列表中去。后续再批量处理这些映射的数据
     */
    public void translateWidget(DesformWidget widget, String data) {
        // widget 空指针校验
        if (widget == null || widget.getType() == null) {
            // Nothing is collected for a missing widget or type; the call only logs and returns.
            log.warn("组件实例或者组件类型为空，无法翻译，widget: {}, data: {}", widget, data);
            return;
        }

        switch (widget.getType()) {

            case SELECT:
            case CHECKBOX:
            case RADIO:
                collectDictOptions(widget, data);
                break;

            // OA 签假 - 假期名称
            case OA_SIGN_HOLIDAY_SELECT:
                // The OA holiday select is handled as a database table dict on table
                // oa_sign_holiday, shown by holiday_name and keyed by id. It shares tableDictList2
                // with database-scope table dicts.
                addDictCodeItem(widget, data, "oa_sign_holiday", "holiday_name", "id");
                break;
            // OA 审批 - 审批意见
            case TEXTAREA:
            // TEXTAREA falls through to the approval-comments collector, which applies its own
            // autoAppendUser filter to textareas.
            case OA_APPROVAL_COMMENTS:
                collectOaApprovalComments(widget);
                break;
            case SELECT_DEPART:   // 选择部门
            case SELECT_USER:
            case SELECT_DEPART_POST:
                collectUserDepart(widget, data);
                break;
            // 单位人员 ORG_ROLE
            case ORG_ROLE:
                collectOrgRole(widget, data);
                break;
            // 表列字典
            case TABLE_DICT:
                collectTableDict(widget, data);
                break;
            // 下拉树
            case SELECT_TREE:
                collectSelectTree(widget, data);
                break;
            // 分类级联
            case CATEGORY_LINKAGE:
                collectCategoryLinkage(widget, data);
                break;
            // 开关
            case SWITCH:
                collectSwitch(widget, data);
                break;
            // 地区级联
            case AREA_LINKAGE:
                collectAreaLinkage(widget, data);
                break;
            // 日期
            case DATE:
            case OA_LEAVE_DATE_SELECT:
                collectDate(widget, data);
                break;
            case TIME:
                collectTime(widget, data);
                break;
            // 位置定位
            case LOCATION:
                collectLocation(widget, data);
                break;
            // 关联记录
            case LINK_RECORD:
                collectLinkRecord(widget, data);
                break;
            case NUMBER:
            case INTEGER:
            case MONEY:
                collectNumber(widget, data);
                break;
            case FILE_UPLOAD:
                collectFileUpload(widget, data);
                break;
            default:
                // Types without a case reach this point; only other-table department or user
                // fields, recognised by options.fieldType, are collected, and all others are
                // dropped.
                if (widget.getOptions() != null) {
                    // 按 options.fieldType 识别他表部门、用户控件
                    if (WidgetTypes.SELECT_DEPART.getType().equals(widget.getOptions().getFieldType())) {
                        log.info("翻译他表部门控件, widget——name：{} ，key:{}, model:{}, options fieldType:{}", widget.getName(),
                                widget.getKey(), widget.getModel(), widget.getOptions().getFieldType());
                        // Rewrites the caller's widget type and forces its custom return field to
                        // "id". The forced value is what lets collectUserDepart accept it, since
                        // "id" is in its allowed list.
                        widget.setType(WidgetTypes.SELECT_DEPART.getType());
                        // custom_return_field
                        widget.getOptions().setCustomReturnField("id");
                        collectUserDepart(widget, data);
                    } else if (WidgetTypes.SELECT_USER.getType().equals(widget.getOptions().getFieldType())) {
                        log.info("翻译他表用户控件, widget——name：{} ，key:{}, model:{}, options fieldType:{}", widget.getName(),
                                widget.getKey(), widget.getModel(), widget.getOptions().getFieldType());
                        widget.setType(WidgetTypes.SELECT_USER.getType());
                        // custom_return_field
                        widget.getOptions().setCustomReturnField("id");
                        collectUserDepart(widget, data);
                    }
                }
                break;
        }
    }

    /**
     * 添加字典码项
     *
     * @param widget
     * @param data
     * @param dictTable
     * @param dictText
     * @param dictCode
     */
    public void addDictCodeItem(DesformWidget widget, String data, String dictTable, String dictText, String dictCode) {
        // The dict code has the form table,text,code, for example
        // "oa_sign_holiday,holiday_name,id".
        String code = dictTable + "," + dictText + "," + dictCode;
        // Any existing item for this model is reused and its dict code overwritten, so the last
        // call decides the code.
        TranslateItem translateItem = this.findOrAddByModel(widget, data, tableDictList2);
        translateItem.setDictCode(code);
    }

    /**
     * select/checkbox/radio 静态字典或远程数据字典,
     *
     * @param widget
     * @param data
     */
    public void collectDictOptions(DesformWidget widget, String data) {
        // Options are dereferenced without a check, so callers must pass a widget with options.
        String remoteType = widget.getOptions().getRemote();
        String dictCode = widget.getOptions().getDictCode();
        // A remote "dict" source with a non-empty code goes to the dict buckets; every other case
        // is handled as static options carried on the widget itself.
        if ("dict".equals(remoteType) && oConvertUtils.isNotEmpty(dictCode)) {
            // dictCode
            if (dictCodeList.stream().noneMatch(dictCode::equals)) {
                dictCodeList.add(dictCode);
            }
            TranslateItem translateItem = TranslateUtils.createTranslateItemWithData(widget, data);
            translateItem.setDictCode(dictCode);
            dictCodeDataList.add(translateItem);
        } else {
            // Boolean.TRUE.equals treats a null flag as false.
            boolean isShowLabel = Boolean.TRUE.equals(widget.getOptions().getShowLabel());
            boolean isUseColor = Boolean.TRUE.equals(widget.getOptions().getUseColor());

            // Static options are collected only when labels or colors are shown; otherwise nothing
            // is recorded for this widget.
            if (isShowLabel || isUseColor) {
                String model = widget.getModel();
                JSONArray options = widget.getOptions().getOptions();
                if (options != null && options.size() > 0) {
                    // Each call appends this widget's options to the single array kept for its
                    // model, creating the array on first use.
                    staticDictDataMap.computeIfAbsent(model, k -> new JSONArray());
                    JSONArray getOptions = staticDictDataMap.get(model);
                    if (!isUseColor) {
                        // 静态字典 取消颜色
                        options.forEach(option -> ((JSONObject) option).remove("itemColor"));
                    }
                    getOptions.addAll(options);
                }
            }
        }
    }

    /**
     * OA 审批意见
     */
    public void collectOaApprovalComments(DesformWidget widget) {
        DesformOptions options = widget.getOptions();
        // Only a TEXTAREA must pass the oaProps check; OA_APPROVAL_COMMENTS is always collected.
        if (widget.getType() == WidgetTypes.TEXTAREA) {
            // TEXTAREA
            JSONObject oaProps = options.getOaProps();
            if (oaProps == null) {
                return;
            }
            // fastjson's getBooleanValue returns false for a missing key, so autoAppendUser must
            // be explicitly true.
            if (!oaProps.getBooleanValue("autoAppendUser")) {
                return;
            }

        }

        findOrAddByModel(widget, null, oaApprovalCommentsData);
    }


    /**
     * 处理选择用户、选择部门控件，收集需要翻译的数据
     */
    public void collectUserDepart(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // 取需要返回用户、部门的自定义字段, 仅满足常用
        List<String> allowFieldList = Arrays.asList("id", "username", "orgCode");
        // The return field must be exactly id, username or orgCode. Any other value, including
        // null, leaves the widget uncollected.
        if (allowFieldList.contains(options.getCustomReturnField())) {
            TranslateItem item = TranslateUtils.createTranslateItemWithData(widget, data);
            item.setCustomReturnField(options.getCustomReturnField());
            userDepartList.add(item);
        }
    }

    /**
     * 收集单位人员控件的数据
     */
    public void collectOrgRole(DesformWidget widget, String data) {
        // One shared item serves every org role widget. It is created lazily from the first widget
        // seen, and its dataMap keys value sets by model.
        if (orgRoleData == null) {
            orgRoleData = TranslateUtils.createTranslateItem(widget);
            orgRoleData.setDataMap(new HashMap<>());
        }
        Set<String> dataList = orgRoleData.getDataMap().computeIfAbsent(widget.getModel(), k -> new HashSet<>());
        // Values are comma-split into a set per model, so "a,b,a" for one model stores {a, b}.
        dataList.addAll(Arrays.asList(data.split(",")));
    }

    /**
     * 收集字典表来源的下拉框内容
     *
     * @param widget
     * @param data
     */
    public void collectTableDict(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        String style = options.getStyle();
        // 仅 select 样式需要翻译
        if (!"select".equals(style)) {
            return;
        }
        // 查询范围cgreport/database
        String scope = options.getQueryScope();
        String code = options.getDictTable() + ","
                + options.getDictText() + "," + options.getDictCode();
        // The "database" scope merges by model into tableDictList2. Any other scope is treated as
        // cgreport and merges into tableDictList1 by model and dict code together, so one model
        // with two dict configs gives two items.
        switch (scope) {
            case "database":
                TranslateItem translateItem = findOrAddByModel(widget, data, tableDictList2);
                translateItem.setDictCode(code);
                break;
            case "cgreport":
            default:
                translateItem = findOrAddItem(widget, data, tableDictList1,
                        t -> t.getDictCode().equals(code) && t.getModel().equals(widget.getModel()));
                translateItem.setDictCode(code);
                break;
        }
    }

    /**
     * Merges by model alone: a second call for model "f1" adds its data to the existing "f1" item
     * instead of creating a new one.
     */
    private TranslateItem findOrAddByModel(DesformWidget widget, String data, List<TranslateItem> list) {
        return findOrAddItem(widget, data, list, t -> t.getModel().equals(widget.getModel()));
    }

    /**
     * Returns the first item matching the predicate after merging data into its data list through
     * TranslateUtils. If none matches, it creates an item carrying the data and appends it.
     * Callers then set the dict code or key on the returned item, for both new and reused items.
     */
    private TranslateItem findOrAddItem(DesformWidget widget, String data, List<TranslateItem> list, Predicate<TranslateItem> predicate) {
        Optional<TranslateItem> first = list.stream()
                .filter(predicate)
                .findFirst();
        TranslateItem item;
        if (first.isPresent()) {
            item = first.get();
            // add data to dataList
            item.setDataList(TranslateUtils.mergeDataValues(item.getDataList(), data));
        } else {
            item = TranslateUtils.createTranslateItemWithData(widget, data);
            list.add(item);
        }
        return item;
    }

    /**
     * 收集下拉树来源的内容
     *
     * @param widget
     * @param data
     */
    public void collectSelectTree(DesformWidget widget, String data) {
        String[] arr;
        // 数据可能是json数组，也可能是逗号分隔的字符串
        try {
            // A JSON array such as ["1","2"] yields the values 1 and 2. When parsing throws, the
            // raw string is split on commas instead.
            List<String> dataArray = JSONArray.parseArray(data, String.class);
            arr = dataArray.toArray(new String[dataArray.size()]);
        } catch (Exception e) {
            arr = data.split(",");
        }

        DesformOptions options = widget.getOptions();
        String dataFrom = options.getDataFrom();
        // "table" mode tags each value with the dict code name,text,code from the table conf.
        // Every other dataFrom value is handled as category mode with key sys_category.
        switch (dataFrom) {
            case "table": // 数据表
                DesformConfItem tableConf = options.getConf().getTable();
                String dictCode = tableConf.getName() + ","
                        + tableConf.getText() + ","
                        + tableConf.getCode();
                // Each value is passed on its own, so for ["1","2"] the first call creates the
                // model's item and the second merges into it.
                for (String d : arr) {
                    TranslateItem translateItem = findOrAddByModel(widget, d, selectTreeList2);
                    translateItem.setDictCode(dictCode);
                }
                break;
            case "category": // 分类的下拉树
            default:
                for (String d : arr) {
                    TranslateItem translateItem = findOrAddByModel(widget, d, selectTreeList1);
                    translateItem.setKey("sys_category");
                }
                break;
        }

    }

    /**
     * 收集开关来源数据
     */
    public void collectSwitch(DesformWidget widget, String data) {
        // Every switch widget is collected, merged per model.
        findOrAddByModel(widget, data, switchList);
    }

    /**
     * 收集地区级联数据
     */
    public void collectAreaLinkage(DesformWidget widget, String data) {
        // Every area linkage widget is collected, merged per model.
        findOrAddByModel(widget, data, areaLinkageList);
    }

    /**
     * 收集日期数据
     */
    public void collectDate(DesformWidget widget, String data) {
        // 注意：不是时间戳的情况下，不需要翻译
        if (!widget.getOptions().getTimestamp()
                // OA 特殊的 假期日期选择
                && widget.getType() != WidgetTypes.OA_LEAVE_DATE_SELECT) {
            return;
        }
        // Reached for timestamp dates, and for every OA leave date select whatever its timestamp
        // flag.
        findOrAddByModel(widget, data, dateList);
    }

    /**
     * 收集时间数据（range时间）
     */
    public void collectTime(DesformWidget widget, String data) {
        // 普通的时间组件，这里可以不翻译
        if (!widget.getOptions().isRange()) {
            return;
        }
        // Only range time widgets get here; plain time widgets return above.
        findOrAddByModel(widget, data, timeList);
    }

    /**
     * 收集位置定位数据
     */
    public void collectLocation(DesformWidget widget, String data) {
        // Only the model is recorded; the data value is not used.
        locationModelSet.add(widget.getModel());
    }

    /**
     * 收集关联记录控件数据，仅收集标题字段
     */
    public void collectLinkRecord(DesformWidget widget, String data) {
        // Without formConfig no link record can be matched, so the widget is skipped.
        if (formConfig == null) {
            return;
        }
        String model = widget.getModel();
        // Only the widget named by titleField is collected: with titleField "name", model "name"
        // is kept and model "age" is skipped.
        String titleFiend = formConfig.getString("titleField");
        // titleFiend 一定不能为空
        if (!oConvertUtils.isNotEmpty(titleFiend) || !titleFiend.equals(model)) {
            return;
        }

        findOrAddByModel(widget, data, linkRecordList);

    }

    /**
     * 收集数字控件数据
     */
    public void collectNumber(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();

        // Widgets with controls enabled are never collected, even calc children.
        if (options.getControls()) {
            // 开启 controls 时不收集
            return;
        }

        // 计算组件
        if ("calc".equals(widget.getBundleChildType())) {
            // Calc bundle children are collected whatever their percent or unit settings.
            findOrAddByModel(widget, data, numberList);
            return;
        }

        // 不是百分比，且没有单位文本 直接返回，
        if (!options.getShowPercent() && oConvertUtils.isEmpty(options.getUnitText())) {
            return;
        }
        // Reached only when a percent is shown or unit text is present.
        findOrAddByModel(widget, data, numberList);
    }

    /**
     * 收集文件上传数据
     */
    public void collectFileUpload(DesformWidget widget, String data) {
        // Every file upload widget is collected, merged per model.
        findOrAddByModel(widget, data, fileUploadList);
    }

    /**
     * 收集分类级联控件数据
     */
    public void collectCategoryLinkage(DesformWidget widget, String data) {
        JSONObject category = widget.getOptions().getCategory();
        // All three keys (table, txt and key) must be non-empty; a missing category or any blank
        // key skips the widget.
        if (category == null || oConvertUtils.isEmpty(category.getString("table"))
                || oConvertUtils.isEmpty(category.getString("txt"))
                || oConvertUtils.isEmpty(category.getString("key"))) {
            return;
        }
        // For example, table "t", txt "name" and key "id" give the dict code "t,name,id".
        String dictCode = category.getString("table") + "," +
                category.getString("txt") + "," +
                category.getString("key");

        // The returned item, new or reused, always gets the current dict code.
        findOrAddByModel(widget, data, categoryLinkageList)
                .setDictCode(dictCode);
    }

}
