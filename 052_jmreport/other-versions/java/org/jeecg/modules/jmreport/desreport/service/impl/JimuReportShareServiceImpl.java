/*
 * Decides whether a request to a report-sharing endpoint may pass, stores the share settings for
 * each report, and issues or checks the per-report JWT cookies that later requests carry.
 * isSharingEffective matches the request path against the share URL patterns and gets the report
 * id through resolveReportId. It then loads the share record and either checks a presented share
 * token through isShareingToken or checks expiry alone. passwordVerification and processShareView
 * write cookies through ShareJwtUtil, and verifyShareTokenWithJwt checks them later, falling back
 * to processDrillDownReport for view paths. Every check goes through compareToDate, which writes
 * status "1" back to the database once the validity window has passed, so an expiry persists.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CacheKeyUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ShareJwtUtil;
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
import org.jeecg.modules.jmreport.desreport.util.HttpsDownloader;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerMapping;

/**
 * 分享授权接口实现类
 **/
@Service("jimuReportShareServiceImpl")
public class JimuReportShareServiceImpl implements IJimuReportShareService {
    private static final Logger log = LoggerFactory.getLogger(JimuReportShareServiceImpl.class);

    /**
     * 路径匹配器
     */
    private static final PathMatcher pathMatcher = new AntPathMatcher();

    /**
     * 不需要验证的路径
     */
    @Value(value = "${jeecg.shiro.excludeUrls:}")
    private String excludeUrls;

    /**
     * 分享报表
     */
    @Autowired
    private JimuReportShareDao jimuReportShareDao;

    /**
     * 报表基础信息
     */
    @Autowired
    private JimuReportDao jimuReportDao;
    /**
     * 数据库动态数据源操作类
     */
    @Autowired
    private JimuReportDbDao jimuReportDbDao;

    /**
     * 报表聚合链接
     */
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;


    /**
     * Read by getSharePageList: its saas mode value decides whether the share list is filtered by
     * user name ("created") or by tenant id ("tenant").
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;


    /**
     * Supplies the current user name and tenant id that getSharePageList uses for saas filtering.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;


    /**
     * Returns the share record stored for a report id; every caller in this class treats null as
     * "this report has no share".
     */
    @Override
    public JimuReportShare selectJurisdiction(String reportId) {
        return jimuReportShareDao.selectJurisdiction(reportId);
    }

    /**
     * Three kinds of path are handled in order. Share URLs need a valid share for the resolved
     * report. Drag share URLs pass outright. Any other path passes only if it matches one of the
     * configured excludeUrls patterns.
     */
    @Override
    public boolean isSharingEffective(String reportIdUrl, HttpServletRequest request) {
        //情况一：地址为分享相关接口，需要校验分享控制参数
        boolean exists = ShareUrlEnum.getShareUrls().stream().anyMatch(url -> pathMatcher.match(url, reportIdUrl));
        // A share URL is refused as soon as a piece is missing: no resolvable report id, or no
        // share record for it.
        if (exists) {
            //根据 request 提取 reportId
            String reportId = resolveReportId(reportIdUrl, request);
            if (OkConvertUtils.isEmpty(reportId)) {
                return false;
            }
            // The record found here is fetched by report id; when it carries a token,
            // isShareingToken fetches it again by token and compares report ids.
            JimuReportShare jurisdiction = this.selectJurisdiction(reportId);
            log.info("分享报表验证有效性，reportId：{}，分享设置：{}", reportId, JSONObject.toJSONString(jurisdiction));
            if (jurisdiction == null) {
                return false;
            } else {
                //如果分享Token存在，需要校验Token正确性。
                if (OkConvertUtils.isNotEmpty(jurisdiction.getShareToken())) {
                    // A share with a token requires the caller to present that token, in a header,
                    // a parameter or a jmLink, and the expiry check then happens inside
                    // isShareingToken.
                    return isShareingToken(reportIdUrl, request);
                } else {
                    // Without a token only expiry matters. compareToDate may switch status to "1"
                    // and persist it, so "0" here means the share is still valid.
                    jurisdiction = this.compareToDate(jurisdiction);
                    return "0".equals(jurisdiction.getStatus());
                }
            }
        } else {
            exists = ShareUrlEnum.getDragShareUrls().stream().anyMatch(url -> pathMatcher.match(url, reportIdUrl));
            if (!exists && OkConvertUtils.isNotEmpty(excludeUrls)) {
                //不需要验证的路径 配置项excludeUrls
                String[] split = excludeUrls.split(",");
                if (OkConvertUtils.isNotEmpty(split)) {
                    exists = Arrays.stream(split).anyMatch(excludeUrl -> pathMatcher.match(excludeUrl, reportIdUrl));
                }
            }
        }
        // Reached only for paths outside the share URL list, so true means a drag share or
        // excluded path matched.
        return exists;
    }

