/*
 * Spring service for QcQywtfk that inherits MyBatis-Plus CRUD from ServiceImpl. It forwards upSfsb
 * unchanged to the mapper statement of the same name and adds no checks or transaction handling of
 * its own.
 */
package org.jeecg.modules.zrzyqc.qywtfk.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.zrzyqc.qywtfk.entity.QcQywtfk;
import org.jeecg.modules.zrzyqc.qywtfk.mapper.QcQywtfkMapper;
import org.jeecg.modules.zrzyqc.qywtfk.service.IQcQywtfkService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 企业问题反馈
 */
@Service
public class QcQywtfkServiceImpl extends ServiceImpl<QcQywtfkMapper, QcQywtfk> implements IQcQywtfkService {

    @Autowired
    private QcQywtfkMapper qcQywtfkMapper;

    @Override
    public void upSfsb(String id) {
        qcQywtfkMapper.upSfsb(id);
    }
}
