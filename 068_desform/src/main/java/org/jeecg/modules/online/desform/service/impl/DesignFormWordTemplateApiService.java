/*
 * Supplies Word template files to callers of the shared API. Both branches look up the template
 * record by file id. Without a form code, the record is returned as stored. With a form code, its
 * template URL is replaced by one the template service builds from the form code, data id, file
 * id, stored URL and process instance id.
 */
package org.jeecg.modules.online.desform.service.impl;

import org.jeecg.common.desform.api.IDesformWordTempApi;
import org.jeecg.common.desform.vo.DesignFormWordTempDataVo;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.mapper.DesignFormWordTemplateMapper;
import org.jeecg.modules.online.desform.service.IDesignFormWordTemplateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 在线表单 word模板 api接口实现
 */
@Service("designFormWordTemplateApiServie")
public class DesignFormWordTemplateApiService implements IDesformWordTempApi {

	@Autowired
	private DesignFormWordTemplateMapper designFormWordTemplateMapper;

	@Autowired
	private IDesignFormWordTemplateService designFormWordTemplateService;

	@Override
	public DesignFormWordTempDataVo getTempFileByFileId(String fileId, String desformCode, String desformDataId, String procInstId) {
		//desformCode为空则调用原wps模版接口
		if (oConvertUtils.isEmpty(desformCode)) {
			return designFormWordTemplateMapper.getTempFileByFileId(fileId);
		} else {
			//否则调用在线表单wps模版接口获取url
			DesignFormWordTempDataVo tempFile = designFormWordTemplateMapper.getTempFileByFileId(fileId);
			// The stored URL is passed in and then overwritten on the same object, so callers only
			// see the generated URL. This branch needs a record to exist for fileId.
			String downUrl = designFormWordTemplateService.genWordTemplateUrl(desformCode, desformDataId, fileId, tempFile.getTemplateUrl(), procInstId);
			tempFile.setTemplateUrl(downUrl);
			return tempFile;
		}
	}
}
