/*
 * Serves create, read, update and delete for FeeRecord rows under /lehuo/feeRecord. Listing,
 * adding, editing, deleting and lookup call the injected service's generic MyBatis-Plus methods
 * directly. Excel export and import delegate to JeecgController, whose type parameters tie it to
 * FeeRecord and its service. The paged list sets no ordering, unlike the fairway list, so rows
 * come back in whatever order the query returns them.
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
import org.jeecg.modules.lehuo.entity.FeeRecord;
import org.jeecg.modules.lehuo.service.ILehuoFeeRecordService;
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
 * @Description: 费用记录
 */
@Api(tags="费用记录")
@RestController
@RequestMapping("/lehuo/feeRecord")
public class LehuoFeeRecordController extends JeecgController<FeeRecord, ILehuoFeeRecordService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoFeeRecordController.class);
	
	/**
	 * Every endpoint written here calls this service directly. Export and import go through the
	 * base class instead.
	 */
	@Autowired
	private ILehuoFeeRecordService feeRecordService;
	
	/**
	 * 分页列表查询
	 *
	 * @param feeRecord
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "费用记录-分页列表查询")
	@ApiOperation(value="费用记录-分页列表查询", notes="费用记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(FeeRecord feeRecord,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built the same way as the fairway list: bound entity fields plus raw
		// request parameters.
		QueryWrapper<FeeRecord> queryWrapper = QueryGenerator.initQueryWrapper(feeRecord, req.getParameterMap());
		// The defaults give page 1 of 10 rows. For example, pageNo=3 and pageSize=20 asks for rows
		// 41 to 60.
		Page<FeeRecord> page = new Page<FeeRecord>(pageNo, pageSize);
		//关闭count语句优化
		page.setOptimizeCountSql(false);
		// The returned IPage carries the records together with the total count of all matching
		// rows.
		IPage<FeeRecord> pageList = feeRecordService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param feeRecord
	 * @return
	 */
	@AutoLog(value = "费用记录-添加")
	@ApiOperation(value="费用记录-添加", notes="费用记录-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody FeeRecord feeRecord) {
		// The body is inserted as given. This method validates nothing and does not check for
		// duplicates.
		feeRecordService.save(feeRecord);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param feeRecord
	 * @return
	 */
	@AutoLog(value = "费用记录-编辑")
	@ApiOperation(value="费用记录-编辑", notes="费用记录-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody FeeRecord feeRecord) {
		// The row to update is chosen by the id inside the body. The boolean result is ignored, so
		// OK comes back even if no row matched.
		feeRecordService.updateById(feeRecord);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "费用记录-通过id删除")
	@ApiOperation(value="费用记录-通过id删除", notes="费用记录-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes by primary key. OK is returned whether or not a row existed for this id.
		feeRecordService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "费用记录-批量删除")
	@ApiOperation(value="费用记录-批量删除", notes="费用记录-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids are split on commas, so "1,2,3" deletes three ids. Trailing commas add no empty
		// id, because String.split drops trailing empty strings.
		this.feeRecordService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "费用记录-通过id查询")
	@ApiOperation(value="费用记录-通过id查询", notes="费用记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing row gives an error result here instead of OK with null data.
		FeeRecord feeRecord = feeRecordService.getById(id);
		if(feeRecord==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(feeRecord);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param feeRecord
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, FeeRecord feeRecord) {
        // The base class handles the query, selection and Excel view. Only the entity class and
        // the title are passed in.
        return super.exportXls(request, feeRecord, FeeRecord.class, "费用记录");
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
        // The base class parses and saves the uploaded sheet as FeeRecord rows.
        return super.importExcel(request, response, FeeRecord.class);
    }

}
