/*
 * Serves the paged log query by passing the caller's Page to the mapper's join query and putting
 * the returned rows into that same Page.
 */
package org.jeecg.modules.eoa.filemanage.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.eoa.filemanage.entity.EoaFileLog;
import org.jeecg.modules.eoa.filemanage.mapper.EoaFileLogMapper;
import org.jeecg.modules.eoa.filemanage.service.IEoaFileLogService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("eoaFileLogServiceImpl")
public class EoaFileLogServiceImpl extends ServiceImpl<EoaFileLogMapper, EoaFileLog> implements IEoaFileLogService {
    @Autowired
    private EoaFileLogMapper eoaFileLogMapper;

    @Override
    public Page<EoaFileLog> queryFileLogPage(Page<EoaFileLog> page, String id) {
        // setRecords returns the page itself, so the caller gets back the object it passed,
        // holding the rows and any paging values the query set on it.
        return page.setRecords(eoaFileLogMapper.queryEoaFileLog(page, id));
    }
}
