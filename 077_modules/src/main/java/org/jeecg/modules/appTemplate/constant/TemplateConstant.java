/*
 * Shared values for template review: status codes 2 (passed), 1 (in review) and -1 (failed), a
 * like flag of 1, and the title, three-placeholder body and recipient for the review notice email.
 */
package org.jeecg.modules.appTemplate.constant;

public interface TemplateConstant {

    /**
     * 状态码-通过
     */
    public static final Integer PASS_STATUS = 2;

    /**
     * 状态码-审核中
     */
    public static final Integer REVIEW_STATUS = 1;

    /**
     * 状态码-未通过
     */
    public static final Integer FAIL_STATUS = -1;

    /**
     * 喜欢状态
     */
    public static final Integer LIKE_STATUS = 1;

    /**
     * 模版审核邮件标题文案
     */
    public static final String EMAIL_TITLE = "【示例平台】您有一条模版审核消息";

    /**
     * 模版审核邮件内容文案
     */
    public static final String EMAIL_CONTENT = "【%s账户】于%s发布了【%s模版】,请尽快审核办理！";

    /**
     * 模版审核邮件接收地址
     */
    public static final String EMAIL = "template-review@mail.example";
}
