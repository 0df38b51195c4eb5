/*
 * Order body service. ServiceImpl supplies the standard MyBatis-Plus CRUD over SyOrderDataItem,
 * and queryList adds a paged lookup by header id that hands both arguments straight to the mapper.
 */
package org.jeecg.modules.documents.orderData.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;
import org.jeecg.modules.documents.orderData.mapper.SyOrderDataItemMapper;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 订单表体
 */
@Service
public class SyOrderDataItemServiceImpl extends ServiceImpl<SyOrderDataItemMapper, SyOrderDataItem> implements ISyOrderDataItemService {

	/**
	 * This field is injected separately, although ServiceImpl already holds the mapper as
	 * baseMapper. queryList uses this field.
	 */
	@Autowired
    private  SyOrderDataItemMapper syOrderDataItemMapper;

    @Override
    public IPage<SyOrderDataItem> queryList(String syOrderDataId, Page<SyOrderDataItem> page) {

        // The returned page comes from the mapper unchanged, so paging and filtering are decided
        // in its query.
        return syOrderDataItemMapper.queryList(syOrderDataId ,page);
    }
}
