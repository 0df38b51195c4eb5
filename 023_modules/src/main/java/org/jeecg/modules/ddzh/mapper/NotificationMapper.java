/*
 * MyBatis-Plus mapper for Notification rows, registered through @Mapper. It adds one paged query
 * that takes a page object, request filters and a user id, each named by @Param for use in its
 * SQL.
 */
package org.jeecg.modules.ddzh.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.ddzh.entity.Notification;
import org.jeecg.modules.message.controller.req.SzptPageReq;

@Mapper
public interface NotificationMapper extends BaseMapper<Notification> {
    /**
     * 获取实战平台分页数据
     */
    IPage<Notification> szptPageList(@Param("page") Page<Notification> page,
                                     @Param("req") SzptPageReq szptPageReq,
                                     @Param("userId") String userId);
}