    /**
     * Builds a 4-character extraction code from 36 symbols (digits and lowercase letters), each
     * picked with SecureRandom, giving 36^4 = 1,679,616 possible codes.
     */
    @Override
    public String getExtractionCode() {
        String str = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            char ch = str.charAt(new SecureRandom().nextInt(str.length()));
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Applies the validity rule to the record in place and returns the same object. termOfValidity
     * "2" allows 7 days after lastUpdateTime and "3" allows 1 day; any other value, null included,
     * returns the record unchanged, so it never expires here. This method never sets status back
     * to "0".
     */
    @Override
    public JimuReportShare compareToDate(JimuReportShare jurisdiction) {
        Date lastUpdateTime = jurisdiction.getLastUpdateTime();
        String termOfValidity = jurisdiction.getTermOfValidity();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastUpdateTime);
        // Example: last updated Monday 10:00 with "3" gives a deadline of Tuesday 10:00, and "2"
        // gives the following Monday 10:00.
        if ("2".equals(termOfValidity)) {
            calendar.add(Calendar.DATE, 7);
        } else if ("3".equals(termOfValidity)) {
            calendar.add(Calendar.DATE, 1);
        } else {
            return jurisdiction;
        }

        Date time = calendar.getTime();
        Date date = new Date();
        // now must be strictly before the deadline; a request at exactly Tuesday 10:00 in the
        // example above already counts as expired.
        boolean before = date.before(time);
        if (!before) {
            // The expired status is written to the database, so later lookups see "1" even without
            // calling this method again.
            jurisdiction.setStatus("1");
            jimuReportShareDao.update(jurisdiction);
            return jurisdiction;
        }
        return jurisdiction;
    }

    /**
     * 0预览锁关闭或密码正确 1链接已过期 2密码错误 3链接不存在 noExist报表不存在
     */
    @Override
    public String passwordVerification(String reportId, String lock, HttpServletResponse response) {
        //判断报表是否存在
        Long count = jimuReportDao.count(reportId);
        // The report is checked before anything else, so "noExist" wins over every share-based
        // code; a null count is treated like zero.
        if (null == count || 0 == count) {
            return "noExist";//报表不存在
        }
        // A missing share record answers "3" before the query-form check, the expiry check or the
        // lock check run.
        JimuReportShare jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
        if (null == jurisdiction) {
            return "3";
        } else {
            //校验多维报表的查询填报，如果使用查询填报的情况下，禁止分享
            checkQueryFormForbidden(jurisdiction);

            // The call just above can throw JimuReportException for an active share of a report
            // that uses query forms, so callers may get an exception instead of a code. Expiry is
            // checked before the password, so an expired link answers "1" even when the code is
            // right.
            jurisdiction = this.compareToDate(jurisdiction);
            if ("1".equals(jurisdiction.getStatus())) {
                return "1"; //链接已过期
            }
            // An unlocked share answers "0" without writing any cookie here; processShareView
            // issues cookies for unlocked shares.
            if ("0".equals(jurisdiction.getPreviewLockStatus())) {
                return "0";
            }
            // An empty code is reported as a wrong code ("2"), not as a separate case.
            if (OkConvertUtils.isEmpty(lock)) {
                return "2";
            }
            String previewLock = jurisdiction.getPreviewLock();
            // Plain, case-sensitive string comparison with the code generated in addAndEdit.
            if (previewLock.equals(lock)) {
                //生成JWT Token并写入当前 reportId 对应的 Cookie
                if (response != null && OkConvertUtils.isNotEmpty(jurisdiction.getShareToken())) {
                    // Only shares that have a token get a cookie here, scoped to this report id.
                    // The token is embedded so that verifyShareTokenWithJwt can compare it with
                    // the database value later.
                    String jwtToken = ShareJwtUtil.createShareToken(jurisdiction.getShareToken(), reportId);
                    ShareJwtUtil.setShareCookie(response, jwtToken, reportId);
                }
                return "0";  //密码正确
            } else {
                return "2";  //密码错误
            }
        }
    }

