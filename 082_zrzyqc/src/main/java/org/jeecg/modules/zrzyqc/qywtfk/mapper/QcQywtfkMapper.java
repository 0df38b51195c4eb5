/*
 * MyBatis-Plus mapper for QcQywtfk. It keeps BaseMapper's generic CRUD and adds one statement,
 * upSfsb, which takes a record id.
 */
package org.jeecg.modules.zrzyqc.qywtfk.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.zrzyqc.qywtfk.entity.QcQywtfk;

/**
 * @Description: 企业问题反馈
 */
public interface QcQywtfkMapper extends BaseMapper<QcQywtfk> {

    void upSfsb(String id);
}
