/*
 * Service for form route records, built on the MyBatis-Plus IService: looks up a form's newest
 * route, adds or updates one, and deletes routes by form codes.
 */
package org.jeecg.modules.online.desform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignFormRoute;
import org.springframework.transaction.annotation.Transactional;

/**
 * editById is marked to roll back on any Exception, so a failing add or update is undone.
 */
public interface IDesignFormRouteService extends IService<DesignFormRoute> {

    /**
     * 获取表单最新的路由数据
     *
     * @param desformCode 表单标识
     *
     * @return
     */
    DesignFormRoute getEffectiveRoute(String desformCode);

    /**
     * 添加或者更新路由
     *
     * @param designFormRoute 表单路由数据
     *
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    boolean editById(DesignFormRoute designFormRoute);

    /**
     * 根据表单标识列表删除关联路由
     *
     * @param codes
     *
     * @return
     */
    boolean removeByDesformCodes(Collection<String> codes);
}
