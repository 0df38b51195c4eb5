package org.jeecg.modules.eoa.file.service.impl;

import org.jeecg.common.easyoa.api.IEasyOaBaseApi;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.service.ISysFilesService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The eoa module's API for other modules: files by id (e.g. the files sent in a chat).
 */
@Service
public class EasyOaBaseApiImpl implements IEasyOaBaseApi {

    @Autowired
    private ISysFilesService sysFilesService;

    @Override
    public String getFileUrl(String fileId) {
        SysFiles file = sysFilesService.getById(fileId);
        return file == null ? null : file.getUrl();
    }
}
