package org.jeecg.modules.zrzyqc.qyxx.service;

import com.alibaba.fastjson.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.handler.IFillRuleHandler;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.util.SpringContextUtils;

/**
 * Builds a code from the logged-in user's orgCode and department orgType; orgCodes outside A04, and
 * A04 itself, get 无.
 */
public class qybhRule implements IFillRuleHandler {
    @Override
    public Object execute(JSONObject params, JSONObject formData) {
        // Requires a logged-in subject, because a null principal fails on the next line.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String orgCode = sysUser.getOrgCode();
        // Fetched by bean name because nothing is injected into this class.
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        String departIds = api.getDepartIdsByOrgCode(orgCode);
        SysDepartModel departModel = api.selectAllById(departIds);
        // The A04 branch takes an orgCode of at least six characters. Index 3 is skipped.
        if (orgCode != null && orgCode.length() >= 6 && orgCode.substring(0, 3).equals("A04")) {
            String zgsjbString = "";
            String yjqybm = orgCode.substring(4, 6);
            // orgType must be numeric. With orgCode "A04A01", orgType "3" gives "01-02" and
            // orgType "2" gives "01".
            Integer zgsjb = Integer.parseInt(departModel.getOrgType()) - 1;
            if (zgsjb == 1) {
                return yjqybm;
            } else {
                if (zgsjb < 10) {
                    zgsjbString = "0" + zgsjb.toString();
                } else {
                    zgsjbString = zgsjb.toString();
                }
                return yjqybm + "-" + zgsjbString;
            }
        } else {
            return "无";
        }
    }
}
