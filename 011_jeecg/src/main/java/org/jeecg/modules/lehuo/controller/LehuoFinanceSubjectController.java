/*
 * Exposes the REST endpoints for finance subjects, the categories that items point to through
 * subjectId. Each endpoint passes straight through to the generic methods of
 * ILehuoFinanceSubjectService. listForTeam is the one call that splits by direction: it asks the
 * service twice, once with LehuoConstant.FINANCE_IN and once with FINANCE_OUT, and returns both
 * lists together. Export and import reuse the JeecgController base with this entity class.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoFinanceSubject;
import org.jeecg.modules.lehuo.service.ILehuoFinanceSubjectService;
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
 * @Description: 账本-收入支出类型
 */
@Api(tags="账本-收入支出类型")
@RestController
@RequestMapping("/lehuo/financeSubject")
public class LehuoFinanceSubjectController extends JeecgController<LehuoFinanceSubject, ILehuoFinanceSubjectService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoFinanceSubjectController.class);
	@Autowired
	private ILehuoFinanceSubjectService lehuoFinanceSubjectService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoFinanceSubject
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-分页列表查询")
	@ApiOperation(value="账本-收入支出类型-分页列表查询", notes="账本-收入支出类型-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoFinanceSubject lehuoFinanceSubject,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the bound entity's fields together with the raw request parameters.
		QueryWrapper<LehuoFinanceSubject> queryWrapper = QueryGenerator.initQueryWrapper(lehuoFinanceSubject, req.getParameterMap());
		Page<LehuoFinanceSubject> page = new Page<LehuoFinanceSubject>(pageNo, pageSize);
		// This turns off MyBatis-Plus's count-SQL optimization, so the page total is counted over
		// the query as it stands.
		page.setOptimizeCountSql(false);
		IPage<LehuoFinanceSubject> pageList = lehuoFinanceSubjectService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 列表查询
	 *
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-列表查询")
	@ApiOperation(value="账本-收入支出类型-列表查询", notes="账本-收入支出类型-列表查询")
	@GetMapping(value = "/listForTeam")
	public Result<?> listForTeam(String teamId) {
		// The same teamId is queried twice, once per direction constant, so the two lists are
		// fetched separately.
		List<LehuoFinanceSubject> listIn = lehuoFinanceSubjectService.listByTeamId(teamId, LehuoConstant.FINANCE_IN);
		List<LehuoFinanceSubject> listOut = lehuoFinanceSubjectService.listByTeamId(teamId, LehuoConstant.FINANCE_OUT);
		// The response map holds exactly two keys, listIn and listOut, each holding a list from
		// the service.
		Map map=new HashMap();
		map.put("listIn",listIn);
		map.put("listOut",listOut);
		return Result.OK(map);
	}

	/**
	 * 添加
	 *
	 * @param lehuoFinanceSubject
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-添加")
	@ApiOperation(value="账本-收入支出类型-添加", notes="账本-收入支出类型-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoFinanceSubject lehuoFinanceSubject) {
		// The subject is saved as sent, with no check on team or direction here.
		lehuoFinanceSubjectService.save(lehuoFinanceSubject);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoFinanceSubject
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-编辑")
	@ApiOperation(value="账本-收入支出类型-编辑", notes="账本-收入支出类型-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoFinanceSubject lehuoFinanceSubject) {
		// updateById matches on the id in the request body; a body without an id matches no row.
		lehuoFinanceSubjectService.updateById(lehuoFinanceSubject);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-通过id删除")
	@ApiOperation(value="账本-收入支出类型-通过id删除", notes="账本-收入支出类型-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The subject is removed by id alone, with no check here on items that still refer to it.
		lehuoFinanceSubjectService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-批量删除")
	@ApiOperation(value="账本-收入支出类型-批量删除", notes="账本-收入支出类型-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids come as one comma-separated string, so "a,b" removes a and b; "a,,b" also passes
		// an empty id, and a trailing comma is dropped by split.
		this.lehuoFinanceSubjectService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "账本-收入支出类型-通过id查询")
	@ApiOperation(value="账本-收入支出类型-通过id查询", notes="账本-收入支出类型-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoFinanceSubject lehuoFinanceSubject = lehuoFinanceSubjectService.getById(id);
		if(lehuoFinanceSubject==null) {
			// An unknown id returns an error result instead of an empty OK.
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoFinanceSubject);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoFinanceSubject
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoFinanceSubject lehuoFinanceSubject) {
        // The base controller builds the spreadsheet from this entity class under the given title.
        return super.exportXls(request, lehuoFinanceSubject, LehuoFinanceSubject.class, "账本-收入支出类型");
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
        // The base controller parses the uploaded file into LehuoFinanceSubject rows.
        return super.importExcel(request, response, LehuoFinanceSubject.class);
    }

}
