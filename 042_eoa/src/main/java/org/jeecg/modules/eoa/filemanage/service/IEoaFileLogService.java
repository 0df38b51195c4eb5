/*
 * Adds a paged query of one document's logs to the generic MyBatis-Plus CRUD service.
 */
package org.jeecg.modules.eoa.filemanage.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.eoa.filemanage.entity.EoaFileLog;

public interface IEoaFileLogService extends IService<EoaFileLog> {
    Page<EoaFileLog> queryFileLogPage(Page<EoaFileLog> page, String id);
}
