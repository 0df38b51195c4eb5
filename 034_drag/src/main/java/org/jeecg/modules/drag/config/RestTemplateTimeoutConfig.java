/*
 * Copies the report module's connect timeout into RestTemplateHelper once, when this bean is
 * initialized.
 */
package org.jeecg.modules.drag.config;

import javax.annotation.PostConstruct;

import org.jeecg.modules.drag.util.RestTemplateHelper;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "restTemplateTimeoutConfig")
public class RestTemplateTimeoutConfig {

	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@PostConstruct
	public void applyTimeout() {
		Integer timeout = jmBaseConfig.getConnectTimeout();
		// A null or non-positive value leaves the helper's existing timeout untouched.
		if (timeout != null && timeout > 0) {
			RestTemplateHelper.setTimeout(timeout);
		}
	}
}
