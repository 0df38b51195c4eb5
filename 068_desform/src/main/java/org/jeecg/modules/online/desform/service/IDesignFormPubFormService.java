package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;

/**
 * Public (shared) form access. The view methods write straight to the HttpServletResponse and
 * return nothing, and they may throw any Exception.
 */
public interface IDesignFormPubFormService {

    /**
     * 新增保存：表单设计器公开表单保存
     *
     * @param formData 表单数据
     *
     * @return 保存结果
     */
    Result<?> doAdd(DesignFormData formData);

    /**
     * 修改保存：表单设计器公开表单保存
     *
     * @param formData 表单数据
     *
     * @return 保存结果
     */
    Result<?> doEdit(DesignFormData formData);


    /**
     * 获取新增视图
     *
     * @param id       表单标识
     * @param viewId   视图ID
     * @param params   自定义参数
     * @param req      HTTP请求
     * @param response 响应
     *
     * @throws Exception 异常
     */
    void getAddView(IdOrCodeParam id, String viewId, JSONObject params, HttpServletRequest req, HttpServletResponse response) throws Exception;

    /**
     * 获取编辑视图
     *
     * @param id       表单标识
     * @param viewId   视图ID
     * @param params   参数
     * @param req      HTTP请求
     * @param response 响应
     *
     * @throws Exception 异常
     */
    void getEditView(IdOrCodeParam id, String viewId, JSONObject params, HttpServletRequest req, HttpServletResponse response) throws Exception;

    /**
     * 获取提交视图
     *
     * @param id       表单标识
     * @param viewId   视图ID
     * @param req      HTTP请求
     * @param response 响应
     *
     * @throws Exception 异常
     */
    void getSuccessView(IdOrCodeParam id, String viewId, HttpServletRequest req, HttpServletResponse response) throws Exception;

    /**
     * 获取表单视图
     *
     * @param type     访问类型
     * @param id       表单标识
     * @param viewId   视图ID
     * @param busId    业务标识
     * @param params   参数
     * @param req      HTTP请求
     * @param response 响应
     *
     * @throws Exception 异常
     */
    void getFormView(String type, IdOrCodeParam id, String viewId, String busId, JSONObject params, HttpServletRequest req, HttpServletResponse response) throws Exception;
}
