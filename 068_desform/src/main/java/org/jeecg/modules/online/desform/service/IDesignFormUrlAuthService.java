package org.jeecg.modules.online.desform.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignFormUrlAuth;

/**
 * Access control for public form addresses. The status methods take desformCode and address
 * together, and setAllUrlStatus takes a variable number of status values.
 */
public interface IDesignFormUrlAuthService extends IService<DesignFormUrlAuth> {

    /**
     * 新增表单地址防爆破，初始化默认参数
     *
     * @param desformCode
     *
     * @return
     */
    boolean initialUrlAuth(String desformCode);

    /**
     * 验证提交访问地址是否有效
     *
     * @param desformCode 表单标识
     * @param address     访问地址
     *
     * @return 状态结果
     */
    boolean urlIsPassed(String desformCode, String address);

    /**
     * 获取表单地址的状态
     *
     * @param desformCode 表单标识
     * @param address     访问地址
     *
     * @return 状态结果
     */
    Integer getUrlStatus(String desformCode, String address);

    /**
     * 设置表单地址的状态
     *
     * @param desformCode 表单标识
     * @param address     访问地址
     * @param status      状态结果
     *
     * @return 状态结果
     */
    boolean setUrlStatus(String desformCode, String address, Integer status);

    /**
     * Overload where the caller supplies the row condition and the name of the status column, so
     * the same status can be written to a different field.
     */
    boolean setUrlStatus(LambdaQueryWrapper<DesignFormUrlAuth> updateWrapper, String statusField, Integer status);

    /**
     * 设置表单中所有地址的状态
     *
     * @param desformCode 表单标识
     * @param allStatus   状态结果
     *
     * @return 状态结果
     */
    boolean setAllUrlStatus(String desformCode, Integer... allStatus);

    /**
     * 根据表单标识列表删除关联权限
     *
     * @param desformCodes
     *
     * @return
     */
    boolean removeByDesformCodes(Collection<String> desformCodes);
}
