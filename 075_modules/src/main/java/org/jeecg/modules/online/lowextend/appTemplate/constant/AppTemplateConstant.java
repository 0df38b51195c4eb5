package org.jeecg.modules.online.lowextend.appTemplate.constant;

/**
 * Values of app templates (low_app_template.status: 0 draft, 1 under review, 2 passed, -1 refused).
 */
public interface AppTemplateConstant {

    /** A template sent for review. */
    Integer STATUS_PENDING_REVIEW = 1;
}
