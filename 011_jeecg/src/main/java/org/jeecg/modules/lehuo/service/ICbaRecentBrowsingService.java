package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaRecentBrowsing;

/**
 * <p>
 * 用户最近浏览表 服务类
 * </p>
 *
 */
public interface ICbaRecentBrowsingService extends IService<CbaRecentBrowsing> {

    /**
     * 设置为已浏览
     * @param fileId
     */
    void setViewed(String fileId);
}
