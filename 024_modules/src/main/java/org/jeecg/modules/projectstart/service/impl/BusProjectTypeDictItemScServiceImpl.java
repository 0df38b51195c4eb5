package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItemSc;
import org.jeecg.modules.projectstart.mapper.BusProjectTypeDictItemScMapper;
import org.jeecg.modules.projectstart.service.IBusProjectTypeDictItemScService;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目类型第三层
 */
@Service
public class BusProjectTypeDictItemScServiceImpl extends ServiceImpl<BusProjectTypeDictItemScMapper, BusProjectTypeDictItemSc> implements IBusProjectTypeDictItemScService {

}
