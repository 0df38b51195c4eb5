/*
 * REST endpoints under /ht/cloudflare that let a client page, list, add, edit, delete and look up
 * HtCloudFlareRecord rows. Each handler hands its request data straight to the injected
 * IHtCloudFlareRecordService and wraps the outcome in Result.OK. The handlers share no state and
 * can be called in any order. Paging reads filters and page numbers from request parameters, while
 * the by-id and batch handlers read a JSON map body.
 */
package org.jeecg.modules.htvideo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.htvideo.entity.HtCloudFlareRecord;
import org.jeecg.modules.htvideo.service.IHtCloudFlareRecordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * CloudFlare配置 前端控制器
 * </p>
 *
 */
@Api(tags="CloudFlare管理")
@RestController
@RequestMapping("/ht/cloudflare")
public class HtCloudFlareController  {
	 private static final Logger log = LoggerFactory.getLogger(HtCloudFlareController.class);
	 /**
	  * Service used by every handler; it is the only collaborator, so all persistence goes through
	  * its MyBatis-Plus IService-style methods.
	  */
	 @Autowired
	 private IHtCloudFlareRecordService htCloudFlareRecordService;
	
	/**
	 * 分页列表查询
	 *
	 * @param record
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation("分页列表查询")
	@PostMapping("/list")
	public Result<IPage<HtCloudFlareRecord>> list(HtCloudFlareRecord record,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Building the wrapper from the bound entity makes its non-null fields act as equality
		// filters, so a request with no filter fields pages over all rows.
		QueryWrapper<HtCloudFlareRecord> queryWrapper = new QueryWrapper<HtCloudFlareRecord>(record);
		// pageNo and pageSize fall back to 1 and 10 when the parameters are absent, so a bare call
		// returns the first ten rows.
		Page<HtCloudFlareRecord> page = new Page<HtCloudFlareRecord>(pageNo, pageSize);
		IPage<HtCloudFlareRecord> pageList = htCloudFlareRecordService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 获取全部CloudFlare记录
	 *
	 * @return
	 */
	@ApiOperation("获取全部CloudFlare记录")
	@PostMapping("/listAll")
	public Result<List<HtCloudFlareRecord>> getAll() {
		// Returns every row unpaged, so the response grows with the table.
		List<HtCloudFlareRecord> list = htCloudFlareRecordService.list();
		return Result.OK(list);
	}

	
	/**
	 *   添加
	 *
	 * @param record
	 * @return
	 */
	@ApiOperation("添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody HtCloudFlareRecord record) {
		// The success message is returned without checking save's boolean result.
		htCloudFlareRecordService.save(record);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param record
	 * @return
	 */
	@ApiOperation("编辑")
	@PostMapping(value = "/edit")
	public Result<String> edit(@RequestBody HtCloudFlareRecord record) {
		// The row is matched by the id carried in the body; the success text is returned whatever
		// updateById reports.
		htCloudFlareRecordService.updateById(record);
		return Result.OK("编辑成功！");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("通过id删除")
	@PostMapping(value = "/delete")
	public Result<String> delete(@RequestBody Map<String, Object> params) {
		// The id is cast straight to Integer, so the body must send it as a JSON number such as
		// {"id": 5}, not as a string.
		Integer id = (Integer)params.get("id");
		htCloudFlareRecordService.removeById(id);
		return Result.OK("删除成功！");
	}
	
	/**
	 *  批量删除
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("批量删除")
	@PostMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestBody Map<String, Object> params) {
		// ids is one comma-separated string, so "3,7,9" becomes the list ["3","7","9"] passed to
		// removeByIds.
		String ids = params.get("ids").toString();
		htCloudFlareRecordService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("通过id查询")
	@PostMapping(value = "/queryById")
	public Result<HtCloudFlareRecord> queryById(@RequestBody Map<String, Object> params) {
		// Same Integer rule as delete; an unknown id yields Result.OK carrying null data, not an
		// error.
		Integer id = (Integer)params.get("id");
		HtCloudFlareRecord record = htCloudFlareRecordService.getById(id);
		return Result.OK(record);
	}
	
}
