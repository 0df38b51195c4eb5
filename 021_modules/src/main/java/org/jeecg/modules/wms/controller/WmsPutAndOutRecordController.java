/*
 * Serves REST endpoints under /wms/wmsPutAndOutRecord for WmsPutAndOutRecord rows: a paged,
 * filtered list, add, edit, single and batch delete, lookup by id, and Excel export and import.
 * Each data endpoint forwards straight to the injected record service with no further logic. The
 * Excel endpoints delegate to the inherited JeecgController helpers, with WmsPutAndOutRecord as
 * the row type. Add, edit, the deletes, export and import each require a
 * wms:wms_put_and_out_record permission, while the list and lookup by id carry none.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.WmsPutAndOutRecord;
import org.jeecg.modules.wms.service.IWmsPutAndOutRecordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 出入库流水表
 */
@Api(tags = "出入库流水表")
@RestController
@RequestMapping("/wms/wmsPutAndOutRecord")
public class WmsPutAndOutRecordController extends JeecgController<WmsPutAndOutRecord, IWmsPutAndOutRecordService> {

	private final static Logger log = LoggerFactory.getLogger(WmsPutAndOutRecordController.class);

	/**
	 * The service type that the base controller is parameterized with; every data endpoint here
	 * calls it directly.
	 */
	@Autowired
	private IWmsPutAndOutRecordService wmsPutAndOutRecordService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsPutAndOutRecord
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="出入库流水表-分页列表查询", notes="出入库流水表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsPutAndOutRecord>> queryPageList(WmsPutAndOutRecord wmsPutAndOutRecord,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from both the bound entity fields and the raw request parameter
		// map, merged into one query wrapper.
		QueryWrapper<WmsPutAndOutRecord> queryWrapper = QueryGenerator.initQueryWrapper(wmsPutAndOutRecord, req.getParameterMap());
		// MyBatis-Plus pages are 1-based: pageNo 2 with pageSize 10 covers rows 11 to 20 of the
		// filtered result.
		Page<WmsPutAndOutRecord> page = new Page<WmsPutAndOutRecord>(pageNo, pageSize);
		IPage<WmsPutAndOutRecord> pageList = wmsPutAndOutRecordService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsPutAndOutRecord
	 * @return
	 */
	@AutoLog(value = "出入库流水表-添加")
	@ApiOperation(value="出入库流水表-添加", notes="出入库流水表-添加")
	@RequiresPermissions("wms:wms_put_and_out_record:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsPutAndOutRecord wmsPutAndOutRecord) {
		// The save result is ignored, so the success text is returned whenever no exception is
		// thrown.
		wmsPutAndOutRecordService.save(wmsPutAndOutRecord);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsPutAndOutRecord
	 * @return
	 */
	@AutoLog(value = "出入库流水表-编辑")
	@ApiOperation(value="出入库流水表-编辑", notes="出入库流水表-编辑")
	@RequiresPermissions("wms:wms_put_and_out_record:edit")
	@RequestMapping(value = {"/edit"}, method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsPutAndOutRecord wmsPutAndOutRecord) {
		// The update targets the row with the entity's id. Its boolean result is not checked, so
		// an unmatched id still reports success.
		wmsPutAndOutRecordService.updateById(wmsPutAndOutRecord);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "出入库流水表-通过id删除")
	@ApiOperation(value="出入库流水表-通过id删除", notes="出入库流水表-通过id删除")
	@RequiresPermissions("wms:wms_put_and_out_record:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		wmsPutAndOutRecordService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "出入库流水表-批量删除")
	@ApiOperation(value="出入库流水表-批量删除", notes="出入库流水表-批量删除")
	@RequiresPermissions("wms:wms_put_and_out_record:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Each comma-separated piece becomes one id: "r1,r2" deletes two rows. Empty pieces
		// between commas, as in "r1,,r2", are passed on as empty ids.
		this.wmsPutAndOutRecordService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="出入库流水表-通过id查询", notes="出入库流水表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsPutAndOutRecord> queryById(@RequestParam(name="id",required=true) String id) {
		WmsPutAndOutRecord wmsPutAndOutRecord = wmsPutAndOutRecordService.getById(id);
		// A null lookup is turned into an error result, so callers never get an OK result with
		// empty data.
		if(wmsPutAndOutRecord==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsPutAndOutRecord);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param wmsPutAndOutRecord
    */
    @RequiresPermissions("wms:wms_put_and_out_record:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsPutAndOutRecord wmsPutAndOutRecord) {
        // The inherited export receives the request, the request-bound entity as the filter, the
        // entity class and a title.
        return super.exportXls(request, wmsPutAndOutRecord, WmsPutAndOutRecord.class, "出入库流水表");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:wms_put_and_out_record:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The inherited import receives the request and response, with WmsPutAndOutRecord as the
        // type to map rows onto.
        return super.importExcel(request, response, WmsPutAndOutRecord.class);
    }

}
