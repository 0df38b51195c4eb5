/*
 * A Quartz job that scans every data source record and sends an email to the creator of each one
 * whose Redis failure counter, the key written by BigscreenDynamicDb, has passed 5. execute
 * collects creator usernames once each, mapping each to one database name, and notifyUsers looks
 * up their accounts and fills a JSON model per user. The model is rendered through a FreeMarker
 * template into the email body. Errors in lookup, rendering or sending are printed and swallowed,
 * so a run ends without throwing.
 */
package org.jeecg.modules.jmreport.visual.job;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.util.DySmsHelper;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;
import org.jeecg.modules.jmreport.visual.service.IJmreportBigScreenDbService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

public class DataSourceErrorJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceErrorJob.class);

    @Autowired
    private IJmreportBigScreenDbService bigScreenDbService;
    @Autowired
    private ISysBaseAPI sysBaseAPI;
	@Autowired
	private RedisUtil redisUtil;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        List<JmreportBigScreenDb> jmreportBigScreenDbs = bigScreenDbService.list();
        List<String> users = new ArrayList<>();
        // The capacity of 5 is only a starting size; the map grows as more creators are added.
        Map<String,String> dbNames = new HashMap<>(5);
		for(JmreportBigScreenDb jmreportBigScreenDb : jmreportBigScreenDbs) {
			String dbId = jmreportBigScreenDb.getId();
        	String key = String.format("bigscreen:error:dbconn:%s", dbId);
           	if(redisUtil.hasKey(key)) {
           		int connectTimes = oConvertUtils.getInt(redisUtil.get(key), 0);
           		String username = jmreportBigScreenDb.getCreateBy();
           		String name = jmreportBigScreenDb.getName();
           		// Uses the same over-5 threshold that blocks queries. A creator is added only
           		// once, so if they own two failing databases, A then B, the mail names only A.
           		if(connectTimes > 5 && !users.contains(username)) {
           			users.add(username);
            		dbNames.put(username, name);
           		}
        	}
		}
		notifyUsers(users, dbNames);
    }

	private void notifyUsers(List<String> users, Map<String,String> dbNames) {
		try {
			if (users != null && users.size() > 0) {
				String[] username = users.toArray(new String[0]);
				// Only accounts that the name lookup returns are notified; the raw cast treats
				// each entry as a LoginUser.
				List<LoginUser> loginUsers = (List<LoginUser>) (List) sysBaseAPI.queryUserByNames(username);
				for (LoginUser user : loginUsers) {
					JSONObject model = new JSONObject();
					model.put("id", user.getId());
					model.put("username", user.getUsername());
					model.put("nowday", DateUtils.getDate("yyyy年MM月dd日"));
					// Optional fields are put in only when not null; the template is rendered in
					// classic-compatible mode, so a missing key prints as empty.
					if (user.getRealname() != null) {
						model.put("realname", user.getRealname());
					}
					if (user.getEmail() != null) {
						model.put("email", user.getEmail());
					}
					if (user.getPhone() != null) {
						model.put("phone", user.getPhone());
					}
		            String dbName = dbNames.get(user.getUsername());
		            if(dbName != null) {
						model.put("dbname", dbName);
		            }
					model.put("title", "【重要】关于积木报表平台数据源错误的通知");
					// noticeMode holds only "1", so each user gets just the email channel; a
					// failure in one channel is caught so the loop goes on to the next user.
					String[] noticeMode = {"1"};
					for (String type : noticeMode) {
						try {
							if ("1".equals(type)) {
								sendEmail(model);
							} else if ("2".equals(type)) {
								sendSms(model);
							} else if ("3".equals(type)) {
								sendSiteMessage(model);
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
     */
    private void sendSiteMessage(JSONObject model) {
        // The MessageDTO is built from the fixed "admin", the model's username, title and its
        // "content" key.
        String touser = "admin";
        String title = model.getString("title");
        String username = model.getString("username");
        String content = model.getString("content");
        sysBaseAPI.sendSysAnnouncement(new MessageDTO(touser, username, title, content));
    }

    /**
     * 发送邮件
     */
    private void sendEmail(JSONObject model) {
        final String title = model.getString("title");
        final String toEmails = model.getString("email");
        // With a blank address the template is not rendered and nothing is sent.
        if (StringUtils.isNotBlank(toEmails)) {
            String content = renderEmailContent(model);
            sysBaseAPI.sendEmailMsg(toEmails, title, content);
        }
    }

    /**
     * 发送短信
     */
    private void sendSms(JSONObject model) throws ClientException {
        // realname falls back to username, and the title is cut before the phone check, which
        // returns early when no number is present.
        String phones = model.getString("phone");
        String realname = model.getString("realname");
        if (StringUtils.isBlank(realname)) {
            realname = model.getString("username");
        }
        String title = model.getString("title");
        // A title longer than 20 characters keeps only its first 19; for example a 25-character
        // title is sent as 19.
        if (title.length() > 20) {
            title = title.substring(0, 19);
        }
        if (StringUtils.isEmpty(phones)) {
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("username", realname);
        obj.put("title", title);
        DySmsHelper.sendSms(phones, obj, DySmsEnum.MEET_NOTICE_TEMPLATE_CODE);
    }

    /**
     * 使用模版 生成邮件内容
     */
    private String renderEmailContent(JSONObject model) {
        // A new FreeMarker Configuration is built on each call and loads tipDataSourceError.ftl
        // from the classpath folder in UTF-8. If loading or rendering fails, the error is printed
        // and "" is returned, so sendEmail still sends with an empty body.
        String retStr = "";
        try {
            Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
            cfg.setClassForTemplateLoading(this.getClass(), "/templates/bigscreen/mail/");
            cfg.setDefaultEncoding("UTF-8");
            cfg.setClassicCompatible(true);
            Template template = cfg.getTemplate("tipDataSourceError.ftl");//模板名
            retStr = FreeMarkerTemplateUtils.processTemplateIntoString(template, model);//ftl模板取值
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }
}
