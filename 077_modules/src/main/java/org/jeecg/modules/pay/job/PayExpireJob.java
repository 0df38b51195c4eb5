/*
 * Quartz job that texts members whose service is about to end. It takes the date three days from
 * now, asks the membership service for the matching members, and sends each one an SMS template
 * filled with their name and end date.
 */
package org.jeecg.modules.pay.job;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.DySmsHelper;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.pay.service.ISysVipMembershipService;
import org.jeecg.modules.pay.vo.SysUserVipVo;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 服务到期提醒定时任务
 */
@Slf4j
public class PayExpireJob implements Job {

    @Autowired
    private ISysVipMembershipService sysVipMembershipService;

    @Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		//获取服务到期用户
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Today plus three days, e.g. a run on the 10th queries with the 13th.
		calendar.add(Calendar.DATE, +3);
		Date time = calendar.getTime();
		String nowStr = DateUtils.formatDate(time);
		List<SysUserVipVo> expireMembers = sysVipMembershipService.getExpireMembers(nowStr);
		if(CollectionUtil.isNotEmpty(expireMembers)){
			// One object is reused for every member, and both keys are overwritten before each
			// send.
			JSONObject param = new JSONObject();
			for (SysUserVipVo expireMember : expireMembers) {
				// Uses the phone number when realname is empty.
				param.put("realname", oConvertUtils.getString(expireMember.getRealname(), expireMember.getPhone()));
				param.put("endTime", DateUtils.formatDate(expireMember.getEndTime(), "yyyy年MM月dd日"));
				try{
					DySmsHelper.sendSms(expireMember.getPhone(), param, DySmsEnum.VIP_EXPIRE_NOTICE_CODE);
				}catch (ClientException e){
					// Only ClientException is caught, and it is caught per member, so one failed
					// send is logged and the loop goes on. The message blames missing
					// configuration whatever the cause.
					log.error("短信接口未配置，请联系管理员！");
				}
			}
		}
    }

}
