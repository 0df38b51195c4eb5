/*
 * Keeps the Spring application context so it can be closed on demand. Spring injects the context
 * through setApplicationContext, and shutdown later closes it.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.conf;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * spring boot 关闭ApplicationContext
 */
public  class ContextShutdownHandler implements ApplicationContextAware {
    private ConfigurableApplicationContext context;

    public void shutdown(){
        // Does nothing if shutdown is called before injection, or if the context was not
        // configurable.
        if(null!=context){
            context.close();
        }
    }

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		if(context instanceof ConfigurableApplicationContext){
			this.context = (ConfigurableApplicationContext)context;
		}
	}
}
