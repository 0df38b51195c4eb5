/*
 * Declares the site-group service, which adds one filtered, paged search to the standard
 * MyBatis-Plus CRUD methods.
 */
package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtSiteGroup;

/**
 * @Description: 站群管理
 */
public interface IHtSiteGroupService extends IService<HtSiteGroup> {

    /**
     * Null or blank filters are ignored, and the others are matched as substrings.
     */
    IPage<HtSiteGroup> querySiteGroupList(Page<HtSiteGroup> page, String channelName, String siteName, String domainName);
}
