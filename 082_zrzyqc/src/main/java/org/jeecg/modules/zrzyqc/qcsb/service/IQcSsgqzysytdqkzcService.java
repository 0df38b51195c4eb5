package org.jeecg.modules.zrzyqc.qcsb.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqkzc;

/**
 * @Description: 支持文件下载
 */
public interface IQcSsgqzysytdqkzcService extends IService<QcSsgqzysytdqkzc> {

}
