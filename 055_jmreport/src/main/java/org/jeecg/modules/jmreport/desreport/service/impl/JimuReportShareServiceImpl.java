/*
 * Decides whether a request that arrives without a login may reach a report endpoint through a
 * share, and maintains each report's share record, looked up by report id. isSharingEffective
 * matches the path against the share URL patterns and gets the report id from the request with
 * resolveReportId. It loads the share record and then checks either its share token
 * (isShareingToken) or its expiry (compareToDate), and compareToDate may save an expired status.
 * Viewers who pass receive signed JWT cookies from passwordVerification, processShareView or
 * processDrillDownReport. parseJwtPayload verifies those cookies with a secret built from the
 * share's id, token and lock. Changing any of these on the record makes earlier cookies fail.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportCookieUtil;
import org.jeecg.modules.jmreport.common.util.ReportCookieUtil.ShareJwtPayload;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.ShareUrlEnum;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.desreport.util.RequestParamUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerMapping;

@Service("jimuReportShareServiceImpl")
@Slf4j
public class JimuReportShareServiceImpl implements IJimuReportShareService {
    /**
     * One Ant-style matcher serves the share URL patterns, the drag-preview patterns, the
     * configured exclude list and the repeat-submit pattern in resolveReportId.
     */
    private static final PathMatcher pathMatcher = new AntPathMatcher();

    /**
     * A comma-separated list of Ant patterns. The empty default adds no extra paths to the second
     * stage of isSharingEffective.
     */
    @Value("${jeecg.shiro.excludeUrls:}")
    private String excludeUrls;

    @Autowired
    private JimuReportShareDao jimuReportShareDao;

    @Autowired
    private JimuReportDao jimuReportDao;

    @Autowired
    private JimuReportDbDao jimuReportDbDao;

    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Override
    public JimuReportShare selectJurisdiction(String reportId) {
        // Returns null when the report has no share configured. Every caller in this class checks
        // for null before it reads fields.
        return jimuReportShareDao.selectJurisdiction(reportId);
    }

    @Override
    public boolean isSharingEffective(String reportIdUrl, HttpServletRequest request) {
        //##########################第一阶段 验证分享链接是否有效 ############################
        boolean exists = ShareUrlEnum.getShareUrls().stream().anyMatch(url ->
                pathMatcher.match(url, reportIdUrl)
        );
        // Stage one covers share URLs. The request passes only if its report id resolves, a share
        // record exists and either the token check or the expiry check succeeds.
        if (exists) {
            // An empty result means the path gave no usable id, for example a data-source id that
            // has no matching record. The request is then rejected outright.
            String reportId = resolveReportId(reportIdUrl, request);
            if (OkConvertUtils.isEmpty(reportId)) {
                return false;
            }
            JimuReportShare jurisdiction = selectJurisdiction(reportId);
            log.debug("分享报表验证有效性，reportId：{}，分享设置：{}", reportId, jurisdiction != null ? jurisdiction.getStatus() : null);
            // A report that has never been shared has no record, so its share URLs are refused.
            if (jurisdiction == null) {
                return false;
            }
            
            // 检查是否存在shareToken
            if (OkConvertUtils.isNotEmpty(jurisdiction.getShareToken())) {
                // 有shareToken时，调用isShareingToken进行验证
                return isShareingToken(reportIdUrl, request);
            }
            
            //验证时间期限是否有效
            jurisdiction = compareToDate(jurisdiction);
            // compareToDate may have just changed the status to "1" and saved it, so an expired
            // share fails here on the same request.
            return "0".equals(jurisdiction.getStatus());
        }
        //###############################################################################
        //##########################第二阶段 拿取当前报表配置用户是否有权限拖动预览 ############################
        exists = ShareUrlEnum.getDragShareUrls().stream().anyMatch(url ->
                pathMatcher.match(url, reportIdUrl)
        );
        if (!exists && OkConvertUtils.isNotEmpty(this.excludeUrls)) {
            String[] excludeUrlArr = this.excludeUrls.split(",");
            if (OkConvertUtils.isNotEmpty(excludeUrlArr)) {
                exists = Arrays.stream(excludeUrlArr).anyMatch(excludeUrl ->
                        pathMatcher.match(excludeUrl, reportIdUrl)
                );
            }
        }
        // A path that matches neither list, and no exclude pattern, gets false.
        return exists;
    }

    /**
     * 生成4位提取码
     *
     * @return string 4位小写字母与数字组合的提取码
     */
    @Override
    public String getExtractionCode() {
        // Thirty-six symbols over four positions give 36^4 = 1,679,616 possible codes, with digits
        // and letters equally likely at each position.
        String str = "0123456789abcdefghijklmnopqrstuvwxyz";
        int len = 4;
        StringBuilder sb = new StringBuilder(len);
        // SecureRandom keeps each drawn code unpredictable from earlier ones.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(random.nextInt(str.length()));
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * 判断日期是否超出有效期，并根据有效期自动设置状态为超期
     *
     * @param jurisdiction 分享信息
     * @return
     */
    @Override
    public JimuReportShare compareToDate(JimuReportShare jurisdiction) {
        //获取最后修改时间
        Date lastUpdateTime = jurisdiction.getLastUpdateTime();
        //获取有效时间
        String termOfValidity = jurisdiction.getTermOfValidity();
        //通过日历指定获取超出日期
        Calendar calendar = Calendar.getInstance();
        // The deadline is counted from the record's last update time, which addAndEdit resets on
        // every save, so editing a share restarts its validity window.
        calendar.setTime(lastUpdateTime);
        // "2" allows seven days and "3" allows one day. Any other value, including null, returns
        // the record unchanged and never expires it here. Example: updated at 10:00 on the 1st
        // with "3", the share is valid until 10:00 on the 2nd.
        if ("2".equals(termOfValidity)) {
            //最后一次修改时间 加 7 天
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        } else if ("3".equals(termOfValidity)) {
            //最后一次修改时间 加 1 天
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            //其他有效期（永久）无需判断
            return jurisdiction;
        }
        //拿取时间
        Date time = calendar.getTime();
        Date date = new Date();
        boolean before = date.before(time);
        // A request at exactly the deadline is already expired, because before() is strict.
        if (!before) {
            //分享已超出有效期
            jurisdiction.setStatus("1");
            // Saving the status means later reads see "1" without recomputing. It also causes a
            // database write on the first request after expiry.
            jimuReportShareDao.update(jurisdiction);
            return jurisdiction;
        }
        return jurisdiction;
    }


    /**
     * 分享验证密码是否正确
     *
     * @param lock     密码
     * @param reportId
     * @param response 用于设置JWT Cookie
     * @return 0 正确或无需密码， 1 分享已失效， 2 密码错误, 3 未找到分享设置, noExist 报表不存在
     */
    @Override
    public String passwordVerification(String reportId, String lock, HttpServletRequest request, HttpServletResponse response) {
        // A null or zero count means the report itself does not exist, which yields "noExist"
        // before any share lookup.
        Long count = jimuReportDao.count(reportId);
        if (null != count && 0L != count) {
            JimuReportShare jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
            if (null == jurisdiction) {
                return "3";
            }
            // Expiry is checked before the password, so an expired share reports "1" even when the
            // correct password is sent.
            jurisdiction = compareToDate(jurisdiction);
            if ("1".equals(jurisdiction.getStatus())) {
                return "1";
            }
            // Status "0" means no password is needed. No cookie is written here; processShareView
            // issues it for unlocked shares.
            if ("0".equals(jurisdiction.getPreviewLockStatus())) {
                return "0";
            }
            if (OkConvertUtils.isEmpty(lock)) {
                return "2";
            }
            String previewLock = jurisdiction.getPreviewLock();
            // The password is compared exactly, so case matters. The generated codes use lowercase
            // letters only.
            if (previewLock.equals(lock)) {
                // 验证成功，生成JWT Cookie
                if (response != null && OkConvertUtils.isNotEmpty(jurisdiction.getShareToken())) {
                    // The cookie is signed with the share's secret, so later changes to the
                    // password or token make this cookie fail in parseJwtPayload.
                    String jwtToken = ReportCookieUtil.createShareJwtToken(jurisdiction.getShareToken(), reportId, buildShareSignature(jurisdiction));
                    ReportCookieUtil.writeShareCookie(request, response, jwtToken, reportId);
                }
                return "0";
            }
            return "2";
        }
        return "noExist";
    }

    /**
     * 检测当前请求是否存在有效分享Cookie（JWT）
     *
     * @param reportId 报表ID
     * @param request  HTTP请求对象
     * @return 是否存在有效Cookie
     */
    @Override
    public boolean hasValidShareAuth(String reportId, HttpServletRequest request) {
        // Only the cookie stored for this report id is read. Cookies for other reports are not
        // considered.
        String jwtToken = ReportCookieUtil.getShareJwtToken(request, reportId);
        if (OkConvertUtils.isEmpty(jwtToken)) {
            return false;
        }
        // parseJwtPayload returns null for any malformed, wrongly signed or orphaned token.
        ShareJwtPayload payload = parseJwtPayload(jwtToken);
        // A verified token issued for a different report is still rejected. For a drill-down
        // token, the verified reportId is the drill-down report itself.
        return payload != null && reportId.equals(payload.getReportId());
    }

    /**
     * Builds the signing secret from the share's id, share token and lock. The same record always
     * gives the same secret, and changing any of these parts changes it.
     */
    private String buildShareSignature(JimuReportShare share) {
        // The password counts only while the lock is on ("1"). Turning the lock off, or
        // regenerating the code in addAndEdit, therefore changes the secret.
        String lock = "1".equals(share.getPreviewLockStatus()) ? share.getPreviewLock() : "";
        return ReportCookieUtil.buildShareSecret(share.getId(), share.getShareToken(), lock);
    }

    /**
     * Verifies a cookie in two steps. First it reads the claims without checking the signature,
     * only to find which share's secret applies. Then it verifies the token against that secret.
     */
    private ShareJwtPayload parseJwtPayload(String jwtToken) {
        ShareJwtPayload unverified = ReportCookieUtil.parseUnverifiedPayload(jwtToken);
        if (unverified == null) {
            return null;
        }
        
        // 根据isDrillDown标志读取对应的reportId
        String shareReportId = Boolean.TRUE.equals(unverified.getIsDrillDown()) 
            ? unverified.getMainReportId() 
            : unverified.getReportId();
            
        if (OkConvertUtils.isEmpty(shareReportId)) {
            return null;
        }
        // If the share record has since been deleted, no secret can be built and the token is
        // treated as invalid.
        JimuReportShare share = jimuReportShareDao.selectJurisdiction(shareReportId);
        if (share == null) {
            return null;
        }
        return ReportCookieUtil.verifyJwtToken(jwtToken, buildShareSignature(share));
    }


    /**
     * 添加或者更新分享信息
     *
     * @param jurisdiction
     * @return
     */
    @Override
    public JimuReportShare addAndEdit(JimuReportShare jurisdiction) {
        // Saves a share record. The report id identifies the existing record, if there is one.
        String reportId = jurisdiction.getReportId();
        String previewLockStatus = jurisdiction.getPreviewLockStatus();
        // Each save with the lock on draws a new code, replacing any previous one. Cookies signed
        // with the old code stop verifying.
        if ("1".equals(previewLockStatus)) {
            /*生成访问密码*/
            String extractionCode = getExtractionCode();
            jurisdiction.setPreviewLock(extractionCode);
        }
        JimuReportShare diction = jimuReportShareDao.selectJurisdiction(reportId);
        // Stamping now restarts the expiry window that compareToDate measures.
        jurisdiction.setLastUpdateTime(new Date());
        // Status "1" clears the preview URL. The share token is stored as submitted on this
        // branch.
        if (OkConvertUtils.isNotEmpty(jurisdiction.getStatus()) && "1".equals(jurisdiction.getStatus())) {
            jurisdiction.setPreviewUrl("");
        } else {
            //设置预览地址以及分享认证码
            try {
                //增加分享认证
                if (OkConvertUtils.isNotEmpty(jurisdiction.getVerifyShareToken()) && "1".equals(jurisdiction.getVerifyShareToken())) {
                    String mdStr = AesCryptoUtil.md5Hex(UUID.randomUUID().toString());
                    jurisdiction.setPreviewUrl("/jmreport/shareView/" + jurisdiction.getReportId() + "?shareToken=" + mdStr);
                    jurisdiction.setShareToken(mdStr);
                } else {
                    jurisdiction.setPreviewUrl("/jmreport/shareView/" + jurisdiction.getReportId());
                    // Without token checking the token is stored as empty, which makes
                    // isSharingEffective use the expiry check instead of isShareingToken.
                    jurisdiction.setShareToken("");
                }
            } catch (Exception e) {
                // If building the URL fails, the error is logged and the record is still saved,
                // with whatever URL and token fields it already had.
                log.error("浏览链接生成失败");
                log.error(e.getMessage(), e);
            }
        }

        // Inserts with a new Snowflake id when the report has no record yet. Otherwise it
        // overwrites the existing row under that row's id.
        if (null == diction) {
            //生成ID
            String uuid = String.valueOf(SnowflakeIdWorker.generateId());
            jurisdiction.setId(uuid);
            jimuReportShareDao.insert(jurisdiction);
        } else {
            jurisdiction.setId(diction.getId());
            jimuReportShareDao.update(jurisdiction);
        }
        return jurisdiction;
    }

    /**
     * 判断当前设计的报表中，是否使用查询表单
     *
     * @param jurisdiction
     */
    private void assertNoQueryForm(JimuReportShare jurisdiction) {
        // 当不是禁用模式时，校验是否可以分享
        String reportId = jurisdiction.getReportId();
        // The check runs only for a non-empty status other than "1". An empty status skips it.
        if (OkConvertUtils.isNotEmpty(jurisdiction.getStatus()) && !"1".equals(jurisdiction.getStatus())) {
            JimuReport jimuReport = jimuReportDao.get(reportId);
            JSONObject jsonStrJson = jimuReport.getJsonStrJson();
            if (jsonStrJson.containsKey("queryFormSetting")) {
                JSONObject jsonObject = jsonStrJson.getJSONObject("queryFormSetting");
                if (null != jsonObject && jsonObject.containsKey("useQueryForm")) {
                    Object useQueryForm = jsonObject.get("useQueryForm");
                    if (null != useQueryForm) {
                        // Boolean.parseBoolean accepts only "true" in any case. Values such as "1"
                        // or "yes" do not block sharing.
                        if (Boolean.parseBoolean(useQueryForm.toString())) {
                            throw new JimuReportException("查询填报禁止分享！");
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isShareingToken(String requestPath, HttpServletRequest request) {
        // The header is tried first, then the shareToken query parameter. A valid jmLink replaces
        // either.
        String shareToken = request.getHeader("JmReport-Share-Token");
        String linkId = "";
        if (OkConvertUtils.isEmpty(shareToken)) {
            shareToken = request.getParameter("shareToken");
        }
        String jmLink = request.getParameter("jmLink");
        if (OkConvertUtils.isNotEmpty(jmLink)) {
            try {
                // jmLink is Base64 of "token||linkId". Input that does not split into exactly two
                // parts leaves the earlier token in use and an empty linkId.
                byte[] bytes = Base64.decodeBase64(jmLink);
                String str = new String(bytes);
                // 使用正则表达式分割字符串
                String[] split = str.split("\\|\\|");
                if (ArrayUtils.isNotEmpty(split) && split.length == 2) {
                    shareToken = split[0];
                    linkId = split[1];
                }
            } catch (IllegalArgumentException e) {
                log.error("解密失败：" + e.getMessage());
                log.error(e.getMessage(), e);
                // A decoding error rejects the request rather than falling back to the header or
                // parameter token.
                return false;
            }
        }
        if (OkConvertUtils.isEmpty(shareToken)) {
            return false;
        }
        // The record is looked up by the token itself, so a token belonging to any share finds
        // that share.
        JimuReportShare jurisdiction = jimuReportShareDao.getShareByShareToken(shareToken);
        if (jurisdiction != null) {
            //验证时间期限是否有效
            jurisdiction = compareToDate(jurisdiction);
            if ("0".equals(jurisdiction.getStatus())) {
                // View pages reached by jump or sub-report need a linkId that exists in the link
                // table. A bare token is never enough for these paths.
                if (requestPath.startsWith("/jmreport/view")) {
                    //跳转或子报表部分则需要判断linkId是否合法
                    if (OkConvertUtils.isNotEmpty(linkId)) {
                        //存在linkId，查询数据库
                        Long count = jimuReportLinkDao.selectLinkCountByLinkId(linkId);
                        if (null != count && count > 0) {
                            return true;
                        }
                    }
                    return false;
                }
                // An id that cannot be resolved lets any live token through. A resolved id must
                // equal the token's own report, so a token for report A cannot open report B.
                String reportId = resolveReportId(requestPath, request);
                return OkConvertUtils.isEmpty(reportId) || reportId.equals(jurisdiction.getReportId());
            }
            return false;
        }
        return false;
    }

    @Override
    public JmPage<JmReportShareVo> getSharePageList(Integer pageNo, Integer pageSize, String reportName, HttpServletRequest request) {
        String username = "";
        String tenantId = "";
        // In "created" mode the list is limited to the caller's username, and in "tenant" mode to
        // the tenant id. The given strings replace missing values.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            username = OkConvertUtils.getString(jimuTokenClient.getUsername(request),"获取不到用户账号");
        }
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
        }
        if (OkConvertUtils.isNotEmpty(reportName)) {
            // Wraps the name in % so the query does a contains match, for example "sales" becomes
            // "%sales%".
            reportName = "%" + reportName +"%";
        }
        MiniDaoPage all = jimuReportLinkDao.getSharePageList(pageNo, pageSize, reportName, username, tenantId);
        return PageConvertUtil.toJmPage(all);
    }

    @Override
    public void batchCancelShareByIds(String ids) {
        if (OkConvertUtils.isNotEmpty(ids)) {
            // The ids are split on commas without trimming, so "a, b" passes " b" with its leading
            // space.
            jimuReportLinkDao.batchCancelShareByIds(Arrays.asList(ids.split(",")));
        }
    }

    /**
     * JWT Cookie验证方式的分享验证
     * 
     * 主要逻辑：
     * 1. 检查JWT Cookie是否有效
     * 2. 主分享报表：验证JWT中报表ID与请求的报表ID是否一致
     * 3. 子分享报表：验证JWT中存储的主分享信息
     * 4. 支持钻取报表的JWT Cookie处理
     *
     * @param requestPath 请求路径
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     * @return 是否通过验证
     */
    @Override
    public boolean verifyShareTokenWithJwt(String requestPath, HttpServletRequest request, HttpServletResponse response) {
        // 从请求中获取报表ID
        String reportId = resolveReportId(requestPath, request);
        // Without a resolvable report id no cookie can be matched, so the request fails.
        if (OkConvertUtils.isEmpty(reportId)) {
            return false;
        }
        
        // 主分享报表：优先检查JWT Cookie是否有效
        String jwtToken = ReportCookieUtil.getShareJwtToken(request, reportId);
        if (OkConvertUtils.isNotEmpty(jwtToken)) {
            // 解析JWT Cookie中的reportId和shareToken
            ShareJwtPayload payload = parseJwtPayload(jwtToken);
            String jwtReportId = payload != null ? payload.getReportId() : null;
            // The verified cookie must have been issued for the report being requested.
            if (OkConvertUtils.isNotEmpty(jwtReportId) && reportId.equals(jwtReportId)) {
                // 检查是否为钻取报表
                if (Boolean.TRUE.equals(payload.getIsDrillDown())) {
                    // 钻取报表：校验主报表（先检查主报表的shareToken是否设置）
                    String mainShareToken = payload.getMainShareToken();
                    String mainReportId = payload.getMainReportId();
                    
                    if (OkConvertUtils.isNotEmpty(mainReportId)) {
                        // 查询主报表分享信息
                        JimuReportShare mainJurisdiction = null;
                        // The main token is preferred for the lookup. Without one, the main report
                        // id finds the record directly.
                        if (OkConvertUtils.isNotEmpty(mainShareToken)) {
                            // 使用shareToken查询主报表分享信息
                            mainJurisdiction = jimuReportShareDao.getShareByShareToken(mainShareToken);
                        } else {
                            // 备用方案：根据主reportId查询主分享信息
                            mainJurisdiction = jimuReportShareDao.selectJurisdiction(mainReportId);
                        }
                        
                        if (mainJurisdiction != null) {
                            // 校验主报表的reportId是否一致
                            if (!mainReportId.equals(mainJurisdiction.getReportId())) {
                                return false;
                            }
                            // 校验主报表的shareToken是否一致
                            if (OkConvertUtils.isNotEmpty(mainShareToken)) {
                                String dbShareToken = mainJurisdiction.getShareToken();
                                // A token in the cookie must still equal the stored token, so
                                // regenerating it in addAndEdit locks out existing drill-down
                                // cookies.
                                if (OkConvertUtils.isEmpty(dbShareToken) || !mainShareToken.equals(dbShareToken)) {
                                    return false;
                                }
                            }
                            // 验证时间期限是否有效
                            mainJurisdiction = compareToDate(mainJurisdiction);
                            // The drill-down request is allowed only while the main share is
                            // unexpired and active.
                            return "0".equals(mainJurisdiction.getStatus());
                        }
                    }
                } else {
                    // 主分享报表：校验分享信息（先检查shareToken是否设置）
                    String shareToken = payload.getShareToken();
                    JimuReportShare jurisdiction = null;
                    if (OkConvertUtils.isNotEmpty(shareToken)) {
                        // 使用shareToken查询分享信息
                        jurisdiction = jimuReportShareDao.getShareByShareToken(shareToken);
                    } else {
                        // 备用方案：根据reportId查询分享信息
                        jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
                    }
                    
                    if (jurisdiction != null) {
                        // 校验报表ID是否一致
                        if (!reportId.equals(jurisdiction.getReportId())) {
                            return false;
                        }
                        // 校验shareToken是否一致（如果有shareToken的话）
                        if (OkConvertUtils.isNotEmpty(shareToken)) {
                            String dbShareToken = jurisdiction.getShareToken();
                            if (OkConvertUtils.isEmpty(dbShareToken) || !shareToken.equals(dbShareToken)) {
                                return false;
                            }
                        }
                        // 验证时间期限是否有效
                        jurisdiction = compareToDate(jurisdiction);
                        // Passes only when the share is still within its validity window and its
                        // status is "0".
                        return "0".equals(jurisdiction.getStatus());
                    }
                }
            }
        } else {
            //子分享角度检测当前的子分享报表是否有效
            if (requestPath.startsWith("/jmreport/view")) {
                // 钻取报表：存在短链参数，则自动拿取子分享有效数据
                return processDrillDownReport(reportId, request, response);
            }
        }
        // Reached when a cookie exists but fails verification or its checks, or when the share
        // record is missing. A failing cookie is not retried through the drill-down path.
        return false;
    }

    /**
     * 处理钻取报表分享逻辑
     * 
     * 处理流程：
     * 1. 检查当前钻取报表是否已有有效JWT Cookie，如果有则直接返回成功
     * 2. 从URL参数获取短链（jmLink），解析出主分享shareToken和钻取报表linkId
     * 3. 验证linkId是否对应当前钻取报表
     * 4. 验证主分享shareToken是否有效（包括过期判断）
     * 5. 验证主分享报表存在有效的JWT Cookie
     * 6. 为当前钻取报表生成新的JWT Cookie
     * 
     * @param reportId 钻取报表ID
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     * @return 是否处理成功
     */
    @Override
    public boolean processDrillDownReport(String reportId, HttpServletRequest request, HttpServletResponse response) {
        // 检查是否存在属于当前请求报表的JWT Cookie，并直接返回
        String jwtToken = ReportCookieUtil.getReportJwtCookie(request, reportId);
        // A drill-down report that already holds a verified cookie for itself passes without
        // needing jmLink.
        if (OkConvertUtils.isNotEmpty(jwtToken)) {
            ShareJwtPayload existsPayload = parseJwtPayload(jwtToken);
            if (existsPayload != null && reportId.equals(existsPayload.getReportId())) {
                return true;
            }
        }
        String jmLink = request.getParameter("jmLink");
        if (OkConvertUtils.isEmpty(jmLink)) {
            return false;
        }
        
        try {
            // 解析jmLink结构(mainShareToken||linkId)
            byte[] bytes = Base64.decodeBase64(jmLink);
            String str = new String(bytes, StandardCharsets.UTF_8);
            String[] split = str.split("\\|\\|");
            
            // Only exactly two parts are accepted. Anything else falls through to false.
            if (ArrayUtils.isNotEmpty(split) && split.length == 2) {
                String mainShareToken = split[0];
                String linkId = split[1];
                
                // 从linkId获取子报表ID
                JimuReportLink link = jimuReportLinkDao.get(linkId);
                if (link == null) {
                    log.debug("linkId对应的link数据不存在: {}", linkId);
                    return false;
                }
                
                // 校验当前报表id与link报表id是否一致
                if (!reportId.equals(link.getReportId())) {
                    log.debug("当前报表id与link的报表id不一致, 当前报表id: {}, link报表id: {}", reportId, link.getReportId());
                    return false;
                }
                
                // 从mainShareToken获取主分享的报表信息
                JimuReportShare mainJurisdiction = jimuReportShareDao.getShareByShareToken(mainShareToken);
                if (mainJurisdiction == null) {
                    return false;
                }
                
                // 验证主分享的有效性
                mainJurisdiction = compareToDate(mainJurisdiction);
                // An expired or disabled main share denies all of its drill-down reports.
                if (!"0".equals(mainJurisdiction.getStatus())) {
                    return false;
                }
                
                // 获取主分享报表ID
                String mainReportId = mainJurisdiction.getReportId();
                
                // 检查主分享报表是否存在JWT Cookie
                String mainJwtToken = ReportCookieUtil.getShareJwtToken(request, mainReportId);
                // Drill-down access requires the viewer to already hold a verified cookie for the
                // main report, so the main share's password or token step cannot be skipped.
                ShareJwtPayload mainPayload = parseJwtPayload(mainJwtToken);
                JimuReportShare mainShare = jimuReportShareDao.selectJurisdiction(mainReportId);
                
                if (mainPayload != null && mainReportId.equals(mainPayload.getReportId()) && mainShare != null) {
                    // 为钻取报表生成JWT Cookie（包含主分享信息）
                    String drillJwtToken = ReportCookieUtil.createDrillDownJwtToken(
                        reportId,
                        mainShareToken,
                        mainReportId,
                        buildShareSignature(mainShare)
                    );
                    
                    ReportCookieUtil.writeDrillDownCookie(response, drillJwtToken, reportId);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while decoding or looking up is logged at debug level and ends in
            // denial.
            log.debug("解析jmLink失败: {}", e.getMessage());
        }
        return false;
    }

    /**
     * 分享详情处理
     * 
     * @param reportId 报表ID
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     */
    @Override
    public void processShareView(String reportId, HttpServletRequest request, HttpServletResponse response) {
        // 获取分享信息
        JimuReportShare jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
        // A missing share clears any cookie left for this report so that it cannot be reused.
        if (OkConvertUtils.isEmpty(jurisdiction)) {
            ReportCookieUtil.clearShareCookie(response, reportId);
            return;
        }
        
        // compareToDate may save the expiry here, and an expired share also clears the cookie.
        jurisdiction = compareToDate(jurisdiction);
        if ("1".equals(jurisdiction.getStatus())) {
            // 分享已失效，清除Cookie
            ReportCookieUtil.clearShareCookie(response, reportId);
            return;
        }
        
        // 验证分享认证码
        String shareToken = jurisdiction.getShareToken();
        
        //检测Cookie中是否存在令牌
        String existsJwtToken = ReportCookieUtil.getReportJwtCookie(request, reportId);
        if (OkConvertUtils.isNotEmpty(existsJwtToken)) {
            ShareJwtPayload existsPayload = parseJwtPayload(existsJwtToken);
            // The existing cookie is kept only if it is verified, is not a drill-down cookie,
            // names this report and carries the current token. A missing token counts as empty on
            // both sides.
            boolean validExists = existsPayload != null
                    && !Boolean.TRUE.equals(existsPayload.getIsDrillDown())
                    && reportId.equals(existsPayload.getReportId())
                    && OkConvertUtils.getString(shareToken, "").equals(OkConvertUtils.getString(existsPayload.getShareToken(), ""));
            if (validExists) {
                String refreshedJwtToken = ReportCookieUtil.createShareJwtToken(
                        shareToken,
                        reportId,
                        buildShareSignature(jurisdiction)
                );
                // Re-signing reissues the cookie with the current secret and returns, so password
                // holders are not asked again.
                ReportCookieUtil.writeShareCookie(request, response, refreshedJwtToken, reportId);
                return;
            } else {
                // An unusable cookie is cleared, and the request is then treated like a first
                // visit.
                ReportCookieUtil.clearShareCookie(response, reportId);
            }
        }
        
        if (OkConvertUtils.isNotEmpty(jurisdiction.getShareToken())) {
            String urlShareToken = request.getParameter("shareToken");
            // A share with a token requires the exact token in the URL. Otherwise no cookie is
            // issued and any cookie is cleared.
            if (OkConvertUtils.isEmpty(urlShareToken) || !urlShareToken.equals(shareToken)) {
                ReportCookieUtil.clearShareCookie(response, reportId);
                return;
            }
        }
        
        // 如果没有访问密码，生成JWT Cookie
        if ("0".equals(jurisdiction.getPreviewLockStatus())) {
            // 生成JWT Cookie
            String jwtToken = ReportCookieUtil.createShareJwtToken(shareToken, reportId, buildShareSignature(jurisdiction));
            // Only unlocked shares receive a cookie here. Locked shares get theirs from
            // passwordVerification after a correct password.
            ReportCookieUtil.writeShareCookie(request, response, jwtToken, reportId);
        }
    }

    /**
     * Finds the report id for a shared endpoint using the parameter that endpoint carries. The
     * first prefix that matches wins, so order matters.
     */
    private String resolveReportId(String requestPath, HttpServletRequest request) {
        String reportId = "";
        if (requestPath.startsWith(ShareUrlEnum.GET_QUERY_INFO.getValue())) {
            String method = request.getMethod();
            // POST requests read the id through RequestParamUtil, which may read it from the body.
            // Other methods use the query string.
            if (RequestMethod.POST.name().equals(method)) {
                reportId = RequestParamUtil.getRequestParam(request, "reportId");
            } else {
                reportId = request.getParameter("reportId");
            }
        } else if (requestPath.startsWith(ShareUrlEnum.SHARE_VERIFICATION.getValue())
                || requestPath.startsWith(ShareUrlEnum.DICTCODE_SEARCH.getValue())
                || requestPath.startsWith(ShareUrlEnum.MULTIPLE_INIT_VALUE.getValue())) {
            reportId = request.getParameter("reportId");
        } else if (requestPath.startsWith(ShareUrlEnum.QUERYMAP_BY_CODE.getValue())
                || requestPath.startsWith(ShareUrlEnum.GET_CHAR_DATA.getValue())) {
            reportId = RequestParamUtil.getRequestParam(request, "reportId");
        } else if (requestPath.startsWith(ShareUrlEnum.EXPORT_PDF_STREAM.getValue())
                || requestPath.startsWith(ShareUrlEnum.EXPORT_ALL_EXCEL_STREAM.getValue())
                || requestPath.startsWith(ShareUrlEnum.EXPORT_WORD_STREAM.getValue())) {
            // Export endpoints identify the report by excelConfigId rather than reportId.
            reportId = RequestParamUtil.getRequestParam(request, "excelConfigId");
        } else if (requestPath.startsWith(ShareUrlEnum.QUREST_SQL.getValue())
                || requestPath.startsWith(ShareUrlEnum.QUREST_API.getValue())) {
            String apiSelectId = RequestParamUtil.getRequestParam(request, "apiSelectId");
            if (OkConvertUtils.isNotEmpty(apiSelectId)) {
                // SQL and API data requests carry a data-source id, and the report is found
                // through the data source record. An unknown id leaves the result empty.
                JmReportDb jmReportDb = jimuReportDbDao.get(apiSelectId);
                if (jmReportDb != null) {
                    reportId = jmReportDb.getJimuReportId();
                }
            }
        } else if (requestPath.startsWith(ShareUrlEnum.SHOW_DATA.getValue())) {
            reportId = request.getParameter("id");
            if (OkConvertUtils.isEmpty(reportId)) {
                reportId = RequestParamUtil.getRequestParam(request, "id");
            }
        } else if (pathMatcher.match(ShareUrlEnum.FORM_REPEAT_SUBMIT.getValue(), requestPath)) {
            reportId = RequestParamUtil.getRequestParam(request, "reportId");
        } else {
            // Any other path falls back to Spring's path template variables, first "id" and then
            // "reportId". It gives an empty id if the handler mapping set neither.
            Map pathVars = (Map) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            if (pathVars != null) {
                reportId = (String) pathVars.get("id");
                if (OkConvertUtils.isEmpty(reportId)) {
                    reportId = (String) pathVars.get("reportId");
                }
            }
        }
        // Returns an empty string, never null, when nothing is found. Callers treat empty as
        // unresolved.
        return reportId;
    }
}
