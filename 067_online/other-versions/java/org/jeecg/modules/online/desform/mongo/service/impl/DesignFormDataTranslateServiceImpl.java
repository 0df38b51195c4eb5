/*
 * Translation service registered as the primary IDesignFormDataTranslateService bean, so it is
 * chosen over other implementations when injected by type. Each of its four methods returns null
 * without reading its arguments, so callers get no translated data, column dictionaries or
 * dictionary text from it.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataTranslateService;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * @desc   数据翻译字典实现类
 */
@Primary
@Service("designFormDataTranslateService")
public class DesignFormDataTranslateServiceImpl implements IDesignFormDataTranslateService {

	private static final Logger log = LoggerFactory.getLogger(DesignFormDataTranslateServiceImpl.class);

	@Override
	public JSONObject translateOneData(DesignForm designForm, DesignFormData designFormData) {
		return null;
	}

	@Override
	public JSONObject translateListData(DesignForm designForm, List<DesignFormData> designFormDataList) {
		return null;
	}

	@Override
	public Map<String, List<DictModel>> translateColumns(List<TranslateItem> translateDataList) {
		return null;
	}

	/**
	 * Returns null for any code and id, so a caller asking for a record with dictionary text
	 * receives no record.
	 */
	@Override
	public DesignFormData getDataWithDictText(String desformCode, String id) {
		return null;
	}

}
