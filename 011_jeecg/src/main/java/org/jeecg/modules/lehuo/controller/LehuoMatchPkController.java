/*
 * Serves REST endpoints under /lehuo/match/pk for LehuoMatchPk records: paged listing, add, edit,
 * delete, batch delete, lookup by id, and Excel export and import through the JeecgController
 * base. The paged list goes beyond plain CRUD. For each returned record it loads the matching
 * LehuoPkTemp, LehuoPkRule and LehuoPkLas through three more injected services and attaches them
 * before replying. Adding a record requires both tempId and ruleId. The other handlers forward
 * directly to the LehuoMatchPk service and wrap its outcome in a Result.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoMatchPk;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.service.ILehuoMatchPkService;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 赛事PK
 */
@Api(tags = "赛事PK")
@RestController
@RequestMapping("/lehuo/match/pk")
public class LehuoMatchPkController extends JeecgController<LehuoMatchPk, ILehuoMatchPkService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchPkController.class);
	/**
	 * The temp, rule and las services below are used only by queryPageList, to fill in each listed
	 * record's related objects.
	 */
	@Autowired
	private ILehuoMatchPkService lehuoMatchPkService;
	@Autowired
	private ILehuoPkTempService lehuoPkTempService;
	@Autowired
	private ILehuoPkRuleService lehuoPkRuleService;
	@Autowired
	private ILehuoPkLasService lehuoPkLasService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchPk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("赛事PK-分页列表查询")
	@ApiOperation(value = "赛事PK-分页列表查询", notes = "赛事PK-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchPk lehuoMatchPk,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "100") Integer pageSize,
								   HttpServletRequest req) {
		// Filters come from both the bound entity fields and the raw request parameter map.
		QueryWrapper<LehuoMatchPk> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchPk, req.getParameterMap());
		// The default page size here is 100 rather than 10. A call without paging parameters can
		// return up to 100 records, and each one triggers three further lookups below.
		Page<LehuoMatchPk> page = new Page<LehuoMatchPk>(pageNo, pageSize);
		//关闭count sql优化
		page.setOptimizeCountSql(false);
		// With count optimisation switched off, MyBatis-Plus counts over the whole generated query
		// instead of rewriting it, so the total matches what the query generator built.
		IPage<LehuoMatchPk> pageList = lehuoMatchPkService.page(page, queryWrapper);
		
		// These are the page's own record objects, so setting fields on them below changes what is
		// serialised in the response.
		List<LehuoMatchPk> records = pageList.getRecords();
		// ObjectUtil.isNotEmpty already rejects a null or empty list. An empty page skips the loop
		// and is returned as it is.
		if(ObjectUtil.isNotEmpty(records) && records.size() > 0){
			for (LehuoMatchPk record : records) {
				// Each related row is looked up by the id stored on the record. When no row
				// matches, getById gives null, and that null is attached unchanged.
				LehuoPkTemp lehuoPkTemp = lehuoPkTempService.getById(record.getTempId());
				LehuoPkRule lehuoPkRule = lehuoPkRuleService.getById(record.getRuleId());
				LehuoPkLas lehuoPkLas = lehuoPkLasService.getById(record.getLasId());
				// Attaching the loaded temp, rule and las objects lets the client read them from
				// each record without separate requests.
				record.setTemp(lehuoPkTemp);
				record.setRule(lehuoPkRule);
				record.setLas(lehuoPkLas);
			}

		}
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchPk
	 * @return
	 */
	@AutoLog("赛事PK-添加")
	@ApiOperation(value = "赛事PK-添加", notes = "赛事PK-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchPk lehuoMatchPk) {
		// Both checks run before anything is saved and return the same generic error text, so the
		// response does not say which of tempId or ruleId was missing or empty.
		if(StringUtils.isEmpty(lehuoMatchPk.getTempId())){
			return Result.error("网络错误，请刷新后重试！");
		}
		if(StringUtils.isEmpty(lehuoMatchPk.getRuleId())){
			return Result.error("网络错误，请刷新后重试！");
		}
		// lasId has no such check, so a record may be saved without it.
		lehuoMatchPkService.save(lehuoMatchPk);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchPk
	 * @return
	 */
	@AutoLog("赛事PK-编辑")
	@ApiOperation(value = "赛事PK-编辑", notes = "赛事PK-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchPk lehuoMatchPk) {
		// Edit applies neither the tempId nor the ruleId check. The id in the body selects the row
		// to update.
		lehuoMatchPkService.updateById(lehuoMatchPk);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("赛事PK-通过id删除")
	@ApiOperation(value = "赛事PK-通过id删除", notes = "赛事PK-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		lehuoMatchPkService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("赛事PK-批量删除")
	@ApiOperation(value = "赛事PK-批量删除", notes = "赛事PK-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Example: ids "1,2,3" becomes the list ["1","2","3"]. A trailing comma adds no empty id,
		// because String.split drops trailing empty pieces.
		this.lehuoMatchPkService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("赛事PK-通过id查询")
	@ApiOperation(value = "赛事PK-通过id查询", notes = "赛事PK-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		// This lookup returns the bare record; the temp, rule and las objects are attached only in
		// the paged list.
		LehuoMatchPk lehuoMatchPk = lehuoMatchPkService.getById(id);
		if (lehuoMatchPk == null) {
			// A null from getById means no row has this id, and it is reported as an error instead
			// of an OK with empty data.
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchPk);
	}
	
	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lehuoMatchPk
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoMatchPk lehuoMatchPk) {
		// Export is handled by JeecgController. This handler only binds the filter entity and
		// supplies the class and the title text.
		return super.exportXls(request, lehuoMatchPk, LehuoMatchPk.class, "赛事PK");
	}
	
	/**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		// Import is handled by the base class, which is told to map uploaded rows onto
		// LehuoMatchPk.
		return super.importExcel(request, response, LehuoMatchPk.class);
	}

}
