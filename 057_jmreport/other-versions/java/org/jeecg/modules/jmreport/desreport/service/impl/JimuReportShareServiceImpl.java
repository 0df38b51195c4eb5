/*
 * Keeps one share record per report and guards access to it with a generated four-character code
 * and an optional time limit. addAndEdit creates or refreshes the record, issuing a new code and
 * restarting the validity window. passwordVerification loads the record, lets compareToDate mark
 * it expired and persist that, then checks the supplied code. Expiry is stored as status 1, so
 * once written it is seen by later checks.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.druid.util.StringUtils;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jimuReportShareServiceImpl")
public class JimuReportShareServiceImpl implements IJimuReportShareService {

	private static final Logger logger = LoggerFactory.getLogger(JimuReportShareServiceImpl.class);

	@Autowired
	private JimuReportShareDao jimuReportShareDao;

	/**
	 * 查询分享信息
	 * @param reportId
	 * @return
	 */
	@Override
	public JimuReportShare selectJurisdiction(String reportId) {
		return jimuReportShareDao.selectJurisdiction(reportId);
	}


	/**
	 * @Description: 生产令牌密码
	 * @return
	 */
	@Override
	public String getExtractionCode() {
		String str = "0123456789abcdefghijklmnopqrstuvwxyz";
		StringBuilder sb = new StringBuilder(4);
		SecureRandom random = new SecureRandom();
		// Four draws from a 36-character alphabet give 36^4 = 1,679,616 possible codes.
		for (int i = 0; i < 4; i++) {
			char ch = str.charAt(random.nextInt(str.length()));
			sb.append(ch);
		}
		return sb.toString();
	}


	/**
	 * 判断日期是否超过了
	 * @param jurisdiction
	 * @return
	 */
	@Override
	public JimuReportShare compareToDate(JimuReportShare jurisdiction) {
		Date lastUpdateTime = jurisdiction.getLastUpdateTime();
		String termOfValidity = jurisdiction.getTermOfValidity();  // 0永久  2  7天 3 一天

		//Calendar对象添加所需要的时间
		Calendar c = Calendar.getInstance();
		c.setTime(lastUpdateTime);
		// Validity counts from the last update: code 2 adds seven days and code 3 adds one. Any
		// other value, including null, returns the share unchanged, so it never expires here.
		// Example: a share updated 30 hours ago with code 3 is past its one-day deadline.
		if ("2".equals(termOfValidity)) {
			c.add(Calendar.DATE, 7);
		} else if ("3".equals(termOfValidity)) {
			c.add(Calendar.DATE, 1);
		}else {
			return jurisdiction;
		}
		Date fewDaysLater = c.getTime();
		//判断是否已超过有效期
		if (new Date().before(fewDaysLater)) {
			return jurisdiction;
		} else {
			// Status 1 is persisted, and passwordVerification reads it as expired.
			jurisdiction.setStatus("1");
			jimuReportShareDao.update(jurisdiction);
			return jurisdiction;
		}
	}


	/**
	 * 验证密码和时间
	 * @param reportId
	 * @param pawd
	 * @return 0成功验证 1验证已过期 2密码验证失败 3分享不存在
	 */
	@Override
	public String passwordVerification(String reportId, String pawd) {
		JimuReportShare j =  jimuReportShareDao.selectJurisdiction(reportId);
	    if (null == j) {
	    	return "3";
		}
		// The null check must come first because compareToDate reads the record's fields.
		JimuReportShare jurisdiction = compareToDate(j);
		if ("1".equals(jurisdiction.getStatus())) {
			return "1";
		}else {
			if (StringUtils.isEmpty(pawd)) {
				return  "2";
			}
			if (jurisdiction.getPreviewLock().equals(pawd)) {
				return "0";
			}else {
				return "2";
			}
		}
	}

	/**
	 * 保存设置
	 * @return
	 */
	@Override
	public JimuReportShare addAndEdit(JimuReportShare jurisdiction) {
		String reportId = jurisdiction.getReportId();
		String extractionCode = this.getExtractionCode(); // 获取随机验证码
		JimuReportShare shares = jimuReportShareDao.selectJurisdiction(reportId);
		jurisdiction.setLastUpdateTime(new Date());
		jurisdiction.setPreviewUrl("/jmreport/shareView/"+jurisdiction.getReportId());
		// Every save replaces the previous code, so earlier codes stop matching.
		jurisdiction.setPreviewLock(extractionCode);
		if (null == shares) {
			jurisdiction.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			jimuReportShareDao.insert(jurisdiction);
		} else {
			jurisdiction.setId(shares.getId());
			jimuReportShareDao.update(jurisdiction);
		}
		return  jurisdiction;
	}
}
