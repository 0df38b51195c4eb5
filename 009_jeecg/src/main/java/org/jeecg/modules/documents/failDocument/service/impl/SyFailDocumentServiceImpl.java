package org.jeecg.modules.documents.failDocument.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.documents.failDocument.entity.SyFailDocument;
import org.jeecg.modules.documents.failDocument.mapper.SyFailDocumentMapper;
import org.jeecg.modules.documents.failDocument.service.ISyFailDocumentService;
import org.springframework.stereotype.Service;

/**
 * 失败单据汇总表
 */
@Service
public class SyFailDocumentServiceImpl extends ServiceImpl<SyFailDocumentMapper, SyFailDocument> implements ISyFailDocumentService {
}
