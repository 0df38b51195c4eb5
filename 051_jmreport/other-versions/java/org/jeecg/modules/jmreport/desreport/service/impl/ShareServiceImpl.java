/*
 * Controls public sharing of reports. Saving a share record generates a share token, a preview URL
 * and an optional four-character preview password. isSharingEffective recognises share URLs and
 * pulls the report id from wherever each URL kind carries it. It then either validates the share
 * token through isShareingToken and ties it to that report, or, with no token, accepts the report
 * only if its share record is active. compareToDate applies the validity period and persists
 * status 1 once it lapses, so every check that calls it may write to the database.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.jeecg.modules.jmreport.common.util.ByteEncodeUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.ShareUrlEnum;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.util.HttpUtils;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.web.servlet.HandlerMapping;

/**
 * 报表分享服务
 *
 */
@Slf4j
@Service("jimuReportShareServiceImpl")
public class ShareServiceImpl implements IJimuReportShareService {

    @Autowired
    private JimuReportShareDao jimuReportShareDao;
    @Autowired
    private JimuReportDao jimuReportDao;
    @Autowired
    private JimuReportDbDao jimuReportDbDao;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;

    @Override
    public JimuReportShare selectJurisdiction(String id) {
        return jimuReportShareDao.selectJurisdiction(id);
    }

    @Override
    public boolean isSharingEffective(String paramUrl, HttpServletRequest request) {
        // 判断是否是分享的url
        boolean urlFlag = ShareUrlEnum.getShareUrls().stream().anyMatch(shareUrl -> paramUrl.startsWith(shareUrl));
        if (urlFlag) {
            // Each URL kind carries the report id differently: a plain query parameter, a
            // parameter read through HttpUtils.getRequestParam, excelConfigId for exports, a
            // data-source record named by apiSelectId, or the id path variable.
            String reportId = "";
            if (paramUrl.startsWith(ShareUrlEnum.GET_QUERY_INFO.getValue()) || paramUrl.startsWith(ShareUrlEnum.SHARE_VERIFICATION.getValue())) {
                //访问分享预览-查询参数 / 预览密码验证
                reportId = request.getParameter("reportId");
            } else if (paramUrl.startsWith(ShareUrlEnum.QUERYMAP_BY_CODE.getValue()) || paramUrl.startsWith(ShareUrlEnum.GET_CHAR_DATA.getValue())) {
                //访问分享联动
                reportId = HttpUtils.getRequestParam(request, "reportId");
            } else if (paramUrl.startsWith(ShareUrlEnum.EXPORT_PDF_STREAM.getValue()) || paramUrl.startsWith(ShareUrlEnum.EXPORT_ALL_EXCEL_STREAM.getValue())) {
                //导出PDF、EXCEL
                reportId = HttpUtils.getRequestParam(request, "excelConfigId");
            }else if (paramUrl.startsWith(ShareUrlEnum.QUREST_SQL.getValue()) || paramUrl.startsWith(ShareUrlEnum.QUREST_API.getValue())) {
                // For SQL and API queries the report id is taken from the data-source record. An
                // unknown or empty apiSelectId leaves reportId empty, and the check then fails.
                String apiSelectId=HttpUtils.getRequestParam(request, "apiSelectId");
                if(ObjectUtil.isNotEmpty((Object) apiSelectId)){
                    //如果非空  根据数据源id查询 jimureport_db 表里面存储的的jimu_report_id
                    JmReportDb jmReportDb=this.jimuReportDbDao.get(apiSelectId);
                    if(jmReportDb!=null){
                        reportId=jmReportDb.getJimuReportId();
                    }
                }
            } else if(paramUrl.startsWith(ShareUrlEnum.SHOW_DATA.getValue())){
                reportId = request.getParameter("id");
                //优先从url params 获取
                if(ObjectUtil.isEmpty((Object) reportId)){
                    //然后通过post params获取
                    reportId=HttpUtils.getRequestParam(request, "id");
                }
            }else {
                //其他  获取url参数
                Map<String, String> urlParam = (Map) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
                // The fallback reads the id path variable that Spring MVC stores as a request
                // attribute for templated routes.
                reportId = urlParam.get("id");
            }
            // Without a report id nothing can be matched, so access is refused.
            if (ObjectUtil.isEmpty((Object) reportId)) {
                return false;
            }
            // Loaded up front but consulted only when no share token is supplied.
            JimuReportShare jurisdiction = this.selectJurisdiction(reportId);
            // The header takes precedence over the shareToken query parameter.
            String shareToken = request.getHeader("JmReport-Share-Token");
            if (ObjectUtil.isEmpty((Object) shareToken)) {
                shareToken = request.getParameter("shareToken");
            }
            if (ObjectUtil.isNotEmpty((Object) shareToken)) {
                //如果shareToken存在 则判断是否有效，且必须属于当前访问的报表
                if (!isShareingToken(paramUrl, request)) {
                    return false;
                }
                // resolveShareToken applies the same precedence as isShareingToken, so the record
                // checked here belongs to the token just validated. It must belong to the
                // requested report, so a token for report A cannot open report B.
                JimuReportShare shareInfo = this.jimuReportShareDao.getShareByShareToken(resolveShareToken(request));
                return shareInfo != null && reportId.equals(shareInfo.getReportId());
            } else {
                if (jurisdiction != null) {
                    // With no token, the report's share record must exist and still have status 0
                    // after expiry is applied.
                    String status = compareToDate(jurisdiction).getStatus();
                    return "0".equals(status);
                }
            }
        }
        return false;
    }

