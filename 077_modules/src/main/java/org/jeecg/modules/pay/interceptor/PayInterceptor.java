/*
 * Enforces membership quotas before create and upload requests run, and only while the WeChat pay
 * settings turn on the VIP limit. `preHandle` works out the user, the tenant from the request
 * token and that tenant's member type, which selects a `PayVipResourceEnum` holding the limits. It
 * then picks one branch by exact path. The branch reads the tenant's current count from
 * `ISysVipMembershipService` and passes it to `comparingValues`, `upLoadCountControl` or
 * `verifyJmReportCount`, which throw `JeecgBootBizTipException` once a limit is reached.
 * `preHandle` returns false only when the member type has no matching enum; every other request it
 * lets through.
 */
package org.jeecg.modules.pay.interceptor;

import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.enums.vip.PayVipResourceEnum;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.sign.util.BodyReaderHttpServletRequestWrapper;
import org.jeecg.config.vo.WeiXinPay;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.enums.PayInterceptUrlsEnum;
import org.jeecg.modules.pay.service.ISysVipMembershipService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 支付拦截器
 */
@Slf4j
public class PayInterceptor implements HandlerInterceptor {


    /**
     * These fields stay null on the instance PayConfiguration creates with new, so preHandle fills
     * them from the application context on first use.
     */
    @Resource
    private JeecgBaseConfig jeecgBaseConfig;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if(jeecgBaseConfig == null){
            jeecgBaseConfig = (JeecgBaseConfig) SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        if(sysBaseAPI == null){
            sysBaseAPI = (ISysBaseAPI) SpringContextUtils.getBean(ISysBaseAPI.class);
        }
        WeiXinPay wxPay = jeecgBaseConfig.getWeiXinPay();
        // 是否开启会员限制
        if (wxPay != null && wxPay.getOpenVipLimit()) {
            // Strips the context path so the result can equal an enum path; for example, context
            // "/app" and URI "/app/sys/user/add" give "/sys/user/add".
            String requestURI = request.getRequestURI().substring(request.getContextPath().length());
            log.info("当前路径：" + requestURI);

            //  获取当前用户信息
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            // With no Shiro principal, the user is loaded by the name taken from the JWT of the
            // current request. The result is used below without a null check.
            if(loginUser==null){
                loginUser = sysBaseAPI.getUserByName(JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest()));
            }
            // 保留的外部用户不需要判断
            if("_reserve_user_external".equals(loginUser.getUsername())){
                return true;
            }
            log.info("当前路径：" + requestURI);

            // 当前用户所属机构
            Integer tenantId = oConvertUtils.getInt(TokenUtils.getTenantIdByRequest(request));
            ISysVipMembershipService membershipService = (ISysVipMembershipService) SpringContextUtils.getBean(ISysVipMembershipService.class);

            //获取当前租户的会员版本(存在多租户的情况)
            SysVipMembership userVipMember = null;
            // Limits default to the DEFAULT tier and switch to the stored member type only when
            // the request has a tenant and a membership record exists for this user and tenant.
            String memberType = PayVipResourceEnum.DEFAULT.getCode();
            if(oConvertUtils.isNotEmpty(TokenUtils.getTenantIdByRequest(request))){
                userVipMember = membershipService.getUserVipMember(loginUser.getId(),tenantId);
                if(null != userVipMember){
                    memberType = userVipMember.getMemberType();
                }
            }
            // A member type with no matching enum rejects the request by returning false, without
            // an exception and without writing a response.
            PayVipResourceEnum resourceEnum = PayVipResourceEnum.valueOfType(memberType);
            if(null == resourceEnum){
                log.info("会员信息未找到，数据库code和枚举code不一致");
                return false;
            }

            String username = loginUser.getUsername();
            // At most one branch runs per request. Each compares the current count with the tier's
            // limit, so creation is allowed only while count is below the limit: with a limit of
            // 3, a tenant holding 3 apps is refused.
            if (PayInterceptUrlsEnum.NEW_LOW_APP_ADD_URL.getUrl().equals(requestURI) ||
                PayInterceptUrlsEnum.COPY_LOW_APP.getUrl().equals(requestURI) ||
                PayInterceptUrlsEnum.TEMPLATE_COPY.getUrl().equals(requestURI)) {
                // 应用创建拦截
                Long lowAppCount = membershipService.getLowAppCount(tenantId);
                int maxAppCount = resourceEnum.getMaxAppCount();
                comparingValues(lowAppCount, maxAppCount, "应用创建");
            } else if (PayInterceptUrlsEnum.NEW_DESFORM_URL.getUrl().equals(requestURI) ||
                    PayInterceptUrlsEnum.COPY_DESFORM_URL.getUrl().equals(requestURI)) {
                // 工作表创建拦截
                Long tableCount = membershipService.getTableCount(tenantId);
                int maxTableCount = resourceEnum.getMaxTableCount();
                comparingValues(tableCount, maxTableCount, "工作表创建");
            } else if (PayInterceptUrlsEnum.NEW_DRAG_URL.getUrl().equals(requestURI)) {
                // 仪表盘创建
                Long screenCount = membershipService.getDragPageCount(tenantId);
                comparingValues(screenCount, resourceEnum.getMaxDragPageCount(), "仪表盘创建");
            } else if (PayInterceptUrlsEnum.NEW_BIGSCREEN_URL.getUrl().equals(requestURI) ||
                    PayInterceptUrlsEnum.COPY_BIGSCREEN_URL.getUrl().equals(requestURI)){
                // 大屏创建
                try {
                    Long screenCount = membershipService.getBigScreenCount(tenantId);
                    comparingValues(screenCount, resourceEnum.getMaxBigScreenCount(), "大屏创建");
                } catch (Exception e) {
                    log.warn("大屏模块已移除：" + e.getMessage());
                }
            } else if (PayInterceptUrlsEnum.NEW_SIMPLE_FLOW_URL.getUrl().equals(requestURI)) {
                // 简化流程创建
                String id = request.getParameter("id");
                log.info("流程设计的数据ID = {}",id);
                // A request carrying an id saves an existing flow, so only a new flow, with no id,
                // is counted.
                if(StringUtils.isEmpty(id)){
                    Long flowCount = membershipService.getProcessCount(tenantId);
                    comparingValues(flowCount, resourceEnum.getMaxWorkFlowCount(), "流程创建");
                }
            } else if (PayInterceptUrlsEnum.COPY_SIMPLE_FLOW_URL.getUrl().equals(requestURI)) {
                // 复制简单流程
                Long flowCount = membershipService.getProcessCount(tenantId);
                comparingValues(flowCount, resourceEnum.getMaxWorkFlowCount(), "流程创建");
            } else if (PayInterceptUrlsEnum.NEW_TENANT_URL.getUrl().equals(requestURI)) {
                // 组织创建
                resourceEnum = PayVipResourceEnum.valueOfType(PayVipResourceEnum.DEFAULT.getCode());
                Long tenantCount = membershipService.getTenantCount(username);
                Long izExistTenantVipCount = membershipService.izExistTenantCountVip(username,tenantId);
                if (izExistTenantVipCount>0) {
                    resourceEnum = PayVipResourceEnum.valueOfType(PayVipResourceEnum.NORMAL_VIP.getCode());
                }
                comparingValues(tenantCount, resourceEnum.getMaxTenantCount(), "组织创建");
            } else if (PayInterceptUrlsEnum.getUploadUrls().contains(requestURI)) {
                // ----------------文件上传------------------
                if(PayInterceptUrlsEnum.COMMENT_ADD_FILE_URL.getUrl().equals(requestURI)){
                    // Attaching a file that already exists adds no storage, so the request passes
                    // without a quota check.
                    String existFileId = request.getParameter("fileId");
                    if(oConvertUtils.isNotEmpty(existFileId)){
                        return true;
                    }
                }
                if(PayInterceptUrlsEnum.COMMENT_APP_ADD_FILE_URL.getUrl().equals(requestURI)){
                    // The app path sends the size as the fileSize parameter, and a missing or
                    // non-numeric value makes Long.valueOf throw NumberFormatException.
                    Long fileSize = Long.valueOf(request.getParameter("fileSize"));
                    upLoadCountControl(tenantId, resourceEnum, fileSize);
                    return true;
                }
                // The remaining upload paths must arrive as multipart requests for this cast to
                // succeed. The chat image path sends its part as "image" rather than "file".
                MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
                MultipartFile file = multipartRequest.getFile("file");
                if (PayInterceptUrlsEnum.IM_IMAGE_UPLOAD_URL.getUrl().equals(requestURI)){
                    file = multipartRequest.getFile("image");
                }
                // 当前上传文件的文件大小
                Long fileSize = 0L;
                if(null != file){
                    fileSize = file.getSize();
                }
                if(PayInterceptUrlsEnum.COMMENT_APP_ADD_FILE_URL.getUrl().equals(requestURI)){
                    fileSize = Long.valueOf(request.getParameter("fileSize"));
                }
                upLoadCountControl(tenantId, resourceEnum, fileSize);
            }else if (PayInterceptUrlsEnum.JM_REPORT_ADD_URL.getUrl().equals(requestURI)) {
                // 积木报表模块创建
                String requestBody = getRequestBody(request);
                Long jmReportCount = membershipService.getJmReportCount(tenantId);
                verifyJmReportCount(requestBody, jmReportCount, resourceEnum);
            } else if (PayInterceptUrlsEnum.JM_REPORT_ADD_SOURCE_URL.getUrl().equals(requestURI)) {
                // 添加报表的数据源
                String requestBody = getRequestBody(request);
                JSONObject object = JSONObject.parseObject(requestBody);
                Object id = object.get("id");
                // 更新报表的数据源无需判断
                if(oConvertUtils.isEmpty(id)){
                    Long jmReportSourceCount = membershipService.getJmReportSourceCount(tenantId);
                    comparingValues(jmReportSourceCount, resourceEnum.getMaxJmReportSourceCount(), "报表数据源创建");
                }
            } else if (PayInterceptUrlsEnum.BIGSCREEN_ADD_SOURCE_URL.getUrl().equals(requestURI)) {
                // 新增大屏的数据源
                Long bigScreenSourceCount = membershipService.getBigScreenSourceCount(tenantId);
                comparingValues(bigScreenSourceCount, resourceEnum.getMaxBigScreenSourceCount(), "大屏数据源创建");
            } else if (PayInterceptUrlsEnum.USER_ADD_URL.getUrl().equals(requestURI) ||
                    PayInterceptUrlsEnum.INVITATION_USER_URL.getUrl().equals(requestURI) ||
                    PayInterceptUrlsEnum.UPDATE_USER_TENANT_STATUS_URL.getUrl().equals(requestURI)) {
                // 添加用户（用户管理操作）
                // 租户下面用户数量
                Long userTenantCount = membershipService.getTenantUserCount(tenantId);
                // The limit is the tier's user count plus the users bought for the membership; for
                // example, 5 plus 3 bought allows up to 7 users, and an eighth is refused.
                int maxTenantUserCount = resourceEnum.getMaxTenantUserCount();
                // 加上购买的用户数量
                if(null != userVipMember){
                    int userCountBuy = userVipMember.getUserCountBuy()==null?0:userVipMember.getUserCountBuy();
                    maxTenantUserCount += userCountBuy;
                }
                comparingValues(userTenantCount, maxTenantUserCount, "租户下的用户数量");
            } else if (PayInterceptUrlsEnum.AGREE_OR_REFUSE_JOIN_TENANT.getUrl().equals(requestURI)){
                // 通过请求参数获取批准状态（1为同意）
                String status = request.getParameter("status");
                // 同意的是添加一个用户
                if(oConvertUtils.isNotEmpty(status) && "1".equals(status)){
                    // The users counted belong to the tenant named in the request parameter, while
                    // the tier and the purchased users come from the membership found for the
                    // token's tenant.
                    int tId = oConvertUtils.getInt(request.getParameter("tenantId"));
                    // 租户下面用户数量
                    Long userTenantCount = membershipService.getTenantUserCount(tId);
                    int maxTenantUserCount = resourceEnum.getMaxTenantUserCount();
                    // 加上购买的用户数量
                    if(null != userVipMember){
                        int userCountBuy = userVipMember.getUserCountBuy()==null?0:userVipMember.getUserCountBuy();
                        maxTenantUserCount += userCountBuy;
                    }
                    comparingValues(userTenantCount, maxTenantUserCount, "租户下的用户数量");
                }
            }
        }
        // Reached when the limit is switched off, no branch matched or every check passed.
        return true;
    }


    /**
     * 上传空间的控制
     */
    private void upLoadCountControl(Integer tenantId, PayVipResourceEnum resourceEnum, Long fileSize){
        // The quota is the tier's maximum upload size plus the purchased extra space. Usage is
        // this year's uploaded total plus the incoming file, both converted with
        // calculateFileSizeToMb. For example, a quota of 100 + 20 against 100 used and a 25 file
        // gives 125 >= 120 and throws. When the yearly total is null, usage counts as 0, ignoring
        // the incoming file.
        ISysVipMembershipService membershipService = (ISysVipMembershipService) SpringContextUtils.getBean(ISysVipMembershipService.class);
        Long uploadCount = membershipService.getUploadCountByYear(tenantId);
        // 扩展存储空间对应的多余的空间（单位为M）
        Integer uploadSizeBuy = membershipService.uploadSizeBuy(tenantId);
        double count = resourceEnum.getMaxUploadSize();
        count += oConvertUtils.getInt(uploadSizeBuy,0);
        double  endUploadCount = uploadCount==null ? 0 : oConvertUtils.calculateFileSizeToMb(uploadCount).doubleValue()+oConvertUtils.calculateFileSizeToMb(fileSize).doubleValue();
        if (endUploadCount >= (count)) {
            throw new JeecgBootBizTipException("上传空间已达上限，请升级会员或购买云存储空间！");
        }
    }

    /**
     * 统计值达到最大值时抛出提示异常
     *
     * @param count    统计值
     * @param maxCount 最大值（预期值）
     * @param title    错误系统提示内容
     */
    private void comparingValues(Long count, int maxCount, String title) {
        // Reaching the limit already counts as exceeded, so a limit of 0 refuses every request. A
        // null count fails when it is unboxed.
        if (count >= maxCount) {
            throw new JeecgBootBizTipException(title + "已达上限，请升级会员！");
        }
    }

    /**
     * 验证积木报表
     *
     * @param requestBody    请求的json
     * @param jmReportCount  当前的报表数量
     * @param resourceEnum 枚举类
     */
    private void verifyJmReportCount(String requestBody, Long jmReportCount, PayVipResourceEnum resourceEnum) {
        // The count is checked only when the body is empty, null or parses to an empty JSON
        // object; a body with content passes without a check.
        if (oConvertUtils.isEmpty(requestBody)) {
            comparingValues(jmReportCount, resourceEnum.getMaxJmReportCount(), "报表创建");
        }else {
            JSONObject jsonObject = JSONObject.parseObject(requestBody);
            if(CollectionUtils.isEmpty(jsonObject)){
                comparingValues(jmReportCount, resourceEnum.getMaxJmReportCount(), "报表创建");
            }
        }
    }

    /**
     * 获取请求body信息
     *
     * @return java.lang.String
     */
    private String getRequestBody(HttpServletRequest request) {
        // Reads the body through BodyReaderHttpServletRequestWrapper and joins the lines with
        // their line breaks removed. On IOException it prints the stack trace and returns null,
        // which verifyJmReportCount treats as an empty body.
        try {
            HttpServletRequest requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(requestWrapper.getInputStream()));
            String str = "";
            StringBuilder wholeStr = new StringBuilder();
            while ((str = reader.readLine()) != null) {
                wholeStr.append(str);
            }
            return wholeStr.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



}
