package org.jeecg.modules.querymanage.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.querymanage.entity.Querymanage;
import org.jeecg.modules.querymanage.mapper.QuerymanageMapper;
import org.jeecg.modules.querymanage.service.IQuerymanageService;
import org.springframework.stereotype.Service;

/**
 * @Description: querymanage
 */
@Service
public class QuerymanageServiceImpl extends ServiceImpl<QuerymanageMapper, Querymanage> implements IQuerymanageService {
}
