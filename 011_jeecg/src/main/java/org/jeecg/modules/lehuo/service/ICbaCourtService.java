/*
 * MyBatis-Plus service for CbaCourt records, adding a Boolean existence check that takes a name
 * and an excludeId.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaCourt;

/**
 * <p>
 * 标注资源法庭表 服务类
 * </p>
 *
 */
public interface ICbaCourtService extends IService<CbaCourt> {

    Boolean checkExist(String name, String excludeId);

}
