/*
 * Declares the service contract for paged Remind lists, extending MyBatis-Plus IService. Each
 * method takes the requested Page and a Remind filter, where RemindMapper's first two methods take
 * orgCode and nowTime instead.
 */
package org.jeecg.modules.projectStatistics.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectStatistics.entity.Remind;

public interface RemindService extends IService<Remind> {
    Page<Remind> pageByParams(Page<Remind> page,Remind remind);

    Page<Remind> pageByWdkListParams(Page<Remind> page, Remind remind);

    Page<Remind> pageByYkFpList(Page<Remind> page,Remind remind);

    Page<Remind> pageByYdkList(Page<Remind> page,Remind remind);
}
