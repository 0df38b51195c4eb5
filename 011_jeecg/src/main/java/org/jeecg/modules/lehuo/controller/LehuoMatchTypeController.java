/*
 * Serves create, read, update, delete and paged list endpoints for LehuoMatchType records under
 * /lehuo/match/type, plus Excel import and export. Each handler passes the request-bound entity or
 * id straight to the injected ILehuoMatchTypeService and wraps the outcome in a Result. Both list
 * endpoints build their filter with QueryGenerator from the bound entity and the raw request
 * parameters. The public list then adds two fixed equality conditions. Excel work is delegated to
 * JeecgController, which takes the same entity and service types.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchType;
import org.jeecg.modules.lehuo.service.ILehuoMatchTypeService;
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
 * @Description: 赛事类型
 */
@Api(tags="赛事类型")
@RestController
@RequestMapping("/lehuo/match/type")
public class LehuoMatchTypeController extends JeecgController<LehuoMatchType, ILehuoMatchTypeService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchTypeController.class);
	/**
	 * Spring injects the service here, and every handler calls it directly.
	 */
	@Autowired
	private ILehuoMatchTypeService lehuoMatchTypeService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchType
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("赛事类型-分页列表查询")
	@ApiOperation(value="赛事类型-分页列表查询", notes="赛事类型-分页列表查询")
	@GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoMatchType lehuoMatchType,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
    // Filters come from two sources: the fields bound onto lehuoMatchType and the full request
    // parameter map.
    QueryWrapper<LehuoMatchType> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchType, req.getParameterMap());
    // pageNo and pageSize default to 1 and 10 when absent. For example, pageNo=3 with pageSize=10
    // asks for the 21st to 30th rows of the filtered result.
    Page<LehuoMatchType> page = new Page<LehuoMatchType>(pageNo, pageSize);
    // The IPage holds the page's records along with the paging totals, and it is returned inside
    // Result.OK without further changes.
    IPage<LehuoMatchType> pageList = lehuoMatchTypeService.page(page, queryWrapper);
    return Result.OK(pageList);
    }

    /**
	 * 公开 分页列表查询
	 *
	 * @param lehuoMatchType
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("赛事类型-分页列表查询")
	@ApiOperation(value="赛事类型-分页列表查询", notes="赛事类型-分页列表查询")
	@GetMapping(value = "/listPublic")
    public Result<?> queryPageListPublic(LehuoMatchType lehuoMatchType,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
        QueryWrapper<LehuoMatchType> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchType, req.getParameterMap());
        // These two conditions are ANDed onto whatever filters the request supplied, so the
        // results never include rows with a group_code other than 10 or a type other than 101.
        queryWrapper.eq("group_code", 10);
        queryWrapper.eq("type", 101);
        Page<LehuoMatchType> page = new Page<LehuoMatchType>(pageNo, pageSize);
        IPage<LehuoMatchType> pageList = lehuoMatchTypeService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

	/**
	 *   添加
	 *
	 * @param lehuoMatchType
	 * @return
	 */
	@AutoLog("赛事类型-添加")
	@ApiOperation(value="赛事类型-添加", notes="赛事类型-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchType lehuoMatchType) {
		// save inserts the posted entity as a new row. The boolean it returns is not read, so the
		// reply is always the same success text unless an exception escapes.
		lehuoMatchTypeService.save(lehuoMatchType);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param lehuoMatchType
	 * @return
	 */
	@AutoLog("赛事类型-编辑")
	@ApiOperation(value="赛事类型-编辑", notes="赛事类型-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchType lehuoMatchType) {
		// updateById finds the row by the entity's id field, so the body must carry the id of an
		// existing row.
		lehuoMatchTypeService.updateById(lehuoMatchType);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("赛事类型-通过id删除")
	@ApiOperation(value="赛事类型-通过id删除", notes="赛事类型-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// No lookup happens before the delete, so an unknown id still gets the success message.
		lehuoMatchTypeService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("赛事类型-批量删除")
	@ApiOperation(value="赛事类型-批量删除", notes="赛事类型-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids string is split on commas as it stands. "a,b,c" gives three ids, and "a,,b" puts
		// an empty id between the other two. A trailing comma, as in "a,b,", adds nothing, because
		// String.split drops trailing empty strings.
		this.lehuoMatchTypeService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("赛事类型-通过id查询")
	@ApiOperation(value="赛事类型-通过id查询", notes="赛事类型-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchType lehuoMatchType = lehuoMatchTypeService.getById(id);
		// getById gives null for an unknown id, and that is turned into an error Result rather
		// than an OK with no data.
		if(lehuoMatchType==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchType);
	}

  /**
      * 导出excel
   *
   * @param request
   * @param lehuoMatchType
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoMatchType lehuoMatchType) {
      // The bound entity and the label 赛事类型 are passed to the base class, which builds the export
      // for LehuoMatchType.
      return super.exportXls(request, lehuoMatchType, LehuoMatchType.class, "赛事类型");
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
      // The base class parses the upload and saves the rows; this method supplies only the entity
      // type.
      return super.importExcel(request, response, LehuoMatchType.class);
  }

}
