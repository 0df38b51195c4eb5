/*
 * Manages share settings for drag pages and checks incoming share links. save and updateByPageId
 * both pass the share through applyShareDefaults, which can issue a random URL token and a
 * four-letter preview password and always stamps lastUpdateTime. verifyShareToken loads the share
 * and the page by the same id and compares the request's shareToken. It then runs
 * checkShareExpiry, which may persist an expired status, and returns a result map. verifyPage and
 * getPageStyle consult only the page. A status of "0" counts as active.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.util.RandomUtil;

import javax.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.dao.OnlDragShareDao;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragShare;
import org.jeecg.modules.drag.service.IOnlDragShareService;
import org.jeecg.modules.drag.util.ValueUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 分享service
 * 
 */
@Service("onlDragShareServiceImpl")
public class ShareServiceImpl implements IOnlDragShareService {

	/**
	 * A single static generator serves both share tokens and preview passwords; SecureRandom can
	 * be called from several threads at once.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	@Autowired
	private OnlDragShareDao onlDragShareDao;

	@Autowired
	private OnlDragPageDao onlDragPageDao;

	@Override
	public void save(OnlDragShare onlDragShare) {
		// The defaults are applied before the insert, so the stored row already holds the
		// generated token, password and update time.
		onlDragShare = applyShareDefaults(onlDragShare);
		onlDragShareDao.insert(onlDragShare);
	}

	@Override
	public void updateByPageId(OnlDragShare onlDragShare) {
		onlDragShare = applyShareDefaults(onlDragShare);
		onlDragShareDao.updateByDragId(onlDragShare);
	}

	/**
	 * 处理默认值：生成分享token并拼接预览链接，生成预览密码
	 */
	private static OnlDragShare applyShareDefaults(OnlDragShare onlDragShare) {
		String previewUrl = onlDragShare.getPreviewUrl();
		String previewLock = onlDragShare.getPreviewLockStatus();
		String tempToken = onlDragShare.getShareToken();
		// When a preview URL is given, the incoming shareToken acts as a flag. "1" is replaced by
		// a new 32-character token from RandomUtil.BASE_CHAR_NUMBER, which is also appended to the
		// URL, so "/view/p1" becomes "/view/p1?shareToken=" plus those 32 characters. Any other
		// value clears the token. With a blank URL, the token is left as received.
		if (StringUtils.isNotBlank(previewUrl)) {
			if ("1".equals(tempToken)) {
				String shareToken = secureRandomString(RandomUtil.BASE_CHAR_NUMBER, 32);
				previewUrl += "?shareToken=" + shareToken;
				onlDragShare.setShareToken(shareToken);
			} else {
				onlDragShare.setShareToken(null);
			}
			onlDragShare.setPreviewUrl(previewUrl);
		}
		// Lock status "1", compared ignoring case, creates a new four-letter uppercase password on
		// every save or update. Otherwise previewLock keeps its incoming value.
		if (StringUtils.isNotBlank(previewLock) && previewLock.equalsIgnoreCase("1")) {
			String pass = secureRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 4);
			onlDragShare.setPreviewLock(pass);
		}
		// 记录更新时间，有效期校验需要用到此字段
		onlDragShare.setLastUpdateTime(new Date());
		return onlDragShare;
	}

	/**
	 * 使用安全随机数从给定字符中生成随机字符串
	 */
	private static String secureRandomString(String baseString, int length) {
		// Each of the length characters is chosen on its own, uniformly from baseString. For
		// example, base "ABC" with length 4 can give "CABA". baseString must not be empty, since
		// nextInt(0) throws.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(baseString.charAt(SECURE_RANDOM.nextInt(baseString.length())));
		}
		return sb.toString();
	}

	@Override
	public void removeById(String id) {
		this.onlDragShareDao.deleteById(id);
	}

	@Override
	public OnlDragShare getByPageId(String id) {
		return onlDragShareDao.getByDragId(id);
	}

	@Override
	public Map<String, Object> verifyShareToken(String id, HttpServletRequest request) {
		// The map always holds effectiveToken, errorMsg and pageStyle. previewLock is added only
		// when the link is valid and the share's lock status is "1".
		Map map = new HashMap(2);
		String shareToken = request.getParameter("shareToken");
		boolean effectiveToken = true;
		String errorMsg = null;
		String pageStyle = null;
		OnlDragShare onlDragShare = onlDragShareDao.getByDragId(id);
		OnlDragPage onlDragPage = onlDragPageDao.get(id);
		if (ValueUtil.isNotEmpty(onlDragShare)) {
			String previewLockStatus = onlDragShare.getPreviewLockStatus();
			String dragShareToken = onlDragShare.getShareToken();
			// A stored token must match the request's shareToken, ignoring case. A share with no
			// stored token accepts any token or none.
			if (StringUtils.isNotBlank(dragShareToken) && !dragShareToken.equalsIgnoreCase(shareToken)) {
				errorMsg = "分享shareToken错误!";
				effectiveToken = false;
			}
			// Expiry is checked even after a token mismatch and may persist status "1". Its
			// message then replaces the token error, so an expired share reports expiry.
			onlDragShare = checkShareExpiry(onlDragShare);
			String currentStatus = onlDragShare.getStatus();
			if (!"0".equalsIgnoreCase(currentStatus)) {
				errorMsg = "分享链接已过期!";
				effectiveToken = false;
			}
			if (effectiveToken && "1".equalsIgnoreCase(previewLockStatus)) {
				map.put("previewLock", onlDragShare.getPreviewLock());
			}
		} else {
			// When there is no share row, the message separates a page that does not exist from a
			// page that exists but is not shared.
			errorMsg = ValueUtil.isEmpty(onlDragPage) ? "分享链接不存在!" : "分享链接失效!";
			effectiveToken = false;
		}
		// pageStyle comes from the page whenever it exists, even for invalid links, and falls back
		// to "default".
		if (ValueUtil.isNotEmpty(onlDragPage)) {
			pageStyle = onlDragPage.getStyle();
		}
		map.put("effectiveToken", effectiveToken);
		map.put("errorMsg", errorMsg);
		map.put("pageStyle", ValueUtil.defaultIfBlank(pageStyle, "default"));
		return map;
	}

	@Override
	public Map<String, Object> verifyPage(String id, HttpServletRequest request) {
		Map map = new HashMap(2);
		OnlDragPage onlDragPage = onlDragPageDao.get(id);
		// Only the page's existence is checked; errorMsg is set only when it is missing, and
		// pageStyle defaults to "default".
		if (ValueUtil.isEmpty(onlDragPage)) {
			map.put("errorMsg", "分享链接不存在!");
		}
		map.put("pageStyle", ValueUtil.isNotEmpty(onlDragPage) ? ValueUtil.defaultIfBlank(onlDragPage.getStyle(), "default") : "default");
		return map;
	}

	@Override
	public String getPageStyle(String id) {
		OnlDragPage onlDragPage = onlDragPageDao.get(id);
		return ValueUtil.isNotEmpty(onlDragPage) ? ValueUtil.defaultIfBlank(onlDragPage.getStyle(), "default") : "default";
	}

	/**
	 * 校验是否超过分享有效期
	 * 
	 * @return 失效返回状态为1
	 */
	public OnlDragShare checkShareExpiry(OnlDragShare dragShare) {
		// A validity code of "7" or "1" means that many days after lastUpdateTime; any other code
		// returns the share unchanged, so it never expires. With code "1" and a last update at
		// 10:00, the limit is 10:00 the next day. From that moment on, a share still at status "0"
		// is set to "1" and written through updateByDragId.
		Date lastUpdateTime = dragShare.getLastUpdateTime();
		String termOfValidity = dragShare.getTermOfValidity();
		String currentStatus = dragShare.getStatus();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastUpdateTime);
		if ("7".equals(termOfValidity)) {
			calendar.add(Calendar.DAY_OF_MONTH, 7);
		} else if ("1".equals(termOfValidity)) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		} else {
			return dragShare;
		}
		Date time = calendar.getTime();
		Date date = new Date();
		boolean before = date.before(time);
		if (!before && "0".equalsIgnoreCase(currentStatus)) {
			dragShare.setStatus("1");
			onlDragShareDao.updateByDragId(dragShare);
			return dragShare;
		}
		return dragShare;
	}
}
