package org.jeecg.modules.jmreport.config.locale;

import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * The report's locale of a request (its locale interceptor sets it for the request's thread):
 * the request's Accept-Language.
 */
public class JimuLocaleResolver extends AcceptHeaderLocaleResolver {
}
