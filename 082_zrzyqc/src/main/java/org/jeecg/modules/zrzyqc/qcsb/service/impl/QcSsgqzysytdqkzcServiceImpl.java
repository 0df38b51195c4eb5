package org.jeecg.modules.zrzyqc.qcsb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqkzc;
import org.jeecg.modules.zrzyqc.qcsb.mapper.QcSsgqzysytdqkzcMapper;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqkzcService;
import org.springframework.stereotype.Service;

/**
 * @Description: 支持文件下载
 */
@Service
public class QcSsgqzysytdqkzcServiceImpl extends ServiceImpl<QcSsgqzysytdqkzcMapper, QcSsgqzysytdqkzc> implements IQcSsgqzysytdqkzcService {

}
