/*
 * Reads the child rows that belong to one main record, looked up by the main record's id.
 */
package org.jeecg.modules.zfjd.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.zfjd.entity.TabZfjdZgdbZrr;

/**
 * @Description: 执法监督-整改督办
 */
public interface ITabZfjdZgdbZrrService extends IService<TabZfjdZgdbZrr> {

	public List<TabZfjdZgdbZrr> selectByMainId(String mainId);
}
