/*
 * Declares the service for PartyBContractAccount data. One query returns TitleBean items and one
 * returns a paged Map result.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.standingBook.entity.PartyBContractAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;

/**
 * @Description: 乙方台账
 */
public interface IPartyBContractAccountService extends IService<PartyBContractAccount> {

	/**
	 * Takes a Page but returns a List of TitleBean, not a Page.
	 */
	public List<TitleBean> pageByParams(Page<PartyBContractAccount> page, PartyBContractAccount bc);

	/**
	 * Returns Map rows and takes no whereSql string, unlike the mapper method it shares a name
	 * with.
	 */
	Page<Map> pageByParamsPage(Page<Map> page, PartyBContractAccount bc);
}
