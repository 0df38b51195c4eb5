/*
 * Reads the saas flag, which defaults to false, and publishes a JimuReportRepository bean after
 * handing the flag to the class's static setter.
 */
package org.jeecg.modules.jmreport.config;

import org.jeecg.modules.jmreport.common.util.JimuReportRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("jimuReportValueConfig")
public class JimuReportValueConfig {

	@Value(value = "${jeecg.jmreport.saas:false}")
	private Boolean saas;

	@Bean
	public JimuReportRepository initJimuReportRepository(){
		// The flag is stored statically before the instance exists, so it is already set when the
		// bean is returned.
		JimuReportRepository.setSaas(saas);
		return new JimuReportRepository();
	}
}
