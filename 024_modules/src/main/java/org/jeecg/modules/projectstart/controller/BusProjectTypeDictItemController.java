/*
 * Serves REST endpoints under /busProjectTypeDictItem for two record types, BusProjectTypeDictItem
 * and BusProjectTypeDictItemSc, each read and written through its own injected service. Both paged
 * lists drop rows whose del_flag is 1 and sort by xh descending. The single-id delete endpoints do
 * not remove rows; they set del_flag to 1, which hides the rows from the lists. Add and edit stamp
 * a formatted time string and the logged-in user id before saving. Excel export and import are
 * handed to the JeecgController base class and cover BusProjectTypeDictItem only.
 */
package org.jeecg.modules.projectstart.controller;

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
import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItem;
import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItemSc;
import org.jeecg.modules.projectstart.service.IBusProjectTypeDictItemScService;
import org.jeecg.modules.projectstart.service.IBusProjectTypeDictItemService;
import org.jeecg.modules.system.util.CommonDateUtil;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 项目类型字典明细
 */
@Api(tags = "项目类型字典明细")
@RestController
@RequestMapping("/busProjectTypeDictItem")
public class BusProjectTypeDictItemController extends JeecgController<BusProjectTypeDictItem, IBusProjectTypeDictItemService> {

	private static final Logger log = LoggerFactory.getLogger(BusProjectTypeDictItemController.class);
	
	@Autowired
	private IBusProjectTypeDictItemService busProjectTypeDictItemService;
	@Autowired
    private IBusProjectTypeDictItemScService busProjectTypeDictItemScService;
	/**
	 * 分页列表查询
	 *
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细-分页列表查询")
	@ApiOperation(value="项目类型字典明细-分页列表查询", notes="项目类型字典明细-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusProjectTypeDictItem busProjectTypeDictItem,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
		// QueryGenerator builds conditions from the bound entity fields and the raw request
		// parameters. The del_flag filter and xh ordering are added after it, so they apply
		// whatever filters the client sends.
		QueryWrapper<BusProjectTypeDictItem> queryWrapper = QueryGenerator.initQueryWrapper(busProjectTypeDictItem, req.getParameterMap());
		// Pages are 1-based. With pageNo=2 and pageSize=10, the service returns rows 11 to 20 of
		// the filtered, ordered set, together with the total count.
		Page<BusProjectTypeDictItem> page = new Page<BusProjectTypeDictItem>(pageNo, pageSize);
		// Filters out rows marked deleted by the delete endpoint, which sets del_flag to 1.
		queryWrapper.eq("del_flag", 0);
		queryWrapper.orderByDesc("xh");
		IPage<BusProjectTypeDictItem> pageList = busProjectTypeDictItemService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	/**
	 * 项目类型字典明细（三级）-分页列表查询
	 *
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细（三级）-分页列表查询")
	@ApiOperation(value="项目类型字典明细（三级）-分页列表查询", notes="项目类型字典明细（三级）-分页列表查询")
	@GetMapping(value = "/itemList")
	public Result<?> queryPageItemList(BusProjectTypeDictItemSc busProjectTypeDictItemSc,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
		// Same flow as /list, but against the BusProjectTypeDictItemSc service: client filters
		// first, then del_flag 0, then xh descending.
		QueryWrapper<BusProjectTypeDictItemSc> queryWrapper = QueryGenerator.initQueryWrapper(busProjectTypeDictItemSc, req.getParameterMap());
		Page<BusProjectTypeDictItemSc> page = new Page<BusProjectTypeDictItemSc>(pageNo, pageSize);
		queryWrapper.eq("del_flag", 0);
		queryWrapper.orderByDesc("xh");
		IPage<BusProjectTypeDictItemSc> pageList = busProjectTypeDictItemScService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	
	/**
	 * 添加
	 *
	 * @param busProjectTypeDictItem
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细-添加")
	@ApiOperation(value="项目类型字典明细-添加", notes="项目类型字典明细-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusProjectTypeDictItem busProjectTypeDictItem) {
		// Without del_flag 0, the new row would not match the del_flag = 0 filter in /list and
		// would never be listed.
		busProjectTypeDictItem.setDelFlag(0);
		// The creation time is stored as a string in the pattern given here, taken from the server
		// clock at save time.
		busProjectTypeDictItem.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busProjectTypeDictItem.setCreateUser(LoginUtil.getLoginUserId());
		busProjectTypeDictItemService.save(busProjectTypeDictItem);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busProjectTypeDictItem
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细-编辑")
	@ApiOperation(value="项目类型字典明细-编辑", notes="项目类型字典明细-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusProjectTypeDictItem busProjectTypeDictItem) {
		// updateById matches the row by the id carried in the request body. This path does not
		// change del_flag, so an edit cannot restore a soft-deleted row.
		busProjectTypeDictItem.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busProjectTypeDictItem.setUpdateUser(LoginUtil.getLoginUserId());
		busProjectTypeDictItemService.updateById(busProjectTypeDictItem);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细-通过id删除")
	@ApiOperation(value="项目类型字典明细-通过id删除", notes="项目类型字典明细-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Expects an id that exists. The loaded row is written back with del_flag 1, so it stays
		// in the table but drops out of /list.
		BusProjectTypeDictItem byId = busProjectTypeDictItemService.getById(id);
		byId.setDelFlag(1);
		busProjectTypeDictItemService.updateById(byId);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细-批量删除")
	@ApiOperation(value="项目类型字典明细-批量删除", notes="项目类型字典明细-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated string. For example, "a,b" becomes ["a","b"]. These rows go
		// through removeByIds rather than the del_flag update that the single delete uses.
		this.busProjectTypeDictItemService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目类型字典明细-通过id查询")
	@ApiOperation(value="项目类型字典明细-通过id查询", notes="项目类型字典明细-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// The lookup does not check del_flag, so a soft-deleted row is still returned here.
		BusProjectTypeDictItem busProjectTypeDictItem = busProjectTypeDictItemService.getById(id);
		if(busProjectTypeDictItem==null) {
			// A missing id gives an error Result rather than an OK Result with empty data.
			return Result.error("未找到对应数据");
		}
		return Result.OK(busProjectTypeDictItem);
	}

     /**
      * 添加
      *
      * @param busProjectTypeDictItemSc
      * @return
      */
     @AutoLog(value = "项目类型字典明细（三级）-添加")
     @ApiOperation(value="项目类型字典明细（三级）-添加", notes="项目类型字典明细（三级）-添加")
     @PostMapping(value = "/addItemSc")
     public Result<?> addItemSc(@RequestBody BusProjectTypeDictItemSc busProjectTypeDictItemSc) {
          // Sets del_flag 0 so the new row appears in /itemList, which only returns del_flag 0
          // rows.
          busProjectTypeDictItemSc.setDelFlag(0);
          busProjectTypeDictItemSc.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
          busProjectTypeDictItemSc.setCreateUser(LoginUtil.getLoginUserId());
          busProjectTypeDictItemScService.save(busProjectTypeDictItemSc);
          return Result.OK("添加成功！");
     }

