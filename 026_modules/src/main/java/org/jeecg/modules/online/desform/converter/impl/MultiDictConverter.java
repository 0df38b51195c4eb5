/*
 * Handles widgets whose stored value holds several dictionary values, converting each
 * comma-separated part through the base single-value lookup. The public constructor loads items
 * through queryTableDictItemsByCode with the given code and text and a value column chosen from
 * columns. The no-arg constructor leaves dictList for subclasses to fill. getTenantId serves
 * subclasses that load tenant-scoped data.
 */
package org.jeecg.modules.online.desform.converter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.converter.base.BaseDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class MultiDictConverter extends BaseDictConverter {

    public MultiDictConverter() {
    }

    public MultiDictConverter(DesformWidget widget, String code, String text, List<String> columns) {
        this.model = widget.getKey();

        String customReturnField = widget.getOptions().getCustomReturnField();
        // 自定义返回属性
        String dictCode = null;
        // The first column equal to customReturnField, ignoring case, is used. orgCode is turned
        // into its underscore upper-case form, ORG_CODE, and passed through the injection filter.
        // No match leaves an empty list.
        for (String item : columns) {
            // 判断|orgCode 字段大小写
            if (item.equalsIgnoreCase(customReturnField)) {
                if ("orgCode".equalsIgnoreCase(item)) {
                    dictCode = oConvertUtils.camelToUnderline(item).toUpperCase();
                    SqlInjectionUtil.filterContentMulti(dictCode);
                } else {
                    dictCode = item;
                }
                break;
            }
        }

        if (dictCode == null) {
            this.dictList = new ArrayList<>();
        } else {
            ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
            this.dictList = sysBaseApi.queryTableDictItemsByCode(code, text, dictCode);
        }
    }

    @Override
    public Object textToValue(String texts) {
        // Empty input is returned unchanged rather than as a list. Each part is looked up on its
        // own, and unmatched parts stay as given: "A,X" with A→1 gives ["1","X"].
        if (oConvertUtils.isEmpty(texts)) {
            return texts;
        }
        List<String> valueList = new ArrayList<>();
        String[] textList = texts.split(",");
        for (String text : textList) {
            Object val = super.textToValue(text);
            if (val != null) {
                valueList.add(val.toString());
            }
        }
        return valueList;
    }

    /**
     * 逗号隔开的value转换为逗号隔开的text
     */
    public String valuesToText(String values) {
        if (oConvertUtils.isEmpty(values)) {
            return values;
        }
        List<String> textList = new ArrayList<>();
        // 检测是否是JsonArray字符串, 是：转换后处理，否：直接分割处理
        if (values.startsWith("[") && values.endsWith("]")) {
            JSONArray jsonArray = JSON.parseArray(values);
            for (int i = 0; i < jsonArray.size(); i++) {
                Object text = super.valueToText(jsonArray.getString(i));
                if (text != null) {
                    textList.add(text.toString());
                }
            }
        } else {
            String[] valueList = values.split(",");
            for (String value : valueList) {
                Object text = super.valueToText(value);
                if (text != null) {
                    textList.add(text.toString());
                }
            }
        }
        return String.join(",", textList);
    }

    /**
     * Stays null unless tenant control is on and the request carries a tenant id. A non-numeric id
     * makes parseInt throw NumberFormatException.
     */
    public Integer getTenantId() {
        Integer tenantId = null;

        // 如果是SAAS 模式
        boolean isSaasMode = MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL;
        if (isSaasMode) {
            //获取租户ID
            String tenantIdStr = TokenUtils.getTenantIdByRequest(SpringContextUtils.getHttpServletRequest());
            if (oConvertUtils.isNotEmpty(tenantIdStr)) {
                tenantId = Integer.parseInt(tenantIdStr);
            }
        }
        return tenantId;
    }

    /**
     * Sends single-value conversion down the multi-value path, so this class and its subclasses
     * return comma-joined texts.
     */
    @Override
    public Object valueToText(String value) {
        return valuesToText(value);
    }
}
