/*
 * Records that the logged-in user viewed a file. It stamps the file's last-view time through the
 * file service, then appends a browsing row. Each call inserts another row; earlier rows for the
 * same user and file are neither updated nor removed.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaRecentBrowsing;
import org.jeecg.modules.lehuo.mapper.CbaRecentBrowsingMapper;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaRecentBrowsingService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 最近观看
 */
@Service
public class CbaRecentBrowsingServiceImpl extends ServiceImpl<CbaRecentBrowsingMapper, CbaRecentBrowsing> implements ICbaRecentBrowsingService {



    @Autowired
    ICbaFileService cbaFileService;
    /**
     * Stamps lastViewTime on the file only if the file exists. The browsing record is saved for
     * the current user with type "file".
     */
    @Override
    public void setViewed(String fileId) {

        // getById yields null for an unknown id, which isNotEmpty rejects, so the update is
        // skipped.
        CbaFile file = cbaFileService.getById(fileId);
        if(ObjectUtil.isNotEmpty(file)){
            file.setLastViewTime(DateUtil.date());
            cbaFileService.updateById(file);
        }
        // A Shiro subject whose principal is a LoginUser must be present, because both the cast
        // and getId depend on it.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        CbaRecentBrowsing entity = new CbaRecentBrowsing();
        // This timestamp is taken separately from the file's lastViewTime, so the two values can
        // differ slightly.
        entity.setBrowsingTime(DateUtil.date());
        entity.setUserId(user.getId());
        entity.setObjectId(fileId);
        entity.setType("file");
        this.save(entity);
    }
}
