/*
 * Maps one approval process configuration row to the ext_act_process table through MyBatis-Plus,
 * with Lombok generating accessors for every field. The id is filled by the ASSIGN_ID strategy
 * when absent on insert, and updateCount carries @Version, so updates made through MyBatis-Plus
 * with the optimistic-lock interceptor check and bump it. getStartEventType reads a single setting
 * out of the stored processJson text on each call without caching it.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 审批流程配置
 */
@Data
@TableName("ext_act_process")
public class ExtActProcess implements Serializable {
    /**
     * Fixed value so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

	/** 主键 */
	@TableId(type = IdType.ASSIGN_ID)
	private java.lang.String id;
	/** 流程启动方式 */
	private java.lang.String startType;
	/** 流程分类 */
	private java.lang.String processType;
	/** 流程访问键 */
	private java.lang.String processKey;
	/** 流程名称 */
	private java.lang.String processName;
	/** 流程状态 */
	private java.lang.Integer processStatus;
	/** 流程部署时间 */
	private java.util.Date processDeployTime;
	/** 流程部署路径 */
	private java.lang.String processXmlPath;
	/** 流程定义文件 */
	private byte[] processXml;
	/** pc端图标 */
	private java.lang.String pcIcon;
	/** app端图标 */
	private java.lang.String appIcon;
	/** 备注 */
	private java.lang.String note;
	/** 创建人 */
	private java.lang.String createBy;
	/** 创建时间 */
	@JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	private java.util.Date createTime;
	/** 更新时间 */
	@JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	private java.util.Date updateTime;
	/** 更新人 */
	private java.lang.String updateBy;
	/** 流程催办 */
	private java.lang.String urgeStatus;
	/** 流程退回 */
	private java.lang.String backStatus;
	/** 图形化按钮 */
	private java.lang.String graphicStatus;
	/** 无审批人自动提交 */
	private java.lang.String autoSubmitStatus;
	/** 单据通知方式 */
	private java.lang.String notifyWay;
	/** 并发审批方式 */
	private java.lang.String runConcurrentMode;
	/** 触发其他流程 */
	private java.lang.String triggerOtherProcess;
	/** 出错通知人id username */
	private java.lang.String errorNoticeUserIds;
	/** 出错重复通知 */
	private java.lang.String errorNoticeRepeat;
	/** 前台展示格式json */
	private java.lang.String processJson;
	/** 低代码应用id */
	private java.lang.String lowAppId;
	/** 租户id */
	private java.lang.Integer tenantId;
	/** 流程是否公开  不公开流程,不需要进行启动权限的校验，0-公开，1-不公开 */
	private java.lang.Integer openStatus;
	/** 是否纳入督办 0 否 1是 */
	private java.lang.Integer izSupervise;
	/** 	乐观锁字段 */
	@Version
	private Integer updateCount;

	/**
	 * 获取流程启动来源（processJson 中 attr.startEventType）
	 */
	public String getStartEventType(){
		// isNotBlank is false for null, empty or whitespace-only text, so such configurations skip
		// parsing and fall through to null.
		if(StringUtils.isNotBlank(processJson)){
			// Parses on every call; text that is not valid JSON makes fastjson throw rather than
			// yield null.
			JSONObject jsonObject = JSON.parseObject(processJson);
			if(jsonObject.containsKey("attr")){
				// The cast requires "attr" to hold a JSON object; other value types would fail
				// here.
				JSONObject jsonAttrObject = (JSONObject) jsonObject.get("attr");
				if(jsonAttrObject.containsKey("startEventType")){
					// For processJson {"attr":{"startEventType":"form"}} this returns "form"; a
					// non-string value comes back as its string form.
					return jsonAttrObject.getString("startEventType");
				}

			}
		}
		// Reached when the JSON is blank, lacks "attr", or "attr" lacks the key, so callers must
		// handle null.
		return null;
	}



}
