package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * @Description: 表数据
 */
@Data
public class CardData {

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 值
	 */
	private String value;


	/**
	 * 数量
	 */
	private long count;

	/**
	 * 对应数据列表
	 */
	private List<DesignFormData> dataList;

}
