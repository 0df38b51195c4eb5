/*
 * Declares the big-screen service on top of the MyBatis-Plus generic service. It offers a filtered
 * list with or without paging, and a sync that pulls screens from a remote listing into local
 * storage.
 */
package org.jeecg.modules.jmreport.bigscreen.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;

public interface IBigScreenService extends IService<BigScreen> {
    
    /**
     * 无分页查询列表
     * @param bigScreen
     *
     * @return
     */
    List<BigScreen> queryList(BigScreen bigScreen);

    /**
     * 分页查询列表
     * @param bigScreen
     * @param page
     * @return
     */
    IPage<BigScreen> queryList(IPage<BigScreen> page, BigScreen bigScreen);

    /**
     * 同步线上大屏
     * @return
     */
    JSONObject syncOnlineReport();
}
