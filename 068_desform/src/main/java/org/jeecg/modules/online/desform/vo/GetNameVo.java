/*
 * Lombok data holder for a form name together with an app id and app name.
 */
package org.jeecg.modules.online.desform.vo;

import lombok.Data;

/**
 * 获取名称相关
 */
@Data
public class GetNameVo {
	String desformName = null;
	String appId;
	String appName;
}
