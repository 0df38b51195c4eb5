/*
 * Serves REST endpoints under /lehuo/match/desc for LehuoMatchDesc records: a paged and filtered
 * list, create, update, single and batch delete, lookup by id, and spreadsheet export and import.
 * Each CRUD handler passes its request data straight to the injected ILehuoMatchDescService, whose
 * generic page, save, updateById, removeById, removeByIds and getById come from MyBatis-Plus, and
 * wraps the outcome in a Result. Export and import go through the JeecgController base class,
 * which is parameterised with the same entity and service types. The handlers share no state
 * beyond the service, and none needs another to be called first.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoMatchDesc;
import org.jeecg.modules.lehuo.service.ILehuoMatchDescService;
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
 * @Description: lehuo_match_desc
 */
@Api(tags="lehuo_match_desc")
@RestController
@RequestMapping("/lehuo/match/desc")
public class LehuoMatchDescController extends JeecgController<LehuoMatchDesc, ILehuoMatchDescService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchDescController.class);
	/**
	 * This is the same service type the base class is parameterised with; the CRUD handlers call
	 * it directly, while export and import reach it through the base class.
	 */
	@Autowired
	private ILehuoMatchDescService lehuoMatchDescService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchDesc
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_desc-分页列表查询")
	@ApiOperation(value="lehuo_match_desc-分页列表查询", notes="lehuo_match_desc-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchDesc lehuoMatchDesc,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The conditions are built from two inputs together: the fields Spring bound onto
		// lehuoMatchDesc from the request, and the full raw parameter map of the same request.
		QueryWrapper<LehuoMatchDesc> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchDesc, req.getParameterMap());
		// pageNo starts at 1, so pageNo=2 with pageSize=10 asks for rows 11 to 20 of the filtered
		// result; with no parameters the defaults give the first 10 rows.
		Page<LehuoMatchDesc> page = new Page<LehuoMatchDesc>(pageNo, pageSize);
		// The IPage from the service is returned unchanged, so the client receives its records
		// together with its paging fields.
		IPage<LehuoMatchDesc> pageList = lehuoMatchDescService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchDesc
	 * @return
	 */
	@AutoLog(value = "lehuo_match_desc-添加")
	@ApiOperation(value="lehuo_match_desc-添加", notes="lehuo_match_desc-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchDesc lehuoMatchDesc) {
		// The JSON body is inserted as it arrives, with no field checks in this handler.
		lehuoMatchDescService.save(lehuoMatchDesc);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchDesc
	 * @return
	 */
	@AutoLog(value = "lehuo_match_desc-编辑")
	@ApiOperation(value="lehuo_match_desc-编辑", notes="lehuo_match_desc-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchDesc lehuoMatchDesc) {
		// The row to change is chosen by the id inside the JSON body, because the endpoint takes
		// no separate id parameter.
		lehuoMatchDescService.updateById(lehuoMatchDesc);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_desc-通过id删除")
	@ApiOperation(value="lehuo_match_desc-通过id删除", notes="lehuo_match_desc-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The reply is the same success message whether or not a row matched the id, because the
		// value returned by removeById is not read.
		lehuoMatchDescService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_desc-批量删除")
	@ApiOperation(value="lehuo_match_desc-批量删除", notes="lehuo_match_desc-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated: "a,b,c" becomes [a, b, c]. String.split drops trailing empty
		// pieces, so "a,b," gives [a, b], while "a,,b" keeps an empty id in the middle.
		this.lehuoMatchDescService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_desc-通过id查询")
	@ApiOperation(value="lehuo_match_desc-通过id查询", notes="lehuo_match_desc-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchDesc lehuoMatchDesc = lehuoMatchDescService.getById(id);
		// getById yields null when no row has this id, and that case is answered with an error
		// result instead of an OK result carrying null.
		if(lehuoMatchDesc==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchDesc);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchDesc
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchDesc lehuoMatchDesc) {
        // Besides the request, the base class receives the bound filter entity, the entity class
        // and the title string "lehuo_match_desc" for the export.
        return super.exportXls(request, lehuoMatchDesc, LehuoMatchDesc.class, "lehuo_match_desc");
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
        // The base class handles the upload itself; this controller supplies only the target
        // entity class.
        return super.importExcel(request, response, LehuoMatchDesc.class);
    }

}
