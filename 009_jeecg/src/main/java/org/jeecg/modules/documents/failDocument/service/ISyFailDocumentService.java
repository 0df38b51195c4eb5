package org.jeecg.modules.documents.failDocument.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.documents.failDocument.entity.SyFailDocument;

/**
 * 失败单据汇总表
 */
public interface ISyFailDocumentService extends IService<SyFailDocument> {
}
