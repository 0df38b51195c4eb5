/*
 * Builds the JSON bodies sent to a remote service, always stamped with the username of the current
 * Shiro subject, and turns that service's JSON replies into Jeecg Result objects. baseBodyParams
 * takes either a JSONObject or any object, read by reflection, and shifts a 1-based pageNo to
 * 0-based. unPacking and unPackingPage treat only code 10000 as success and use msg as the error
 * text. apiPath is injected from ht.apiPath.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.beans.factory.annotation.Value;

public class BaseController {
    @Value("${ht.apiPath}")
    protected String apiPath;
    /**
     * 构建基础请求体，将入参填入其中
     */
    protected JSONObject baseBodyParams(Object params) {
        JSONObject json = new JSONObject();
        // 构建请求参数
        Subject subject = SecurityUtils.getSubject();
        // Requires a logged-in subject, because the principal is cast and used right away.
        LoginUser loginUser = (LoginUser) subject.getPrincipal();
        // Set first so that a null params still yields a body carrying loginName.
        json.put("loginName", loginUser.getUsername());

        if (params == null) {
            return json;
        }
        if (params instanceof JSONObject) {
            json.putAll((JSONObject) params);
            // Set again after putAll so a loginName supplied by the caller cannot override the
            // real user.
            json.put("loginName", loginUser.getUsername());
            //特别注意：这里如果控制器没有特殊处理入参，基础控制器直接透传过去，则 默认页码是从1开始计算。
            if (json.containsKey("pageNo")) {
                Integer pageNo = json.getInteger("pageNo");
                // Converts page 3 to page 2; a value of 0 or below is passed on unchanged.
                if (pageNo != null && pageNo > 0) {
                    json.put("pageNo", pageNo - 1);
                }
            }
            return json;
        }
        //如果传入对象，通过反射进行获取请求参数
        Class<?> clazz = params.getClass();
        // Walks up to Object, so a superclass field with the same name as a subclass field
        // overwrites the subclass value; null fields are skipped.
        while (clazz != null) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true); // 设置私有字段可访问
                try {
                    Object value = field.get(params);
                    if (value != null) {
                        // 特殊处理：如果是 pageNo 则减1
                        if ("pageNo".equals(field.getName()) && value instanceof Number) {
                            int pageNo = ((Number) value).intValue();
                            // Unlike the JSONObject branch, page 1 and anything 0 or below both
                            // become 0.
                            json.put("pageNo", (pageNo > 0) ? (pageNo - 1) : 0);
                        } else {
                            json.put(field.getName(), value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new JeecgBootException("获取请求参数异常");
                }
            }
            // 向上追溯父类字段
            clazz = clazz.getSuperclass();
        }
        // Keeps a field named loginName from replacing the current user.
        json.put("loginName", loginUser.getUsername());
        return json;
    }
    protected Result unPacking(JSONObject resp) {
        if (resp == null) {
            return Result.error("请求服务超时，请重试。");
        }
        // Unboxes to int, so a reply without code fails here.
        int code = resp.getInteger("code");
        String msg = resp.getString("msg");
        JSONObject data = resp.getJSONObject("data");
        // The data object becomes the result as is, even when it is null.
        if (code == 10000) {
            return Result.OK(data);
        } else {
            return Result.error(msg);
        }
    }

    /**
     * 将json中的分页以及list转为指定类型的分页对象
     *
     * @param resp    响应json对象
     * @param listKey records对应的json key
     * @param clazz   要封装的类名
     */
    protected <T> Result<IPage<T>> unPackingPage(JSONObject resp, String listKey, Class<T> clazz, long pageNo, long pageSize) {
        if (resp == null) {
            return Result.error("请求服务超时，请重试。");
        }
        int code = resp.getInteger("code");
        String msg = resp.getString("msg");
        if (code != 10000) {
            return Result.error(msg);
        }
        JSONObject data = resp.getJSONObject("data");
        JSONArray listArray = data.getJSONArray(listKey);
        // Re-serializes the array so fastjson can map each element to clazz.
        List<T> records = JSON.parseArray(listArray.toJSONString(), clazz);
        //总数固定为10000
        long total = 10000;
        // The total is not read from the reply, so with pageSize 10 the page reports 1000 pages.
        // pageNo is used exactly as the caller passes it.
        Page<T> page = new Page<>(pageNo, pageSize);
        page.setTotal(total);
        page.setRecords(records);
        Result<IPage<T>> result = new Result<>();
        result.setSuccess(true);
        result.setResult(page);
        return result;
    }
}
