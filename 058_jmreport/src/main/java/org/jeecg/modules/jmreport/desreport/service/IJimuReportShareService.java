package org.jeecg.modules.jmreport.desreport.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;

/**
 * Access checks for shared reports. The request-taking methods read from the current HTTP request.
 * passwordVerification, verifyShareTokenWithJwt, processDrillDownReport and processShareView also
 * receive the response, so they may write to it as well. processShareView's own Javadoc lists the
 * order of its checks, from access right through drill-down; keep that order when changing it.
 */
public interface IJimuReportShareService {

    /**
     * 查询是否有权限
     * @param id
     * @return
     */
    JimuReportShare selectJurisdiction(String id);
    /**
     * 查询分享到期时间内
     * @param id
     * @return
     */
    boolean isSharingEffective(String id, HttpServletRequest request);

    /**
     * 获取随机提取码
     */
    String getExtractionCode();

    /**
     * 比较日期
     * @param shareModel
     * @return
     */
    JimuReportShare compareToDate(JimuReportShare shareModel);

    /**
     * 密码验证
     * @param password
     * @param id
     * @return
     */
    String passwordVerification(String password,String id,HttpServletRequest request, HttpServletResponse response);

    /**
     * 是否具有分享权限
     *
     * @return
     */
    boolean hasValidShareAuth(String shareId, HttpServletRequest request);

    /**
     * 添加or编辑
     * @param shareModel
     * @return
     */
    JimuReportShare addAndEdit(JimuReportShare shareModel);

    /**
     * 查询分享表是否存在
     * @param shareToken
     * @return
     */
    boolean isShareingToken(String shareToken, HttpServletRequest request);

    /**
     * 查询分享列表Page
     *
     * @param pageNo
     * @param pageSize
     * @param keyword
     * @return
     */
    JmPage<JmReportShareVo> getSharePageList(Integer pageNo, Integer pageSize, String keyword, HttpServletRequest req);

    /**
     * 批量取消分享
     * @param ids
     */
    void batchCancelShareByIds(String ids);

    /**
     * 验证token
     * @param id
     * @param request
     * @param response
     * @return
     */
    boolean verifyShareTokenWithJwt(String id, HttpServletRequest request, HttpServletResponse response);

    /**
     * 判断是否钻取报表
     * @param id
     * @param request
     * @param response
     * @return
     */
    boolean processDrillDownReport(String id, HttpServletRequest request, HttpServletResponse response);

    /**
     * 处理分享视图（判断分享是否已填写密码）
     * 1、判断是否具备访问权限（分享创建者/jimu-report:share:view）
     * 2、查询分享表是否存在
     * 3、用户是否有效期限
     * 4、是否禁用状态
     * 5、分享类型
     *    1)、public 公开任何人都具有权限
     *    2)、pattern 密码模式需要输入密码验证，验证完成更新session中的分享token
     * 6、判断是否钻取报表
     * @param id
     * @param request
     * @param response
     */
    void processShareView(String id, HttpServletRequest request, HttpServletResponse response);

}