    /**
     * 预览密码验证
     */
    @Override
    public String passwordVerification(String reportId, String previewPwd) {
        //先校验报表存不存在
        Long countNum = jimuReportDao.count(reportId);
        // A null or zero count means the report id is unknown, and noExist is returned before any
        // share lookup.
        if (null == countNum || 0 == countNum) {
            return "noExist";
        }
        //0成功 1未生效 2密码错误 3未授权
        JimuReportShare jurisdiction = jimuReportShareDao.selectJurisdiction(reportId);
        if (null == jurisdiction) {
            return "3";
        }
        // Expiry is applied first, so a lapsed share answers 1 even when the password is right.
        jurisdiction = this.compareToDate(jurisdiction);
        String status = jurisdiction.getStatus();
        //如果页面关闭返回1
        if ("1".equals(status)) {
            return "1";
        } else {
            //不需要验证密码则正常打开
            if ("0".equals(jurisdiction.getPreviewLockStatus())) {
                return "0";
            }
            if (ObjectUtil.isEmpty((Object) previewPwd)) {
                return "2";
            } else {
                //获取密码 查询lock
                String previewLock = jurisdiction.getPreviewLock();
                // Exact, case-sensitive string comparison with the stored lock; any mismatch falls
                // through to 2.
                if (previewLock.equals(previewPwd)) {
                    return "0";
                }
            }
        }
        return "2";
    }

    /**
     * 新增分享信息
     */
    @Override
    public JimuReportShare addAndEdit(JimuReportShare jurisdiction) {
        String reportId = jurisdiction.getReportId();
        // A fresh password is generated on every save with the lock enabled, replacing any earlier
        // one.
        if ("1".equals(jurisdiction.getPreviewLockStatus())) {
            jurisdiction.setPreviewLock(this.getExtractionCode());
        }
        // Looked up by report id so each report keeps one share record. It is inserted when none
        // exists; otherwise that row is updated under its existing id.
        JimuReportShare share = jimuReportShareDao.selectJurisdiction(reportId);
        jurisdiction.setLastUpdateTime(new Date());
        // Status 1 clears the preview URL and leaves the share token as the caller sent it. Any
        // other status issues a new token, a Snowflake id encoded by ByteEncodeUtil, so each such
        // save produces a new token and URL.
        if (ObjectUtil.isNotEmpty((Object) jurisdiction.getStatus()) && "1".equals(jurisdiction.getStatus())) {
            jurisdiction.setPreviewUrl("");
        } else {
            try {
                String id = SnowflakeIdWorker.generateId().toString();
                String shareToken = ByteEncodeUtil.encode(id);
                String previewUrl = "/jmreport/shareView/" + jurisdiction.getReportId() + "?shareToken=" + shareToken;
                jurisdiction.setPreviewUrl(previewUrl);
                jurisdiction.setShareToken(shareToken);
            } catch (Exception e) {
                log.error("浏览链接生成失败");
                log.error(e.getMessage(), e);
            }
        }
        if (null == share) {
            //插入分享信息
            jurisdiction.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            jimuReportShareDao.insert(jurisdiction);
        } else {
            //更新分享信息
            jurisdiction.setId(share.getId());
            jimuReportShareDao.update(jurisdiction);
        }
        return jurisdiction;
    }

