/*
 * A Spring service for CbaAnalysisWords rows that adds no methods of its own; all create, read,
 * update and delete calls come from MyBatis-Plus ServiceImpl through CbaAnalysisWordsMapper.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.CbaAnalysisWords;
import org.jeecg.modules.lehuo.mapper.CbaAnalysisWordsMapper;
import org.jeecg.modules.lehuo.service.ICbaAnalysisWordsService;
import org.springframework.stereotype.Service;

@Service
public class CbaAnalysisWordsServiceImpl extends ServiceImpl<CbaAnalysisWordsMapper, CbaAnalysisWords> implements ICbaAnalysisWordsService {

}