    @Override
    public JimuReportShare addAndEdit(JimuReportShare jurisdiction) {
        // Creates the share record for a report, or updates the existing one, and computes the
        // lock code, preview URL and token from the incoming flags before saving.
        String reportId = jurisdiction.getReportId();
        //新增分享时校验多维报表的查询填报，如果使用查询填报的情况下，禁止分享
        checkQueryFormForbidden(jurisdiction);

        // Each save with lock status "1" generates a fresh code that replaces the earlier one, so
        // codes handed out before stop matching in passwordVerification.
        String previewLockStatus = jurisdiction.getPreviewLockStatus();
        //判断是否需要提取码
        if ("1".equals(previewLockStatus)) {
            String extractionCode = getExtractionCode();
            jurisdiction.setPreviewLock(extractionCode);

        }
        // The existing record is read only for its id; every other stored field comes from the
        // incoming object.
        JimuReportShare diction = jimuReportShareDao.selectJurisdiction(reportId);
        // Resetting the timestamp restarts the validity window that compareToDate measures, so
        // saving again extends a share that is close to expiring.
        jurisdiction.setLastUpdateTime(new Date());
        // Status "1" clears the preview URL and leaves the incoming token field as it was given.
        if (OkConvertUtils.isNotEmpty(jurisdiction.getStatus()) && "1".equals(jurisdiction.getStatus())) {
            jurisdiction.setPreviewUrl("");
        } else {
            try {
                if (OkConvertUtils.isNotEmpty(jurisdiction.getVerifyShareToken()) && "1".equals(jurisdiction.getVerifyShareToken())) {
                    // The token is the MD5 of a new snowflake id, so every save with
                    // verifyShareToken "1" yields a new token. Older URLs and cookies then fail
                    // the database comparisons in isShareingToken and verifyShareTokenWithJwt.
                    String mdStr = CacheKeyUtil.md5(SnowflakeIdWorker.generateId().toString());
                    jurisdiction.setPreviewUrl("/jmreport/shareView/" + jurisdiction.getReportId() + "?shareToken=" + mdStr);
                    jurisdiction.setShareToken(mdStr);
                } else {
                    jurisdiction.setPreviewUrl("/jmreport/shareView/" + jurisdiction.getReportId());
                    // The empty token makes isSharingEffective skip token checks and rely on
                    // expiry alone.
                    jurisdiction.setShareToken("");
                }
            } catch (Exception e) {
                // A failure is only logged; the record is still saved with whatever URL and token
                // had been set before the exception.
                log.error("浏览链接生成失败");
                log.error(e.getMessage(), e);
            }
        }
        // Insert with a new snowflake id when the report has no share yet; otherwise keep the
        // existing id so there stays one record per report.
        if (null == diction) {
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
     * 校验多维报表的查询填报，如果使用查询填报的情况下，禁止分享
     *
     * @param jurisdiction
     */
    private void checkQueryFormForbidden(JimuReportShare jurisdiction) {
        // Runs only for a non-empty status other than "1", so cancelling a share is never blocked
        // by this check.
        String reportId = jurisdiction.getReportId();
        if (OkConvertUtils.isNotEmpty(jurisdiction.getStatus()) && !"1".equals(jurisdiction.getStatus())) {
            JimuReport jimuReport = jimuReportDao.get(reportId);
            JSONObject jsonStrJson = jimuReport.getJsonStrJson();
            //校验查询填报结构
            if (jsonStrJson.containsKey("queryFormSetting")) {
                JSONObject jsonObject = jsonStrJson.getJSONObject("queryFormSetting");
                if (null != jsonObject && jsonObject.containsKey("useQueryForm")) {
                    Object useQueryForm = jsonObject.get("useQueryForm");
                    // Boolean.parseBoolean accepts only "true" in any letter case; a value such as
                    // "yes" or 1 does not block sharing.
                    if (null != useQueryForm && Boolean.parseBoolean(useQueryForm.toString())) {
                        throw new JimuReportException("查询填报禁止分享！");
                    }
                }
            }
        }
    }

    @Override
    public boolean isShareingToken(String requestPath, HttpServletRequest request) {
        // The token comes from the JmReport-Share-Token header first, then from the shareToken
        // parameter. A jmLink parameter that decodes to two parts overrides both.
        String shareToken = request.getHeader("JmReport-Share-Token");
        String linkId = "";
        if (OkConvertUtils.isEmpty(shareToken)) {
            shareToken = request.getParameter("shareToken");
        }
        String jmLink = request.getParameter("jmLink");
        if (OkConvertUtils.isNotEmpty(jmLink)) {
            try {
                byte[] bytes = Base64.decodeBase64(jmLink);
                String str = new String(bytes);
                String[] split = str.split("\\|\\|");
                // Example: Base64 of "abc||42" gives token "abc" and linkId "42". A value without
                // "||", or with more than two parts, keeps the header or parameter token and
                // leaves linkId empty.
                if (ArrayUtils.isNotEmpty(split) && split.length == 2) {
                    shareToken = split[0];
                    linkId = split[1];
                }

            } catch (IllegalArgumentException e) {
                log.error("解密失败：" + e.getMessage());
                log.error(e.getMessage(), e);
                // Only a Base64 decoding error is caught here, and it denies the request outright.
                return false;
            }
        }

        if (OkConvertUtils.isEmpty(shareToken)) {
            return false;
        }
        // Looking the share up by token ties the token to exactly the record that stores it.
        JimuReportShare jurisdiction = jimuReportShareDao.getShareByShareToken(shareToken);
        if (jurisdiction != null) {
            //非钻取链接时，分享Token所属报表必须与当前请求的报表一致
            if (OkConvertUtils.isEmpty(linkId)) {
                String reportId = resolveReportId(requestPath, request);
                if (OkConvertUtils.isEmpty(reportId) || !reportId.equals(jurisdiction.getReportId())) {
                    return false;
                }
            }
            // Expiry is checked against the share found by token, and an expired share is
            // persisted as "1".
            jurisdiction = this.compareToDate(jurisdiction);
            if ("0".equals(jurisdiction.getStatus())) {
                //增加对钻取的验证，分享Token和链接ID是否有效。
                if (requestPath.startsWith("/jmreport/view")) {
                    //钻取报表接口，存在linkId
                    if (OkConvertUtils.isNotEmpty(linkId)) {
                        // On /jmreport/view paths a valid token alone is not enough; the linkId
                        // must also have at least one row in the link table.
                        Long count = jimuReportLinkDao.selectLinkCountByLinkId(linkId);
                        if (null != count && count > 0) {
                            return true;
                        }
                    }
                    // A view path without a linkId, or with an unknown one, is refused even though
                    // the token is valid.
                    return false;
                } else {
                    // Any other share path passes with a valid, unexpired token.
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public JmPage<JmReportShareVo> getSharePageList(Integer pageNo, Integer pageSize, String reportName, HttpServletRequest request) {
        // Both filters stay empty strings in saas modes that do not use them.
        String username = "";
        String tenantId = "";
        //saas 创建模式需要读取当前操作用户
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // In "created" mode the list is limited to the current user's shares; the second
            // argument is the fallback value when no user name is returned.
            username = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
        }
        //saas 租户模式 需要读取当前操作租户
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        //拼接报表名称模糊查询
        if (OkConvertUtils.isNotEmpty(reportName)) {
            // Wrapped for a LIKE match, for example "sales" becomes "%sales%"; an empty name is
            // passed on unchanged.
            reportName = "%" + reportName + "%";
        }
        MiniDaoPage all = jimuReportLinkDao.getSharePageList(pageNo, pageSize, reportName, username, tenantId);
        return PageConvertUtil.toJmPage(all);
    }

    @Override
    public void batchCancelShareByIds(String ids) {
        // Ids are split on commas without trimming, so "1,2,3" gives three ids while "1, 2" gives
        // "1" and " 2"; empty input does nothing.
        if (OkConvertUtils.isNotEmpty(ids)) {
            jimuReportLinkDao.batchCancelShareByIds(Arrays.asList(ids.split(",")));
        }
    }

    /**
     * 验证Cookie中存储的JWT Token是否有效
     * 根据 request 的 URL 和 reportId 验证 Cookie 中存储的 JWT Token 是否有效
     */
    @Override
    public boolean verifyShareTokenWithJwt(String requestPath, HttpServletRequest request, HttpServletResponse response) {

        // The report id comes from the same path rules as in isSharingEffective; if it cannot be
        // resolved the request is refused.
        String reportId = this.resolveReportId(requestPath, request);

        if (OkConvertUtils.isEmpty(reportId)) {
            return false;
        }

        // 从Cookie中获取JWT Token
        String jwtToken = ShareJwtUtil.getShareTokenFromCookie(request, reportId);

        if (OkConvertUtils.isNotEmpty(jwtToken)) {
            // 验证JWT Token中的reportId与URL中的reportId是否一致
            String jwtReportId = ShareJwtUtil.getReportIdFromToken(jwtToken);
            // The report id inside the JWT must equal the one in the URL, so a cookie minted for
            // another report is refused.
            if (!OkConvertUtils.isNotEmpty(jwtReportId) || !reportId.equals(jwtReportId)) {
                return false;
            }
            // A drill token carries the main report's share token and id, so access is judged by
            // the main report's share, not by this report's own share.
            if (ShareJwtUtil.isDrillDownToken(jwtToken)) {
                String mainShareToken = ShareJwtUtil.getMainShareTokenFromToken(jwtToken);
                String mainReportId = ShareJwtUtil.getMainReportIdFromToken(jwtToken);
                // A drill token without a main report id falls through to the final false.
                if (OkConvertUtils.isNotEmpty(mainReportId)) {
                    JimuReportShare mainJurisdiction = null;
                    // With a main token the share is found by token; otherwise by the main report
                    // id, which covers shares without a token.
                    if (OkConvertUtils.isNotEmpty(mainShareToken)) {
                        mainJurisdiction = jimuReportShareDao.getShareByShareToken(mainShareToken);
                    } else {
                        mainJurisdiction = jimuReportShareDao.selectJurisdiction(mainReportId);
                    }
                    if (mainJurisdiction != null) {
                        // 验证主Token对应的报表ID是否匹配
                        if (!mainReportId.equals(mainJurisdiction.getReportId())) {
                            return false;
                        }

                        // 如果 shareToken 有值，则需要与数据库中的值进行对比
                        if (OkConvertUtils.isNotEmpty(mainShareToken)) {
                            String dbShareToken = mainJurisdiction.getShareToken();
                            if (OkConvertUtils.isNotEmpty(dbShareToken)) {
                                if (!mainShareToken.equals(dbShareToken)) {
                                    return false;
                                }
                            } else {
                                // 如果数据库中的 shareToken 为空，但 Cookie 中有值，验证失败
                                return false;
                            }
                        }

                        // 校验分享是否过期
                        mainJurisdiction = this.compareToDate(mainJurisdiction);
                        return "0".equals(mainJurisdiction.getStatus());
                    }
                }
            } else {
                // An ordinary share cookie: an empty embedded token means the share was opened
                // without token verification.
                String shareToken = ShareJwtUtil.getShareTokenFromToken(jwtToken);

                JimuReportShare jurisdiction = null;
                if (OkConvertUtils.isNotEmpty(shareToken)) {
                    // 如果 shareToken 有值，通过 shareToken 查询
                    jurisdiction = jimuReportShareDao.getShareByShareToken(shareToken);
                } else {
                    // 如果 shareToken 为空，默认为预览且不需要密码的情况
                    // 通过 reportId 查询分享信息
                    jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
                }
                if (jurisdiction != null) {

                    // 验证分享信息中的报表ID是否匹配
                    if (!reportId.equals(jurisdiction.getReportId())) {
                        return false;
                    }

                    // 如果 shareToken 有值，则需要与数据库中的值进行对比
                    if (OkConvertUtils.isNotEmpty(shareToken)) {
                        String dbShareToken = jurisdiction.getShareToken();
                        if (OkConvertUtils.isNotEmpty(dbShareToken)) {
                            if (!shareToken.equals(dbShareToken)) {
                                return false;
                            }
                        } else {
                            // 如果数据库中的 shareToken 为空，但 Cookie 中有值，验证失败
                            return false;
                        }
                    }

                    // 校验分享是否过期
                    jurisdiction = this.compareToDate(jurisdiction);
                    // Passing all checks still requires the share to be unexpired at this moment.
                    return "0".equals(jurisdiction.getStatus());
                }
            }

        } else {
            // 预览接口不存在 JWT Token 时按钻取报表处理
            if (requestPath.startsWith("/jmreport/view")) {
                // When no cookie is present, only view paths get the drill-down fallback; any
                // other path is refused.
                return processDrillDownReport(reportId, request, response);
            }
        }
        // Also reached when a drill token names no main report or its main share no longer exists,
        // or when no share record is found.
        return false;

    }

    /**
     * 钻取报表
     */
    @Override
    public boolean processDrillDownReport(String reportId, HttpServletRequest request, HttpServletResponse response) {
        // Any existing cookie value for this report returns true at once, without parsing it here.
        String jwtToken = ShareJwtUtil.findCookieValue(request, reportId);
        if (OkConvertUtils.isNotEmpty(jwtToken)) {
            return true;
        }
        // 钻取 报表逻辑
        // 从 URL 中获取 jmLink 参数
        String jmLink = request.getParameter("jmLink");
        if (OkConvertUtils.isEmpty(jmLink)) {
            return false;
        }

        try {
            // jmLink 为 Base64 编码，解码后提取 || 分隔的 shareToken 和 linkId
            byte[] bytes = Base64.decodeBase64(jmLink);
            // The decoded bytes are read as UTF-8 and split on "||", the same layout
            // isShareingToken reads.
            String str = new String(bytes, StandardCharsets.UTF_8);
            String[] split = str.split("\\|\\|");
            // Exactly two parts are required, for example "abc||42"; anything else is refused.
            if (!ArrayUtils.isNotEmpty(split) || split.length != 2) {
                return false;
            }

            String mainShareToken = split[0];
            String linkId = split[1];

            // 验证 linkId 对应的 link 是否存在
            JimuReportLink link = jimuReportLinkDao.get(linkId);
            if (link == null) {
                log.debug("linkId对应的link数据不存在: {}", linkId);
                return false;
            }

            // 验证当前报表id和 link 的报表id是否一致
            if (!reportId.equals(link.getReportId())) {
                log.debug("当前报表id与link的报表id不一致, 当前报表id: {}, link报表id: {}", reportId, link.getReportId());
                return false;
            }

            // 验证主 token 是否有效
            JimuReportShare mainJurisdiction = jimuReportShareDao.getShareByShareToken(mainShareToken);
            if (mainJurisdiction == null) {
                return false;
            }

            // 校验主 token 是否过期
            mainJurisdiction = this.compareToDate(mainJurisdiction);
            if (!"0".equals(mainJurisdiction.getStatus())) {
                return false;
            }

            // 获取主报表 ID 并验证对应的 cookie 是否存在
            String mainReportId = mainJurisdiction.getReportId();
            // The caller must already hold a cookie for the main report, that is, must have opened
            // the main share first through passwordVerification or processShareView, so a jmLink
            // alone grants nothing.
            String mainJwtToken = ShareJwtUtil.getShareTokenFromCookie(request, mainReportId);
            if (!OkConvertUtils.isNotEmpty(mainJwtToken)) {
                return false;
            }

            // 生成 JWT token 并设置 cookie（写入钻取报表标志）
            String drillJwtToken = ShareJwtUtil.createDrillDownToken(reportId, mainShareToken, mainReportId);
            ShareJwtUtil.setShareCookie(response, drillJwtToken, reportId);

            return true;

        } catch (Exception e) {
            // 解析 jmLink 失败
            log.debug("解析jmLink失败: {}", e.getMessage());
            // Every failure here, including database or cookie errors, yields false and is logged
            // only at debug level.
            return false;
        }
    }


    @Override
    public void processShareView(String reportId, HttpServletRequest request, HttpServletResponse response) {
        // Syncs this report's cookie with the current share state when the share page is opened;
        // with no share record the cookie is cleared.
        JimuReportShare jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
        if (OkConvertUtils.isEmpty(jurisdiction)) {
            ShareJwtUtil.clearShareCookie(response, reportId);
            return;
        }
        // An expired share, including one that expires during this call, loses its cookie.
        jurisdiction = this.compareToDate(jurisdiction);
        if ("1".equals(jurisdiction.getStatus())) {
            //如果分享过期清空token cookie
            ShareJwtUtil.clearShareCookie(response, reportId);
            return;
        }

        // This may be empty for shares saved without token verification.
        String shareToken = jurisdiction.getShareToken();
        //如果存在JWTToken,JWTToken 中的 Token与shareToken 不一致 清空token cookie
        String existsJwtToken = ShareJwtUtil.findCookieValue(request, reportId);
        // An existing cookie is kept when its token matches the current one or when it carries no
        // token. A mismatch, such as after addAndEdit re-generated the token, clears it and
        // continues so that a fresh cookie can be issued below.
        if (OkConvertUtils.isNotEmpty(existsJwtToken)) {
            String jwtShareToken = ShareJwtUtil.getShareTokenFromToken(existsJwtToken);
            if (OkConvertUtils.isNotEmpty(jwtShareToken)) {
                if (!jwtShareToken.equals(shareToken)) {
                    //JWT Token中的shareToken与当前分享的shareToken不一致，清空旧的token
                    ShareJwtUtil.clearShareCookie(response, reportId);
                }else {
                    //如果与当前一致,无需校验
                    return;
                }
            } else {
                //JWT Token中没有shareToken,无需校验
                return;
            }
        }


        // When the share has a token, the shareToken URL parameter must match it exactly, or the
        // cookie is cleared and nothing is issued.
        if (OkConvertUtils.isNotEmpty(jurisdiction.getShareToken())) {
            String urlShareToken = request.getParameter("shareToken");
            //如果 shareToken 与当前分享的 shareToken 不一致，清空 cookie
            if (OkConvertUtils.isEmpty(urlShareToken) || !urlShareToken.equals(shareToken)) {
                ShareJwtUtil.clearShareCookie(response, reportId);
                return;
            }

        }


        //没有预览密码直接写token
        if ("0".equals(jurisdiction.getPreviewLockStatus())) {
            // Only unlocked shares get a cookie here; locked shares get theirs from
            // passwordVerification after the code is entered. Example: token "t1", URL parameter
            // shareToken=t1 and lock status "0" write a cookie carrying "t1".
            String jwtToken = ShareJwtUtil.createShareToken(shareToken, reportId);
            ShareJwtUtil.setShareCookie(response, jwtToken, reportId);
        }

    }

    /**
     * 根据 request 的 URL 从参数、请求体或路径变量中尝试提取 reportId
     * - 查询分享信息 -> POST 从请求体 reportId 获取，其他从参数 reportId 获取
     * - 分享校验、字典查询、多选初始值 -> 从参数 reportId 获取
     * - 按编码查询、图表数据 -> 从请求体 reportId 获取
     * - 导出 -> 从请求体 excelConfigId 获取
     * - qurestSql、qurestAPI -> 从请求体 apiSelectId 获取，然后在 jimuReportDb 表中获取 reportId
     * - 展示数据 -> 从参数 id 获取，获取不到再从请求体 id 获取
     * - 表单重复提交 -> 从请求体 reportId 获取
     * - 其他 -> 从路径变量 id 或 reportId 获取
     */
    private String resolveReportId(String requestPath, HttpServletRequest request) {
        // Branches are tried in order and the first matching prefix wins; only the repeat-submit
        // branch uses an Ant pattern instead of startsWith.
        String reportId = "";
        // 判断查询分享信息路径
        if (requestPath.startsWith(ShareUrlEnum.GET_QUERY_INFO.getValue())) {
            // Only an exact "POST" reads the body; every other method reads the query parameter.
            String method = request.getMethod();
            if (RequestMethod.POST.name().equals(method)) {
                // POST请求 reportId从 requestBody中获取
                reportId = HttpsDownloader.getParamFromBody(request, "reportId");
            } else {
                // GET 请求 reportId直接从param中获取
                reportId = request.getParameter("reportId");
            }
        } else if (requestPath.startsWith(ShareUrlEnum.SHARE_VERIFICATION.getValue()) ||
                requestPath.startsWith(ShareUrlEnum.DICTCODE_SEARCH.getValue()) ||
                requestPath.startsWith(ShareUrlEnum.MULTIPLE_INIT_VALUE.getValue())) {
            reportId = request.getParameter("reportId");
        } else if (requestPath.startsWith(ShareUrlEnum.QUERYMAP_BY_CODE.getValue()) ||
                requestPath.startsWith(ShareUrlEnum.GET_CHAR_DATA.getValue())) {
            reportId = HttpsDownloader.getParamFromBody(request, "reportId");
        } else if (requestPath.startsWith(ShareUrlEnum.EXPORT_PDF_STREAM.getValue()) ||
                requestPath.startsWith(ShareUrlEnum.EXPORT_ALL_EXCEL_STREAM.getValue()) ||
                requestPath.startsWith(ShareUrlEnum.EXPORT_WORD_STREAM.getValue())) {
            // Export requests name the report through excelConfigId, which is used directly as the
            // report id.
            reportId = HttpsDownloader.getParamFromBody(request, "excelConfigId");

        } else if (requestPath.startsWith(ShareUrlEnum.QUREST_SQL.getValue()) ||
                requestPath.startsWith(ShareUrlEnum.QUREST_API.getValue())) {
            // 读取 apiSelectId 的值在 jimureport_db 查询，查询出来 jimu_report_id 的值就是 reportId
            String apiSelectId = HttpsDownloader.getParamFromBody(request, "apiSelectId");
            // Data-source requests carry only a data-source id, and the report id is read from
            // that data-source record; an unknown id leaves the result empty.
            if (OkConvertUtils.isNotEmpty(apiSelectId)) {
                JmReportDb jmReportDb = jimuReportDbDao.get(apiSelectId);
                if (jmReportDb != null) {
                    reportId = jmReportDb.getJimuReportId();
                }
            }
        } else if (requestPath.startsWith(ShareUrlEnum.SHOW_DATA.getValue())) {
            // 优先从 param 中获取id
            reportId = request.getParameter("id");
            // A missing or empty id parameter falls back to the request body.
            if (OkConvertUtils.isEmpty(reportId)) {
                // 参数中获取不到reportId 再从 request中获取
                reportId = HttpsDownloader.getParamFromBody(request, "id");
            }
        } else if (pathMatcher.match(ShareUrlEnum.FORM_REPEAT_SUBMIT.getValue(), requestPath)) {
            // 表单重复提交 reportId 从 requestBody 中获取
            reportId = HttpsDownloader.getParamFromBody(request, "reportId");
        } else {
            // 匹配其他 URL 模式，尝试从路径变量中获取 id 或 reportId
            @SuppressWarnings("unchecked")
            Map<String, String> pathVars = (Map<String, String>) request
                    .getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            // With no template variables on the request, the result stays empty; "id" is preferred
            // over "reportId".
            if (pathVars != null) {
                reportId = pathVars.get("id");
                if (OkConvertUtils.isEmpty(reportId)) {
                    reportId = pathVars.get("reportId");
                }
            }
        }
        // The result may be an empty string or null, since getParameter returns null for a missing
        // parameter; every caller checks it with isEmpty.
        return reportId;
    }
}