    @Override
    public JimuReportShare compareToDate(JimuReportShare jurisdiction) {
        // 判断是否过期，过期更新status状态
        Date lastUpdateTime = jurisdiction.getLastUpdateTime();
        String termOfValidity = jurisdiction.getTermOfValidity();
        Calendar now = Calendar.getInstance();
        now.setTime(lastUpdateTime);
        // Validity code 2 adds seven days to the last update time and code 3 adds one day. Any
        // other value means no expiry and returns the record unchanged. For example, code 3 with a
        // last update at 10:00 expires at 10:00 the next day.
        if ("2".equals(termOfValidity)) {
            //修改时间加到七天后的时间
            now.add(Calendar.DAY_OF_MONTH, 7);
        } else if ("3".equals(termOfValidity)) {
            //修改时间加到一天后的时间
            now.add(Calendar.DAY_OF_MONTH, +1);
        } else {
            return jurisdiction;
        }
        //过期的时间
        Date date = now.getTime();
        //和当前时间对比
        Date nowDate = new Date();
        // At or after the expiry instant the record is set to status 1 and written back. Before
        // it, nothing changes.
        boolean after = nowDate.before(date);
        if (!after) {
            jurisdiction.setStatus("1");
            jimuReportShareDao.update(jurisdiction);
            return jurisdiction;
        } else {
            return jurisdiction;
        }
    }

    @Override
    public String getExtractionCode() {
        // Four characters are drawn with SecureRandom from 36 digits and lowercase letters, giving
        // 36^4 = 1,679,616 possible codes.
        String captchaChars = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder randomCode = new StringBuilder(4);
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 4; i++) {
            randomCode.append(captchaChars.charAt(random.nextInt(captchaChars.length())));
        }
        return randomCode.toString();
    }

    /**
     * 获取请求中实际使用的shareToken（jmLink参数优先）
     */
    private String resolveShareToken(HttpServletRequest request) {
        String shareToken = request.getHeader("JmReport-Share-Token");
        if (ObjectUtil.isEmpty((Object) shareToken)) {
            shareToken = request.getParameter("shareToken");
        }
        // A jmLink parameter overrides the header and the parameter. It is Base64 text of
        // token||linkId, and only a split into exactly two parts replaces the token. Decoding is
        // not caught here; isSharingEffective calls this only after isShareingToken has decoded
        // the same jmLink without error.
        String linkParam = request.getParameter("jmLink");
        if (ObjectUtil.isNotEmpty((Object) linkParam)) {
            String[] params = new String(Base64Utils.decodeFromString(linkParam)).split("\\|\\|");
            if (ArrayUtils.isNotEmpty(params) && params.length == 2) {
                shareToken = params[0];
            }
        }
        return shareToken;
    }

    /**
     * 验证shareToken是否有效
     */
    @Override
    public boolean isShareingToken(String paramUrl, HttpServletRequest request) {
        String shareToken = request.getHeader("JmReport-Share-Token");
        // 链接token
        String jmLinkId = "";
        if (ObjectUtil.isEmpty((Object) shareToken)) {
            shareToken = request.getParameter("shareToken");
        }
        // The jmLink form, when present, supplies both the token and the link id that view URLs
        // require.
        String linkParam = request.getParameter("jmLink");
        if (ObjectUtil.isNotEmpty((Object) linkParam)) {
            String decodedValue = "";
            try {
                byte[] decoded = Base64Utils.decodeFromString(linkParam);
                decodedValue = new String(decoded);
                String[] params = decodedValue.split("\\|\\|");
                if (ArrayUtils.isNotEmpty(params) && params.length == 2) {
                    /* 报表token */
                    shareToken = params[0];
                    /* 链接token */
                    jmLinkId = params[1];
                }
            } catch (IllegalArgumentException e) {
                // Malformed Base64 in jmLink rejects the request instead of falling back to the
                // header token.
                log.error("解密失败：" + e.getMessage());
                log.error(e.getMessage(), e);
                return false;
            }
        }
        if (ObjectUtil.isEmpty((Object) shareToken)) {
            return false;
        }
        // The token must match a share record whose status is still 0 after expiry is applied.
        JimuReportShare shareInfo = this.jimuReportShareDao.getShareByShareToken(shareToken);
        if (shareInfo != null) {
            String status = compareToDate(shareInfo).getStatus();
            if (!"0".equals(status)) {
                return false;
            }
        } else {
            return false;
        }
        // 是否为联动的API地址
        if (paramUrl.startsWith("/jmreport/view")) {
            // 判断jmLinkId是否存在
            if (!ObjectUtil.isNotEmpty((Object) jmLinkId)) {
                return false;
            }
            // 判断链接是否失效 jmreport_link_info 是否存在
            Long linkCount = this.jimuReportLinkDao.selectLinkCountByLinkId(jmLinkId);
            // View URLs also need the link id from jmLink, and that link stays valid only while at
            // least one link-info row with that id exists.
            if (null != linkCount && linkCount > 0) {
                return true;
            }
            return false;
        }
        // Other share URLs pass on a valid token alone.
        return true;
    }
}
