/*
 * Builds the paged site-group search. Each non-blank filter adds a substring condition, and the
 * newest updates come first.
 */
package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.htvideo.entity.HtSiteGroup;
import org.jeecg.modules.htvideo.mapper.HtSiteGroupMapper;
import org.jeecg.modules.htvideo.service.IHtSiteGroupService;
import org.springframework.stereotype.Service;

/**
 * @Description: 站群管理
 */
@Service
public class HtSiteGroupServiceImpl extends ServiceImpl<HtSiteGroupMapper, HtSiteGroup> implements IHtSiteGroupService {

    @Override
    public IPage<HtSiteGroup> querySiteGroupList(Page<HtSiteGroup> page, String channelName, String siteName, String domainName) {
        // Conditions added to one wrapper are joined with AND, so a row must match every filter
        // given.
        LambdaQueryWrapper<HtSiteGroup> queryWrapper = new LambdaQueryWrapper<>();
        // isNotBlank skips null, empty and whitespace-only filters, so with no filters every row
        // is returned.
        if (StringUtils.isNotBlank(channelName)) {
            // like puts wildcards on both sides, so "abc" matches "xabcy".
            queryWrapper.like(HtSiteGroup::getChannelName, channelName);
        }
        if (StringUtils.isNotBlank(siteName)) {
            queryWrapper.like(HtSiteGroup::getSiteName, siteName);
        }
        if (StringUtils.isNotBlank(domainName)) {
            queryWrapper.like(HtSiteGroup::getDomainName, domainName);
        }
        queryWrapper.orderByDesc(HtSiteGroup::getUpdateTime);
        // The page number and page size come from the caller's Page object.
        return this.page(page, queryWrapper);
    }
}
