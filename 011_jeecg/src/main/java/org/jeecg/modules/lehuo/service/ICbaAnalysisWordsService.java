package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaAnalysisWords;

/**
 * @Description: 词组字典管理
 */
public interface ICbaAnalysisWordsService extends IService<CbaAnalysisWords> {

}
