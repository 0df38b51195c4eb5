package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItem;
import org.jeecg.modules.projectstart.mapper.BusProjectTypeDictItemMapper;
import org.jeecg.modules.projectstart.service.IBusProjectTypeDictItemService;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目类型第二层
 */
@Service
public class BusProjectTypeDictItemServiceImpl extends ServiceImpl<BusProjectTypeDictItemMapper, BusProjectTypeDictItem> implements IBusProjectTypeDictItemService {

}
