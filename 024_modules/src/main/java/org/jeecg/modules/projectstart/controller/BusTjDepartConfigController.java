/*
 * Serves REST endpoints under /busTjDepartConfig for department configuration records: a
 * department picker list, paged listing, create, update, single and batch delete, and lookup by
 * id. Handlers pass bound entities or ids to the injected IBusTjDepartConfigService and wrap what
 * comes back in a Result. Before saving, create and edit stamp the logged-in user's id from
 * LoginUtil onto the record. Those audit fields therefore reflect the caller, not the request
 * body. Paging goes through the service's own pageByParams rather than a generic query wrapper.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusTjDepartConfig;
import org.jeecg.modules.projectstart.service.IBusTjDepartConfigService;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 统计处的部门配置
 */
@Api(tags="统计处的部门配置")
@RestController
@RequestMapping("/busTjDepartConfig")
public class BusTjDepartConfigController extends JeecgController<BusTjDepartConfig, IBusTjDepartConfigService> {

	/**
	 * Used by queryDepart to record failures and by queryPageList to record paging figures.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusTjDepartConfigController.class);

	@Autowired
	private IBusTjDepartConfigService busTjDepartConfigService;
	
	/**
	 *  可选择部门选框
	 * @return
	 */
	@RequestMapping(value = "/queryDepart", method = RequestMethod.GET)
	public Result<List<Map>> queryDepart() {
		// On any exception the message is logged and this Result is returned with no list set, so
		// the error does not propagate to the caller.
		Result<List<Map>> result = new Result<List<Map>>();
		try {
			// The service returns the departments as generic maps; their keys are whatever the
			// service query produces.
			List<Map> list = busTjDepartConfigService.queryDepart();
			result.setResult(list);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
		}
		return result;
	}
	
	/**
	 * 分页列表查询
	 *
	 * @param busTjDepartConfig
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "统计处的部门配置-分页列表查询")
	@ApiOperation(value="统计处的部门配置-分页列表查询", notes="统计处的部门配置-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusTjDepartConfig busTjDepartConfig,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<BusTjDepartConfig>> result = new Result<Page<BusTjDepartConfig>>();
		// Page number and size default to 1 and 10. pageByParams takes this page and the bound
		// entity as the filter. The page it returns replaces the local one and carries the records
		// and the total.
		Page<BusTjDepartConfig> pageList = new Page<BusTjDepartConfig>(pageNo, pageSize);
		pageList = busTjDepartConfigService.pageByParams(pageList, busTjDepartConfig);
		// Four figures are logged on every list call: current page, page size, rows on this page
		// and total rows. E.g. page 2 of size 10 over 15 rows logs 2, 10, 5, 15.
		log.info("查询当前页："+pageList.getCurrent());
		log.info("查询当前页数量："+pageList.getSize());
		log.info("查询结果数量："+pageList.getRecords().size());
		log.info("数据总数："+pageList.getTotal());
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 *   添加
	 *
	 * @param busTjDepartConfig
	 * @return
	 */
	@AutoLog(value = "统计处的部门配置-添加")
	@ApiOperation(value="统计处的部门配置-添加", notes="统计处的部门配置-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusTjDepartConfig busTjDepartConfig) {
		// Overwrites any createBy sent by the client with the current login user's id before the
		// insert.
		busTjDepartConfig.setCreateBy(LoginUtil.getLoginUserId());
		busTjDepartConfigService.save(busTjDepartConfig);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param busTjDepartConfig
	 * @return
	 */
	@AutoLog(value = "统计处的部门配置-编辑")
	@ApiOperation(value="统计处的部门配置-编辑", notes="统计处的部门配置-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusTjDepartConfig busTjDepartConfig) {
		// Likewise sets updateBy to the caller's id before updateById, which matches on the id in
		// the body.
		busTjDepartConfig.setUpdateBy(LoginUtil.getLoginUserId());
		busTjDepartConfigService.updateById(busTjDepartConfig);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "统计处的部门配置-通过id删除")
	@ApiOperation(value="统计处的部门配置-通过id删除", notes="统计处的部门配置-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		busTjDepartConfigService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "统计处的部门配置-批量删除")
	@ApiOperation(value="统计处的部门配置-批量删除", notes="统计处的部门配置-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated ids, e.g. "x,y" removes two rows. An empty piece between commas, as in
		// "x,,y", is passed on as an empty id.
		this.busTjDepartConfigService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "统计处的部门配置-通过id查询")
	@ApiOperation(value="统计处的部门配置-通过id查询", notes="统计处的部门配置-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusTjDepartConfig busTjDepartConfig = busTjDepartConfigService.getById(id);
		// A missing row yields an error Result instead of an OK carrying null.
		if(busTjDepartConfig==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busTjDepartConfig);
	}

}
