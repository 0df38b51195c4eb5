/*
 * Runs as a Quartz job that reminds people of their plans and moves plan status forward.
 * setParameter must run before execute, because execute reads the params object that only
 * setParameter creates. On each run, execute loads the effective plans from the service. A plan
 * that is NOT_STARTED and whose reminder minute is the current minute gets PROCESSING, and
 * sendReminder notifies each participant by email, SMS or system message. Its reminder time is
 * then moved on by nextTime. With autoComplete on, a PROCESSING plan whose end time has passed is
 * marked COMPLETED.
 */
package org.jeecg.modules.eoa.plan.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.DySmsHelper;
import org.jeecg.modules.eoa.plan.entity.EoaPlan;
import org.jeecg.modules.eoa.plan.service.IEoaPlanService;
import org.jeecg.modules.eoa.plan.util.EoaPlanRemindTypeEnum;
import org.jeecg.modules.eoa.plan.util.EoaPlanStatusEnum;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 计划提醒
 */
public class RemindJob implements Job {

	private static final Logger log = LoggerFactory.getLogger(RemindJob.class);

	@Autowired
	private IEoaPlanService planService;

	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * Instance formatter, used only to write the end time into reminder text.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

	private String parameter;
	
	/** 任务参数：advanceTime 提前提醒分钟数，autoComplete 是否自动完成 */
	private JSONObject params;
	/**
	 * Invalid or empty JSON falls back to an empty object, so defaults still apply; e.g.
	 * {"advanceTime":10} keeps 10 minutes and gains autoComplete true.
	 */
	public void setParameter(String parameter) {
		this.parameter = parameter;
		try {
			this.params = JSON.parseObject(parameter);
			if (this.params == null) {
				this.params = new JSONObject();
			}
		} catch (Exception e) {
			this.params = new JSONObject();
		}
		// 30 分钟
		this.params.putIfAbsent("advanceTime", 30L);
		this.params.putIfAbsent("autoComplete", true);
	}

	@Override
	public void execute(JobExecutionContext jobExecutionContext) {
		Boolean autoComplete = this.params.getBoolean("autoComplete");
		// Minutes to milliseconds: the default 30 gives 1,800,000.
		long advanceTime = this.params.getLong("advanceTime") * (60*1000L);
		// Taken once before the loop, so every plan's end time is checked against the same
		// instant.
		long currentTime = System.currentTimeMillis();
		// 过去时间的日程，在定时执行时检测一下，如果当前是已逾期，自动标记为已完成
		List<EoaPlan> allPlans = planService.queryAllEffectivePlan();
		for (EoaPlan plan : allPlans) {
			// 日程的开始时间
			long startTime = plan.getStartTime().getTime();
			// 提醒时间
			Date remindedTime = plan.getReminderTime();
			// 任务状态变更，null:不变更
			EoaPlanStatusEnum status = null;

			// 如果配置了提醒时间
			if (remindedTime!=null) {
				
				// 提醒时间是否到了
				long remindTimeNumber = Long.valueOf(DateUtils.formatDate(remindedTime,"yyyyMMddHHmm"));
				// Both times become yyyyMMddHHmm numbers, so seconds are ignored: a reminder at
				// 09:30:45 matches a run at 09:30:05, since both end in ...0930.
				long currentTimeNumber = Long.valueOf(DateUtils.formatDate(new Date(),"yyyyMMddHHmm"));
				
				// A reminder only fires for a not-started plan in the exact minute; a run that
				// skips that minute sends nothing for it.
				if (EoaPlanStatusEnum.NOT_STARTED.getValue().equals(plan.getStatus()) && remindTimeNumber==currentTimeNumber) {
					
					// 状态:修改为进行中
					status = EoaPlanStatusEnum.PROCESSING;

					// 发送提醒
					long time = (int) Math.ceil((startTime - System.currentTimeMillis()) / (double) 1000 / 60);
					// The minutes until start are rounded up, so a start 29.2 minutes away gives
					// 30; a start already passed gives zero or a negative number.
					this.sendReminder(plan, time);

					// 下次提醒时间
					Date nextRemindedTime = nextTime(plan);
					// The next reminder time is saved through updateById here; the status change
					// is written separately at the end of the loop.
					plan.setReminderTime(nextRemindedTime);
					planService.updateById(plan);
				} 
			}
			
			// 自动完成任务
			if (autoComplete) {
				// The in-memory status is not updated, so a plan just reminded is still
				// NOT_STARTED here and cannot be completed in the same run.
				long endTime = plan.getEndTime().getTime();
				// 计划进行中且已到结束时间，设置状态为已完成
				if (EoaPlanStatusEnum.PROCESSING.getValue().equals(plan.getStatus()) && endTime <= currentTime) {
					status = EoaPlanStatusEnum.COMPLETED;
				}				
			}

			// 修改计划状态
			if (status != null) {
				// At most one status write per plan per run, and COMPLETED is only chosen for
				// plans already PROCESSING.
				planService.changePlanStatus(plan.getId(), status);
			}
		}
	}

