package org.jeecg.modules.documents.failDocument.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.documents.failDocument.entity.SyFailDocument;

/**
 * 失败单据汇总表: the documents the ERP refused.
 */
public interface SyFailDocumentMapper extends BaseMapper<SyFailDocument> {
}
