/*
 * Serves read-only query endpoints for the party A contract ledger, scoped to the logged-in user's
 * department. Both endpoints overwrite the department code on the bound filter entity with the
 * login org code before calling the service, so a client-supplied department is ignored.
 * queryTitle passes a Page built from pageNo and pageSize to pageByParams but returns a plain List
 * of TitleBean. queryPageList returns a Page whose rows are maps, produced by pageByParamsPage.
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
import org.jeecg.modules.standingBook.entity.PartyAContractAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;
import org.jeecg.modules.standingBook.service.IPartyAContractAccountService;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 甲方合同台账
 */
@Api(tags="甲方合同台账")
@RestController
@RequestMapping("/partyAContractAccount")
public class PartyAContractAccountController extends JeecgController<PartyAContractAccount, IPartyAContractAccountService> {
	private static final Logger log = LoggerFactory.getLogger(PartyAContractAccountController.class);

	/**
	 * Ledger service that supplies both the title list and the map-row page.
	 */
	@Autowired
	private IPartyAContractAccountService iPartyAContractAccountService;

	/**
	 * 分页列表查询  title
	 *
	 * @param partyAContractAccount
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "分页列表查询其 title")
	@ApiOperation(value="分页列表查询其 title", notes="分页列表查询其 title")
	@GetMapping(value = "/queryTitle")
	public Result<?> queryTitle(PartyAContractAccount partyAContractAccount,
									@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									HttpServletRequest req) {

		Result<List<TitleBean>> result = new Result<List<TitleBean>>();
		// This Page only carries pageNo and pageSize to the service. The response holds the list
		// that pageByParams returns, not this page.
		Page<PartyAContractAccount> pageList = new Page<PartyAContractAccount>(pageNo, pageSize);
		// Forced to the caller's org code so the title query stays within that department,
		// whatever the request sent.
		partyAContractAccount.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
		List<TitleBean> lpageList = iPartyAContractAccountService.pageByParams(pageList, partyAContractAccount);
		result.setSuccess(true);
		result.setResult(lpageList);
		return result;
	}
	
	/**
	 * 分页列表查询
	 *
	 * @param partyAContractAccount
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "甲方合同台账-分页列表查询")
	@ApiOperation(value="甲方合同台账-分页列表查询", notes="甲方合同台账-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(PartyAContractAccount partyAContractAccount,
								@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								HttpServletRequest req) {
		Result<Page<Map>> result = new Result<Page<Map>>();
		// Rows are untyped maps. With the defaults the service is asked for page 1 of 10 rows.
		Page<Map> pageList = new Page<Map>(pageNo, pageSize);
		// Scoped to the caller's department in the same way as queryTitle.
		partyAContractAccount.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
		// The page returned by pageByParamsPage replaces the empty one built above and becomes the
		// result body.
		pageList = iPartyAContractAccountService.pageByParamsPage(pageList, partyAContractAccount);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

}
