/*
 * Caps how many dashboard objects can exist by checking counts before a handler runs. When
 * DragChartDataUtil.hasSuperId is true for the request, it checks the page, data source, table and
 * dataset counts in that order. The first count at or above its limit stops the request with an
 * OnlDragException. Otherwise preHandle returns true and the handler proceeds.
 */
package org.jeecg.modules.drag.interceptor;

import java.text.MessageFormat;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.DragSpringContextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * @Description: 仪表盘拦截器，用于校验数量限制
 */
public class OnlDragPageInterceptor implements HandlerInterceptor {
	private static final Logger log = LoggerFactory.getLogger(OnlDragPageInterceptor.class);


	@Autowired
	private IOnlDragPageService onlPageService;

	@Autowired
	private IOnlDragDataSourceService onlDragDataSourceService;

	@Autowired
	private IOnlDragDatasetHeadService onlDragDatasetHeadService;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		/**
		 * 依次校验页面、数据源、数据库表、数据集的数量，达到上限则抛出异常
		 */
		String srouceSyncRequest = request.getRequestURI().substring(request.getContextPath().length());
		log.info("OnlDragPageInterceptor==当前路径==url：{}", srouceSyncRequest);

		// A field is null when the interceptor was not filled by injection, so each service is
		// looked up by type once and then kept.
		if (DragChartDataUtil.hasSuperId(request)) {
			if (this.onlPageService == null) {
				this.onlPageService = DragSpringContextUtils.getBeanByType(IOnlDragPageService.class);
			}
			if (this.onlDragDataSourceService == null) {
				this.onlDragDataSourceService = DragSpringContextUtils.getBeanByType(IOnlDragDataSourceService.class);
			}
			if (this.onlDragDatasetHeadService == null) {
				this.onlDragDatasetHeadService = DragSpringContextUtils.getBeanByType(IOnlDragDatasetHeadService.class);
			}
			// Limits are 200 pages, 50 data sources, 500 tables and 200 datasets. Reaching the
			// limit exactly already fails, so 200 existing pages stop the request.
			Integer count = this.onlPageService.count();
			if (count >= 200) {
				throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==", 200);
			}
			Integer queryCount = this.onlDragDataSourceService.count(null);
			if (queryCount >= 50) {
				throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yM6K+35Y2H57qn5ZWG5Lia54mI77yB", 50);
			}
			int tableNum = this.onlDragDataSourceService.getTableNum();
			if (tableNum >= 500){
				throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==",500);
			}
			queryCount = this.onlDragDatasetHeadService.count(null);
			if (queryCount >= 200) {
				throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ==", 200);
			}
		}
		return true;
	}

	/**
	 * Decodes the Base64 text with the platform default charset and uses it as a MessageFormat
	 * pattern, with size as the single argument.
	 */
	private void throwLimitError(String text, int size) {
		byte[] decodedData = Base64.getDecoder().decode(text);
		String templateString = new String(decodedData);
		String localizedMessage = MessageFormat.format(templateString, size);
		throw new OnlDragException(localizedMessage);
	}
}
