package org.jeecg.modules.online.desform.datafactory.inter.service;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;

/**
 * Description: 卡片视图数据查询
 */
public interface IDesformCardViewService {

	/**
	 * 后台卡片视图分组
	 * @param designFormCode 表单唯一标识
	 * @param viewCode 视图唯一标识
	 * @param param 查询参数
	 * @return 卡片列表数据
	 * @throws UnsupportedEncodingException
	 */
	List<CardData> queryCardList(String designFormCode, String viewCode, DesformCardExtendParam param) throws UnsupportedEncodingException;
}