     /**
      * 编辑
      *
      * @param busProjectTypeDictItemsc
      * @return
      */
     @AutoLog(value = "项目类型字典明细（三级）-编辑")
     @ApiOperation(value="项目类型字典明细（三级）-编辑", notes="项目类型字典明细（三级）-编辑")
     @PutMapping(value = "/editItemSc")
     public Result<?> editItemSc(@RequestBody BusProjectTypeDictItemSc busProjectTypeDictItemsc) {
          // Stamps the update time and user the same way as edit, then updates the
          // BusProjectTypeDictItemSc row matched by its id.
          busProjectTypeDictItemsc.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
          busProjectTypeDictItemsc.setUpdateUser(LoginUtil.getLoginUserId());
          busProjectTypeDictItemScService.updateById(busProjectTypeDictItemsc);
          return Result.OK("编辑成功!");
     }

     /**
      * 通过id删除
      *
      * @param id
      * @return
      */
     @AutoLog(value = "项目类型字典明细（三级）-通过id删除")
     @ApiOperation(value="项目类型字典明细（三级）-通过id删除", notes="项目类型字典明细（三级）-通过id删除")
     @DeleteMapping(value = "/deleteItemSc")
     public Result<?> deleteItemSc(@RequestParam(name="id",required=true) String id) {
          // Soft delete for the BusProjectTypeDictItemSc table. It expects an existing id and sets
          // del_flag 1 so the row drops out of /itemList.
          BusProjectTypeDictItemSc byId = busProjectTypeDictItemScService.getById(id);
          byId.setDelFlag(1);
          busProjectTypeDictItemScService.updateById(byId);
          return Result.OK("删除成功!");
     }

    /**
    * 导出excel
    *
    * @param request
    * @param busProjectTypeDictItem
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusProjectTypeDictItem busProjectTypeDictItem) {
        // The base class builds the spreadsheet from the bound entity and the request, using the
        // given title. It exports BusProjectTypeDictItem rows only.
        return super.exportXls(request, busProjectTypeDictItem, BusProjectTypeDictItem.class, "项目类型字典明细");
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
     // The base class reads the uploaded spreadsheet and saves its rows as BusProjectTypeDictItem.
     return super.importExcel(request, response, BusProjectTypeDictItem.class);
  }

}
