/*
 * Decides whether a request to a share-related URL may pass without login, and keeps each report's
 * share settings. isSharingEffective first matches the path against the share patterns, pulls the
 * report id from the query, the JSON body or the path variables, and loads that report's share
 * record. It then checks either the share token or the expiry and status. compareToDate is used by
 * several paths; when the validity period has passed, it writes status "1" back to storage.
 * addAndEdit builds the preview link and optional token, passwordVerification checks extraction
 * codes, and the remaining methods list and cancel share links.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.ShareUrlEnum;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.util.HttpsClientUtil;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerMapping;

@Slf4j
@Service("jimuReportShareServiceImpl")
public class ReportShareServiceImpl implements IJimuReportShareService {

	/**
	 * One Ant-style matcher, which supports * and ** wildcards, is shared by every pattern check
	 * in this class.
	 */
	private static final PathMatcher pathMatcher = new AntPathMatcher();

	/**
	 * Comma-separated extra patterns; the empty default makes the whitelist step skip this list.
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

	/**
	 * The SaaS mode and token client are read only when building the filters for the share list.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	@Autowired
	private JmReportTokenClient jimuTokenClient;
	
	@Override
	public JimuReportShare selectJurisdiction(String reportId) {
		return jimuReportShareDao.selectJurisdiction(reportId);
	}

	/**
	 * 请求验证
	 * @param reportIdUrl
	 * @param request
	 * @return
	 */
	@Override
	public boolean isSharingEffective(String reportIdUrl , HttpServletRequest request) {

		// 不需要登录验证即可访问的URL前缀
		List<String> shareUrls = ShareUrlEnum.getShareUrls();
		// Only paths that match a share pattern go through the report-bound check; every other
		// path falls through to the whitelist branch.
		boolean shareEffectual = shareUrls.stream().anyMatch(url -> pathMatcher.match(url, reportIdUrl));
		if (shareEffectual) {

			// Stays empty if no branch finds an id, which leads to a denial further down.
			String urlReportId = "";
			//预览两步验证URL
			if (reportIdUrl.startsWith(ShareUrlEnum.GET_QUERY_INFO.getValue())) {
				// For this endpoint the report id comes from the JSON body on POST and from the
				// query string otherwise.
				String method = request.getMethod();
				// POST请求 获取参数方式不同，做兼容处理
				if(RequestMethod.POST.name().equals(method)) {
					urlReportId = HttpsClientUtil.getJsonBodyParam(request,"reportId");
				}else{
					urlReportId = request.getParameter("reportId");
				}
			}else if(reportIdUrl.startsWith(ShareUrlEnum.SHARE_VERIFICATION.getValue())
		    || reportIdUrl.startsWith(ShareUrlEnum.DICTCODE_SEARCH.getValue())
		    || reportIdUrl.startsWith(ShareUrlEnum.MULTIPLE_INIT_VALUE.getValue())){
				//预览接口请求链接 以及 两步验证通过后逻辑
				urlReportId = request.getParameter("reportId");
			}else if(reportIdUrl.startsWith(ShareUrlEnum.QUERYMAP_BY_CODE.getValue())
					|| reportIdUrl.startsWith(ShareUrlEnum.GET_CHAR_DATA.getValue())){
				//预览接口请求链接 以及 两步验证通过后逻辑
				urlReportId = HttpsClientUtil.getJsonBodyParam(request,"reportId");
			}else if(reportIdUrl.startsWith(ShareUrlEnum.EXPORT_PDF_STREAM.getValue())
					|| reportIdUrl.startsWith(ShareUrlEnum.EXPORT_ALL_EXCEL_STREAM.getValue())
					|| reportIdUrl.startsWith(ShareUrlEnum.EXPORT_WORD_STREAM.getValue())
			){
				//预览接口请求链接 以及 两步验证通过后逻辑
				urlReportId = HttpsClientUtil.getJsonBodyParam(request,"excelConfigId");
			}else if(reportIdUrl.startsWith(ShareUrlEnum.QUREST_SQL.getValue())
					|| reportIdUrl.startsWith(ShareUrlEnum.QUREST_API.getValue())
			){
				// SQL and API query requests carry a dataset id, and the report id is taken from
				// that dataset; an unknown dataset leaves the id empty, so the request is denied.
				String apiSelectId = HttpsClientUtil.getJsonBodyParam(request,"apiSelectId");
				if(OkConvertUtils.isNotEmpty(apiSelectId)){
					JmReportDb db = jimuReportDbDao.get(apiSelectId);
					if(db!=null){
						urlReportId = db.getJimuReportId();
					}
				}
			}else if(reportIdUrl.startsWith(ShareUrlEnum.SHOW_DATA.getValue())){
				//原型预览 获取发布ID链接
				urlReportId = request.getParameter("id");
				// When the query string has no id, the id is read from the JSON body instead.
				if(OkConvertUtils.isEmpty(urlReportId)){
					urlReportId = HttpsClientUtil.getJsonBodyParam(request,"id");
				}
			}else if(pathMatcher.match(ShareUrlEnum.FORM_REPEAT_SUBMIT.getValue(),reportIdUrl)) {
				//填报保存的时候  获取的是填报设计 reportId
				urlReportId = HttpsClientUtil.getJsonBodyParam(request,"reportId");
			}else{
				//URL 获取参数方式
				@SuppressWarnings("unchecked")
				Map<String, String> pathParamMap = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
				// Path variables come from Spring MVC's handler mapping; "id" is tried first, then
				// "reportId".
				urlReportId = pathParamMap.get("id");
				if(OkConvertUtils.isEmpty(urlReportId)){
					//URL 获取参数方式
					urlReportId = pathParamMap.get("reportId");
				}
			}
			//参数 reportId
			if(OkConvertUtils.isEmpty(urlReportId)){
				return false;
			}
			// 查询reportId对应的信息
			JimuReportShare share = selectJurisdiction(urlReportId);
			// 报表未分享
			if (share == null) {
				return false;
			}
			// A share with a token needs a matching token tied to this report; without a token,
			// the share passes only when its expiry check leaves status "0".
			if (OkConvertUtils.isNotEmpty(share.getShareToken())) {
				return isShareingToken(reportIdUrl ,request, urlReportId);
			} else {
				// 判断时间是否过期
				share = compareToDate(share);
				// 判断状态值
				return "0".equals(share.getStatus());
			}
		}else {
			// 额外白名单列表
			shareEffectual = ShareUrlEnum.getDragShareUrls().stream().anyMatch(url -> pathMatcher.match(url, reportIdUrl));
			// excludeUrls is consulted only when no drag-share pattern matched.
			if (!shareEffectual && OkConvertUtils.isNotEmpty(this.excludeUrls)) {
				String[] split = this.excludeUrls.split(",");
				if (OkConvertUtils.isNotEmpty(split)) {
					shareEffectual = Arrays.stream(split).anyMatch(url -> pathMatcher.match(url, reportIdUrl));
				}
			}
			return shareEffectual;
		}
	}
	
	
	@Override
	public String getExtractionCode() {
		// Four independent picks from 36 symbols give 36^4 = 1,679,616 possible codes.
		String lock = "0123456789abcdefghijklmnopqrstuvwxyz";
		StringBuilder builder = new StringBuilder(4);
		for (int i = 0; i < 4; i++) {
			int index = new SecureRandom().nextInt(lock.length());
			builder.append(lock.charAt(index));
		}
		return builder.toString();
	}
	
	@Override
	public JimuReportShare compareToDate(JimuReportShare jurisdiction) {

		// The period counts from the last update time, so each save through addAndEdit restarts
		// it.
		Date overTime = jurisdiction.getLastUpdateTime();
		String termOfValidity = jurisdiction.getTermOfValidity();
		// Any validity value other than "2" or "3", null included, means no expiry: the record is
		// returned unchanged and nothing is written.
		int all = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(overTime);
		// 通过时间来判断是否有效
		if("2".equals(termOfValidity)) {
			// 7天有效
			all = 7;
			// "2" allows seven days, e.g. last updated on the 1st at 10:00, valid until the 8th at
			// 10:00.
			c.add(Calendar.DATE, all);
		} else if("3".equals(termOfValidity)) {
			// 1天有效
			all = 1;
			// "3" allows one day from the last update.
			c.add(Calendar.DATE, all);
		} else {
			// 永久有效不改变其状态值
			return jurisdiction;
		}

		Date time = c.getTime();
		Date now = new Date();
		// Access is valid only strictly before the end; the exact end instant already counts as
		// expired.
		boolean before = now.before(time);
		if (before ) {
			return jurisdiction;
		} else {
			// The passed object is mutated and saved, so later reads see the share as expired
			// without doing the date check again.
			jurisdiction.setStatus("1");
			this.jimuReportShareDao.update(jurisdiction);
			return jurisdiction;
		}
	}

	
	@Override
	public String passwordVerification(String reportId, String lock) {

		// A report id with no report row gets "noExist" before any share lookup.
		Long count = this.jimuReportDao.count(reportId);
		if (null == count || 0 == count) {
			return "noExist";
		}
		// 密码验证
		JimuReportShare jurisdiction = this.jimuReportShareDao.selectJurisdiction(reportId);
		// 未分享报表预览不需要验证
		if(null == jurisdiction) {
			// "3" means the report has no share record, so preview needs no code.
			return "3";
		}
		//填报报表不应该被分享
		this.validateNotQueryForm(jurisdiction );
		// 是否过期，过期否
		JimuReportShare share = this.compareToDate(jurisdiction);
		// The result codes are "1" expired, "0" allowed, and "2" code missing or wrong.
		if ("1".equals(share.getStatus())) {
			// 过期
			return "1";
		}
		// 是否提取码 0-未设置 1-设置
		if ("0".equals(share.getPreviewLockStatus())) {
			// 未设置
			return "0";
		} else {
			// Any lock status other than "0", null included, requires a code.
			if (OkConvertUtils.isEmpty(lock)) {
				return "2";
			}

			// 判断提取码是否正确
			if (share.getPreviewLock().equals(lock)) {
				return "0";
			} else {
				return "2";
			}
		}
	}

	@Override
	public JimuReportShare addAndEdit(JimuReportShare jurisdiction) {
		// The query-form check can throw before anything is saved; when the lock is on, each save
		// generates a new extraction code that replaces the old one.
		String reportId = jurisdiction.getReportId();
		//填报报表不应该被分享
		this.validateNotQueryForm(jurisdiction );
		// 是否运行提取码 0-未设置 1-设置
		if ("1".equals(jurisdiction.getPreviewLockStatus())) {
			// 生成提取码并保存
			jurisdiction.setPreviewLock(getExtractionCode());
		}

		// An existing share for this report supplies its id, so the save updates that row instead
		// of inserting a second one.
		JimuReportShare result = this.jimuReportShareDao.selectJurisdiction(reportId);
		// 更新修改时间
		jurisdiction.setLastUpdateTime(new Date());

		// 分享状态为1时清空预览链接
		if (OkConvertUtils.isNotEmpty(jurisdiction.getStatus()) && "1".equals(jurisdiction.getStatus())) {
			// A cancelled share loses its preview URL; its share token is kept as passed in.
			jurisdiction.setPreviewUrl("");
		} else {
			try {
				// With token verification on, the MD5 of a snowflake id becomes the token and is
				// appended as shareToken. Otherwise the token is cleared, so access checks fall
				// back to expiry and status.
				if (OkConvertUtils.isNotEmpty(jurisdiction.getVerifyShareToken()) && "1".equals(jurisdiction.getVerifyShareToken())){
					// 开启token验证
					String shareToken = AesCryptoUtil.md5Hex(SnowflakeIdWorker.generateId().toString());
					String cnToken = "/jmreport/shareView/" + jurisdiction.getReportId() + "?shareToken=" + shareToken ;
					jurisdiction.setPreviewUrl(cnToken);
					jurisdiction.setShareToken(shareToken);
				}else{
					jurisdiction.setPreviewUrl("/jmreport/shareView/" + jurisdiction.getReportId());
					jurisdiction.setShareToken("");
				}
			} catch (Exception e) {
				// A failure is only logged, and the save below still runs with whatever URL and
				// token were set.
				log.error("浏览链接生成失败");
				log.error(e.getMessage(), e);
			}
		}

		if (null == result) {
			// 添加数据
			jurisdiction.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			this.jimuReportShareDao.insert(jurisdiction);
		} else {
			// 修改数据
			jurisdiction.setId(result.getId());
			this.jimuReportShareDao.update(jurisdiction);
		}
		return jurisdiction;
	}

	/** 如果开启了分享 查询填报报表流程则禁止该报表分享 */
	private void validateNotQueryForm(JimuReportShare jurisdiction ) {
		// The check runs only when a status is set and is not "1", that is, when the share is
		// being kept active.
		String reportId = jurisdiction.getReportId();
		// 分享状态不为1时才校验
		if (OkConvertUtils.isNotEmpty(jurisdiction.getStatus()) && !"1".equals(jurisdiction.getStatus())) {
		JSONObject jsonStrJson = this.jimuReportDao.get(reportId).getJsonStrJson();
		if (jsonStrJson.containsKey("queryFormSetting")) {
			JSONObject queryFormJson = jsonStrJson.getJSONObject("queryFormSetting");
			if (null != queryFormJson && queryFormJson.containsKey("useQueryForm")) {
				Object useQueryForm = queryFormJson.get("useQueryForm");
				if (null != useQueryForm) {
					// parseBoolean accepts "true" in any case; every other text, "1" included,
					// counts as false.
					if (Boolean.parseBoolean(useQueryForm.toString())) {
						throw new JimuReportException("查询填报禁止分享！");
					}
				}
			}
		}
		}
	}
	
	
	/**
	 * 返回是否存在，true为存在，false为不存在
	 */
	@Override
	public boolean isShareingToken(String requestPath, HttpServletRequest request) {
		// A null report id means the token is accepted for whichever report it belongs to.
		return isShareingToken(requestPath, request, null);
	}

	private boolean isShareingToken(String requestPath, HttpServletRequest request, String reportId) {
		// Token sources in order: the JmReport-Share-Token header, then the shareToken parameter,
		// then jmLink, which overrides both when it decodes cleanly.
		String token = request.getHeader("JmReport-Share-Token");
		// url参数
		String linkId = "";

		if(OkConvertUtils.isEmpty(token)) {
			token = request.getParameter("shareToken");
		}

		String jmLink = request.getParameter("jmLink");

		if (OkConvertUtils.isNotEmpty(jmLink)) {
			try {
				// jmLink is Base64 of "token||linkId", e.g. text decoding to "abc||42" gives token
				// "abc" and link id "42". Any other number of parts keeps the earlier token.
				byte[] decodeBase64 = Base64.decodeBase64(jmLink);
				String decodeStr = new String(decodeBase64);
				// 拆分成token 和linkId
				String[] split = decodeStr.split("\\|\\|");
				if (ArrayUtils.isNotEmpty(split) && split.length == 2) {
					token = split[0];
					linkId = split[1];
				}
			} catch (IllegalArgumentException e) {
				log.error("解密失败：" + e.getMessage());
				log.error(e.getMessage(), e);
				// Base64 text that cannot be decoded denies access instead of propagating the
				// error.
				return false;
			}

		}

		if (OkConvertUtils.isEmpty(token)) {
			return false;
		}

		JimuReportShare share = this.jimuReportShareDao.getShareByShareToken(token);
		// When a report id is given, the token's share must belong to that same report.
		if (share != null && reportId != null && !reportId.equals(share.getReportId())) {
			return false;
		}
		if (share != null) {
			// Runs the same expiry rule, so an expired share is marked "1" here and denied.
			share = this.compareToDate(share);
			// 是否过期，过期否
			if ("0".equals(share.getStatus())) {

				// 打开分享链接当前版本验证
				if (requestPath.startsWith("/jmreport/view")) {
					// Under /jmreport/view a request without a link id is denied; with a link id,
					// a positive version count grants access at once.
					if (OkConvertUtils.isNotEmpty(linkId)) {
						// 根据标识查询版本数量
						Long linkCount = this.jimuReportLinkDao.selectLinkCountByLinkId(linkId);
						if (null != linkCount && linkCount > 0) {
							return true;
						}
					}else {
						return false;
					}
				}

				// Paths outside /jmreport/view need only an active token.
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}

	/**
	 * 分享链接列表查询
	 * @param pageNo
	 * @param pageSize
	 * @param reportName
	 * @param request
	 * @return
	 */
	@Override
	public JmPage<JmReportShareVo> getSharePageList(Integer pageNo, Integer pageSize, String reportName, HttpServletRequest request) {
		String createBy = "";
		String tenantId = "";

		// In "created" mode the list is limited by the current username, and in "tenant" mode by
		// the tenant id; otherwise both filters stay empty.
		if ("created".equals(this.jmBaseConfig.getSaasMode())) {
			createBy = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
		}
		if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
			// 获取租户ID
			tenantId= OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		if (OkConvertUtils.isNotEmpty(reportName)) {
			// Wraps the name for a contains match, so "sales" becomes "%sales%".
			reportName = "%" + reportName + "%";
		}

		return (JmPage<JmReportShareVo>) JmPageConverter.toJmPage(this.jimuReportLinkDao.getSharePageList(pageNo, pageSize, reportName, createBy, tenantId));
	}

	/**
	 * 批量取消分享
	 * @param ids
	 */
	@Override
	public void batchCancelShareByIds(String ids) {
		// Null or empty input is ignored; "a,b" cancels two share links.
		if (OkConvertUtils.isNotEmpty(ids)) {
			this.jimuReportLinkDao.batchCancelShareByIds(Arrays.asList(ids.split(",")));
		}
	}
}
