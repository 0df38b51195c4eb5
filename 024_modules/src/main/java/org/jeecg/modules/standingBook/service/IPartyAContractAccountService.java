/*
 * Declares the service for PartyAContractAccount data. One query returns TitleBean items and one
 * returns a paged Map result.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.standingBook.entity.PartyAContractAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;

/**
 * @Description: 甲方合同台账
 */
public interface IPartyAContractAccountService extends IService<PartyAContractAccount> {

	/**
	 * Although it takes a Page, it returns a List of TitleBean rather than a Page.
	 */
	public List<TitleBean> pageByParams(Page<PartyAContractAccount> page, PartyAContractAccount bc);

    /**
     * Rows come back as Maps; the mapper's whereSql argument is not part of this signature.
     */
    Page<Map> pageByParamsPage(Page<Map> page,PartyAContractAccount bc);
}
