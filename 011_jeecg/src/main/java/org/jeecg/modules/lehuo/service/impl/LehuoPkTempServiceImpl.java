/*
 * Stores a template row together with two kinds of child rows, rule rows and course-table rows,
 * each linked to the template through its temp id. Saving inserts the template first so its id is
 * available to stamp on every child. Updating replaces the children wholesale: it deletes them by
 * template id and inserts the given lists. Deleting removes the children before the template. Each
 * public method runs in one transaction, so a failed child insert also rolls back the template
 * write.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;
import org.jeecg.modules.lehuo.mapper.LehuoPkTempLasMapper;
import org.jeecg.modules.lehuo.mapper.LehuoPkTempMapper;
import org.jeecg.modules.lehuo.mapper.LehuoPkTempRuleMapper;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 模板
 */
@Service
public class LehuoPkTempServiceImpl extends ServiceImpl<LehuoPkTempMapper, LehuoPkTemp> implements ILehuoPkTempService {

	@Autowired
	private LehuoPkTempMapper lehuoPkTempMapper;
	@Autowired
	private LehuoPkTempRuleMapper lehuoPkTempRuleMapper;
	@Autowired
	private LehuoPkTempLasMapper lehuoPkTempLasMapper;

	@Override
	@Transactional
	public void saveMain(LehuoPkTemp lehuoPkTemp, List<LehuoPkTempRule> lehuoPkTempRuleList, List<LehuoPkTempLas> lehuoPkTempLasList) {
		// Unset flags default to CommonConstant.NO and an unset seq defaults to 0, so the inserted
		// row has no nulls in these columns; values the caller already set are kept.
		if (lehuoPkTemp.getDelFlag() == null) {
			lehuoPkTemp.setDelFlag(CommonConstant.NO);
		}
		if (lehuoPkTemp.getLasFlag() == null) {
			lehuoPkTemp.setLasFlag(CommonConstant.NO);
		}
		if (lehuoPkTemp.getScoreFlag() == null) {
			lehuoPkTemp.setScoreFlag(CommonConstant.NO);
		}
		if (lehuoPkTemp.getStrokeFlag() == null) {
			lehuoPkTemp.setStrokeFlag(CommonConstant.NO);
		}
		if (lehuoPkTemp.getDonateFlag() == null) {
			lehuoPkTemp.setDonateFlag(CommonConstant.NO);
		}
		if (lehuoPkTemp.getSeq() == null) {
			lehuoPkTemp.setSeq(0);
		}
		// The template must be inserted before its children, because the insert fills in the
		// generated id that each child's temp id is copied from.
		lehuoPkTempMapper.insert(lehuoPkTemp);
		if (lehuoPkTempRuleList != null && lehuoPkTempRuleList.size() > 0) {
			for (LehuoPkTempRule entity : lehuoPkTempRuleList) {
				entity.setTempId(lehuoPkTemp.getId());
				lehuoPkTempRuleMapper.insert(entity);
			}
		}
		if (lehuoPkTempLasList != null && lehuoPkTempLasList.size() > 0) {
			for (LehuoPkTempLas entity : lehuoPkTempLasList) {
				entity.setTempId(lehuoPkTemp.getId());
				lehuoPkTempLasMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional
	public void updateMain(LehuoPkTemp lehuoPkTemp, List<LehuoPkTempRule> lehuoPkTempRuleList, List<LehuoPkTempLas> lehuoPkTempLasList) {
		//1.更新主表数据
		lehuoPkTempMapper.updateById(lehuoPkTemp);

		//2.删除模板PK小场规则-子表数据
		lehuoPkTempRuleMapper.deleteByMainId(lehuoPkTemp.getId());
		//2.删除模板课程表数据-子表数据
		lehuoPkTempLasMapper.deleteByMainId(lehuoPkTemp.getId());

		//3.子表数据重新插入
		if (lehuoPkTempRuleList != null && lehuoPkTempRuleList.size() > 0) {
			// A null or empty list leaves the template with no children of that kind, since the
			// old children were already deleted above.
			for (LehuoPkTempRule entity : lehuoPkTempRuleList) {
				//外键设置
				entity.setTempId(lehuoPkTemp.getId());
				lehuoPkTempRuleMapper.insert(entity);
			}
		}
		if (lehuoPkTempLasList != null && lehuoPkTempLasList.size() > 0) {
			for (LehuoPkTempLas entity : lehuoPkTempLasList) {
				//外键设置
				entity.setTempId(lehuoPkTemp.getId());
				lehuoPkTempLasMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional
	public void delMain(String id) {
		// Children are removed before the template row, and all three deletes commit or roll back
		// together.
		lehuoPkTempRuleMapper.deleteByMainId(id);
		lehuoPkTempLasMapper.deleteByMainId(id);
		lehuoPkTempMapper.deleteById(id);
	}

	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
		// Each id gets the same three deletes as delMain, with toString for the child mappers, and
		// the whole batch shares one transaction.
		for (Serializable id : idList) {
			lehuoPkTempRuleMapper.deleteByMainId(id.toString());
			lehuoPkTempLasMapper.deleteByMainId(id.toString());
			lehuoPkTempMapper.deleteById(id);
		}
	}

}
