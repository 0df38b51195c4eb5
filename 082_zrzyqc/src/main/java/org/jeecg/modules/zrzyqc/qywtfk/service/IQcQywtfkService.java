/*
 * Service contract for QcQywtfk. It adds upSfsb, keyed by id, to IService's generic operations and
 * passes it through to the mapper.
 */
package org.jeecg.modules.zrzyqc.qywtfk.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.zrzyqc.qywtfk.entity.QcQywtfk;

/**
 * @Description: 企业问题反馈
 */

public interface IQcQywtfkService extends IService<QcQywtfk> {

    void upSfsb(String id);
}
