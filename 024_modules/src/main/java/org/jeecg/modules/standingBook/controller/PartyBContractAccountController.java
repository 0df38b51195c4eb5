/*
 * Serves two read-only query endpoints for the party B contract ledger. queryTitle hands a Page
 * built from pageNo and pageSize to pageByParams and returns the resulting TitleBean list as is.
 * queryPageList returns the map-row page produced by pageByParamsPage. The bound entity reaches
 * the service unchanged, and no department code from the login context is set on it here.
 */
package org.jeecg.modules.standingBook.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.standingBook.entity.PartyBContractAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;
import org.jeecg.modules.standingBook.service.IPartyBContractAccountService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 乙方合同台账
 */
@Api(tags="乙方合同台账")
@RestController
@RequestMapping("/partyBContractAccount")
public class PartyBContractAccountController extends JeecgController<PartyBContractAccount, IPartyBContractAccountService>  {
	private static final Logger log = LoggerFactory.getLogger(PartyBContractAccountController.class);

	/**
	 * Ledger service that supplies both the title list and the map-row page.
	 */
	@Autowired
	private IPartyBContractAccountService iPartyBContractAccountService;

	/**
	 * 分页列表查询  title
	 *
	 * @param partyBContractAccount
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "分页列表查询其 title")
	@ApiOperation(value="分页列表查询其 title", notes="分页列表查询其 title")
	@GetMapping(value = "/queryTitle")
	public Result<?> queryTitle(PartyBContractAccount partyBContractAccount,
									@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									HttpServletRequest req) {

		Result<List<TitleBean>> result = new Result<List<TitleBean>>();
		// This Page only carries pageNo and pageSize to the service. The response is the list
		// pageByParams returns, not this page.
		Page<PartyBContractAccount> pageList = new Page<PartyBContractAccount>(pageNo, pageSize);
		List<TitleBean> lpageList = iPartyBContractAccountService.pageByParams(pageList, partyBContractAccount);
		result.setSuccess(true);
		result.setResult(lpageList);
		return result;
	}

	/**
	 * 分页列表查询
	 *
	 * @param partyBContractAccount
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "乙方合同台账-分页列表查询")
	@ApiOperation(value="乙方合同台账-分页列表查询", notes="乙方合同台账-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(PartyBContractAccount partyBContractAccount,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {

		Result<Page<Map>> result = new Result<Page<Map>>();
		// Rows are untyped maps. With the defaults the service is asked for page 1 of 10 rows.
		Page<Map> pageList = new Page<Map>(pageNo, pageSize);
		// The filter fields are exactly those Spring bound from the query string. The returned
		// page replaces the empty one and becomes the result body.
		pageList = iPartyBContractAccountService.pageByParamsPage(pageList, partyBContractAccount);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

}
