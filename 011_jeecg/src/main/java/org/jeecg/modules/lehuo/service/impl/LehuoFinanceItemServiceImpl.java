/*
 * Records club income and spending and keeps each team's money total in step with its items.
 * Outflows are stored as negative fees, so the balance is updated by plain addition and
 * subtraction. Edit and delete take the stored fee back off before applying any new one. Each
 * method runs in one transaction, so the balance update and the item write succeed or fail
 * together.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;

import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoFinanceItem;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.mapper.LehuoFinanceItemMapper;
import org.jeecg.modules.lehuo.service.ILehuoFinanceItemService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 俱乐部财务收支
 */
@Service
public class LehuoFinanceItemServiceImpl extends ServiceImpl<LehuoFinanceItemMapper, LehuoFinanceItem> implements ILehuoFinanceItemService {

	@Autowired
	ILehuoTeamService teamService;

	@Override
	@Transactional
	public void addItem(LehuoFinanceItem item) {

		//根据 flag 计算 fee 符号
		if(LehuoConstant.FINANCE_OUT.equals(item.getFlag())) {
			// With flag FINANCE_OUT, a fee of 30 is stored as -30; other flags keep the sign
			// given.
			item.setFee(item.getFee().multiply(new BigDecimal(-1)));
		}
		LehuoTeam team = teamService.getById(item.getTeamId());
		// A team with no money yet counts as 0, so a first income of 50 leaves a balance of 50.
		if(team.getMoney() == null) {
			team.setMoney(BigDecimal.ZERO);
		}
		BigDecimal teamMoney = team.getMoney();
		// + 收入金额
		teamMoney = teamMoney.add(item.getFee());

		//刷新余额
		team.setMoney(teamMoney);
		teamService.updateById(team);

		this.save(item);
	}

	@Override
	@Transactional
	public void editItem(LehuoFinanceItem item) {
		//根据 flag 计算 fee 符号
		if(LehuoConstant.FINANCE_OUT.equals(item.getFlag())) {
			item.setFee(item.getFee().multiply(new BigDecimal(-1)));
		}

		LehuoTeam team = teamService.getById(item.getTeamId());
		if(team.getMoney() == null) {
			team.setMoney(BigDecimal.ZERO);
		}
		BigDecimal teamMoney = team.getMoney();

		// Reads the stored item in order to reverse it: a balance of 70, an old fee of -30 and a
		// new income of 50 give 70 + 30 + 50 = 150.
		LehuoFinanceItem old = this.getById(item.getId());

		//撤销原金额，加上新金额
		teamMoney = teamMoney.subtract(old.getFee());
		teamMoney = teamMoney.add(item.getFee());

		//刷新余额
		team.setMoney(teamMoney);
		teamService.updateById(team);

		this.updateById(item);
	}

	@Override
	@Transactional
	public void deleteItem(String id) {
		// Subtracting the stored signed fee reverses it: removing a -30 outflow from a balance of
		// 70 gives 100.
		LehuoFinanceItem old = this.getById(id);

		LehuoTeam team = teamService.getById(old.getTeamId());
		if(team.getMoney() == null) {
			team.setMoney(BigDecimal.ZERO);
		}
		BigDecimal teamMoney = team.getMoney();
		// - 减去金额
		teamMoney = teamMoney.subtract(old.getFee());
		team.setMoney(teamMoney);

		teamService.updateById(team);

		//删除收支
		this.removeById(id);
	}
}