	/**
	 * 发送提醒
	 */
	private void sendReminder(EoaPlan plan, long time) {
		// Exceptions are caught and printed, so a failed plan does not stop execute's loop over
		// the other plans.
		try {
			String remindType = plan.getRemindType();
			// 参与人
			String joinPerson = plan.getJoinPerson();
			if (StringUtils.isEmpty(joinPerson)) {
				return;
			}
			// Participants are a comma-separated list of usernames.
			String[] usernames = joinPerson.split(",");
			if (!StringUtils.isEmpty(remindType) && usernames.length > 0) {
				List<UserAccountInfo> users = (List<UserAccountInfo>) (List) sysBaseAPI.queryUserByNames(usernames);
				for (UserAccountInfo user : users) {
					JSONObject params = new JSONObject();
					params.put("id", user.getId());
					params.put("username", user.getUsername());
					params.put("realname", user.getRealname());
					// An email is added only when present, while phone is always put, possibly as
					// null.
					if(user.getEmail() != null){
						params.put("email", user.getEmail());
					}
					params.put("phone", user.getPhone());
					params.put("title", plan.getTitle());

					String reminderTime = DateUtils.formatDate(plan.getReminderTime(),"yyyy年MM月dd日");
					String startTime = DateUtils.formatDate(plan.getStartTime(), "HH:mm");
					// The start text combines the reminder's date with the start's clock time and
					// ":00" seconds.
					params.put("startTime", reminderTime+" "+startTime+":00");
					params.put("endTime",sdf.format(plan.getEndTime()));
					String content = "";
					// Zero or more minutes uses the countdown wording; a start already passed uses
					// the text without minutes.
					if (time >= 0) {
						params.put("format", time);
						// 距开始还有%s分钟
						content = "尊敬的%s您好，您的日程%s还有%s分钟就开始了，开始时间为：%s，请尽快处理！";
						params.put("content", String.format(content, params.getString("realname"),
								params.getString("title"), params.getString("format"), params.getString("startTime")));
					} else {
						content = "尊敬的%s您好，您的日程%s开始时间为：%s，请尽快处理！";
						params.put("content",
								String.format(content, params.getString("realname"), params.getString("title"), params.getString("startTime")));
					}
					// Stores the unformatted pattern alongside the finished content.
					params.put("template",content);
					// Each listed type is tried in its own try block, so one failing channel does
					// not block the others; values matching none of the three are skipped.
					for (String type : remindType.split(",")) {
						try {
							// 发送邮件
							if (EoaPlanRemindTypeEnum.EMAIL.getValue().equals(type)) {
								sendOutEmail(params);
							}
							// 发送短信
							if (EoaPlanRemindTypeEnum.SMS.getValue().equals(type)) {
								sendSms(params);
							}
							// 发送系统消息
							if (EoaPlanRemindTypeEnum.SYS_MESSAGE.getValue().equals(type)) {
								sendSysMessage(params);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送系统消息
	 * 
	 * @param params
	 */
	private void sendSysMessage(JSONObject params) {
		// System messages are always sent from the fixed account "admin".
		String fromUser = "admin";
		String toUser = params.getString("username");
		String title = "您的日程任务即将开始";
		String content = params.getString("content");
		sysBaseAPI.sendSysAnnouncement(new MessageDTO(fromUser, toUser, title, content));
	}

	/**
	 * 发送邮件
	 * 
	 * @param params
	 */
	private void sendOutEmail(JSONObject params) {
		// 邮件标题
		String title = "【日程提醒】您的日程任务即将开始";
		// 邮件内容
		String content = params.getString("content");
		// 接收邮件的人
		String receive = params.getString("email");
		sysBaseAPI.sendEmailMsg(receive, title, content);
	}

	/**
	 * 发送短信
	 * 
	 * @param params
	 * @throws ClientException
	 */
	private void sendSms(JSONObject params) throws ClientException {
		String phone = params.getString("phone");
		String realname = params.getString("realname");
		// A blank real name falls back to the username.
		if (StringUtils.isBlank(realname)) {
			realname = params.getString("username");
		}
		String title = params.getString("title");
		// Titles longer than 20 characters are cut to their first 19; e.g. a 25-character title
		// sends 19.
		if (title.length() > 20) {
			title = title.substring(0, 19);
		}
		String time = params.getString("startTime");
		// Without a phone number no SMS is sent.
		if (StringUtils.isEmpty(phone)) {
			return;
		}
		JSONObject obj = new JSONObject();
		obj.put("username", realname);
		obj.put("title", title);
		obj.put("time",time);
		DySmsHelper.sendSms(phone, obj, DySmsEnum.PLAN_NOTICE_TEMPLATE_CODE);
	}

	/**
	 * 判断下个月是否存在对应天，存在则返回当月提醒时间，不存在则返回下个月日期继续计算
	 */
	public Date mouthExistence(Date remindTime,int advanceTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		simpleDateFormat.format(remindTime);
		String dqsj = simpleDateFormat.format(remindTime.getTime());
		// Day of month of the original reminder, read from the yyyyMMdd text.
		int dayOne = Integer.parseInt(dqsj.substring(6,8));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(remindTime);
		// Calendar clamps to the month's last day, so day 31 plus one month into a 30-day month
		// lands on day 30.
		calendar.add(Calendar.MONTH, advanceTime);
		String dqsjs = simpleDateFormat.format(calendar.getTime());
		int dayOws = Integer.parseInt(dqsjs.substring(6,8));
		// A smaller day means clamping happened, so that month is skipped.
		if (dayOne <= dayOws) {
			//计算下个月的提醒时间  到秒
			return calendar.getTime();
		} else {
			// Retries from the original time with one more month, e.g. day 31 skips a 30-day month
			// and lands on day 31 two months later.
			return mouthExistence(remindTime,advanceTime + 1);
		}
	}

	/**
	 * 根据提醒类型设置下次提醒时间
	 */
	public Date nextTime(EoaPlan plan){
		// The next time is counted from the moment of the call, not from the stored reminder time.
		Calendar calendar = Calendar.getInstance();
		Date getNextRemindedTme = plan.getReminderTime();
		// Codes 1 to 4 repeat daily, weekly (seven days), monthly or yearly.
		if (plan.getReminders().equals("1")) {
			//计算下一天的提醒时间  到秒
			calendar.add(Calendar.DATE, 1);
			getNextRemindedTme = calendar.getTime();
		} else if (plan.getReminders().equals("2")) {
			//计算下一周的提醒时间  到秒
			calendar.add(Calendar.WEEK_OF_MONTH, 1);
			getNextRemindedTme = calendar.getTime();
		} else if (plan.getReminders().equals("3")) {
			//计算下一个月的提醒时间  到秒
			getNextRemindedTme = mouthExistence(calendar.getTime(), 1);
		} else if (plan.getReminders().equals("4")) {
			//计算下一年的提醒时间  到秒
			calendar.add(Calendar.YEAR, 1);
			getNextRemindedTme = calendar.getTime();
		}
		// Any other code returns the stored reminder time unchanged.
		return getNextRemindedTme;
	}

}
