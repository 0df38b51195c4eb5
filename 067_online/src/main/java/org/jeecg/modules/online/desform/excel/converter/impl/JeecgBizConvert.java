/*
 * Converts fields backed by a business table to and from their display text, with multiple values
 * separated by commas. The constructor finds the widget's customReturnField among the given fields
 * to choose the column that supplies stored values. It then loads text/value pairs from the table
 * through ISysBaseAPI. Each comma-separated piece is translated by the inherited lookup, so with
 * the no-argument constructor the list stays unset and pieces pass through unchanged.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 非日期字段转化，根据Jeecg业务配置
 * <li><code>customReturnField: </code> 返回字段</li>
 * <br>
 *
 */
public class JeecgBizConvert extends ForeseeConvert {

    public JeecgBizConvert() {
    }

    /**
     * 非日期字段转化，根据Jeecg业务配置
     *
     * @param widget       表单组件
     * @param table        表名
     * @param txt          显示字段（字典文本）
     * @param convertFields 原始字段
     */
    public JeecgBizConvert(DesformWidget widget, String table, String txt, List<String> convertFields) {
        this.model = widget.getKey();
        String customReturnField = widget.getOptions().getCustomReturnField();
        String code = null;
        for(String field : convertFields) {
            // The match ignores case and only the first matching field is used. If no field
            // matches, code stays null.
            if (!field.equalsIgnoreCase(customReturnField)) {
                continue;
            }
            // 特别处理orgCode字段
            if ("orgCode".equalsIgnoreCase(field)) {
                //部门编码字段
                code = oConvertUtils.camelToUnderline(field).toUpperCase(); //工具类只处理骆驼转下划线 需要再转大写
                // The derived column name goes through SqlInjectionUtil before it reaches the
                // table query. Any other matching field is used exactly as given.
                SqlInjectionUtil.filterContent(new String[]{code});
            } else {
                code = field;
            }
            break;
        }
        if (code == null) {
            // An empty list, not null, so every lookup misses and inputs come back unchanged.
            this.dictList = new ArrayList<>();
            return;
        }
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        this.dictList = sysBaseApi.queryTableDictItemsByCode(table, txt, code);
    }

    @Override
    public Object converterToVal(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return txt;
        }
        List<String> res = new ArrayList<>();
        // Example: with pairs (u1, "Ann") and (u2, "Bob"), "Ann,Bob,Cy" becomes the list [u1, u2,
        // Cy], because an unmatched piece keeps its own text. An empty input is returned as it is,
        // not as a list.
        String[] txtArr = txt.split(",");
        for (String item : txtArr) {
            Object switchValue = super.converterToVal(item);
            if (switchValue != null) {
                res.add(switchValue.toString());
            }
        }
        return res;
    }

    @Override
    public String converterToTxt(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        List<String> res = new ArrayList<>();
        // Both stored shapes give the same output: ["u1","u2"] and "u1,u2" each export as
        // "Ann,Bob".
        if (val.startsWith("[") && val.endsWith("]")) {
            // 提供两种导出格式：字符串数组、逗号分隔字符串
            JSONArray valArr = JSON.parseArray(val);
            for (int i = 0; i < valArr.size(); i++) {
                String item = valArr.getString(i);
                Object switchTxt = super.converterToTxt(item);
                if (switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }
        } else {
            String[] valArr = val.split(",");
            for (String item : valArr) {
                Object switchTxt = super.converterToTxt(item);
                if (switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }
        }
        return String.join(",", res);
    }

    /**
     * 获取租户ID
     */
    public Integer getTenantId() {
        // Returns null unless system tenant control is on and the current request carries a
        // non-empty tenant id. That id must parse as an integer, or parseInt throws.
        Integer tenantId = null;
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String tenantIdStr = TokenUtils.getTenantIdByRequest(request);
            if (oConvertUtils.isNotEmpty(tenantIdStr)) {
                tenantId = Integer.parseInt(tenantIdStr);
            }
        }
        return tenantId;
    }
}
