/*
 * Serves REST endpoints under /busAssemblyPlant for assembly-plant records that are soft-deleted
 * rather than removed: new rows get del_flag 0, delete sets it to 1, and the paged list shows only
 * rows with del_flag 0 for the requested regional management code. Create and edit stamp audit
 * fields with the logged-in user id and the current time as a "yyyy-MM-dd HH:mm:ss" string before
 * calling the service, and they log any exception and turn it into an error Result. queryAll
 * returns every record the service reports, and saveDt forwards an optional file path to the
 * service's base-map maintenance.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusAssemblyPlant;
import org.jeecg.modules.projectstart.service.IBusAssemblyPlantService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.system.util.CommonDateUtil;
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
 * @Description: 总装厂
 */
@Api(tags="总装厂")
@RestController
@RequestMapping("/busAssemblyPlant")
public class BusAssemblyPlantController extends JeecgController<BusAssemblyPlant, IBusAssemblyPlantService> {
	private static final Logger log = LoggerFactory.getLogger(BusAssemblyPlantController.class);

	/**
	 * Backs all the reads and writes in this controller.
	 */
	@Autowired
	private IBusAssemblyPlantService busAssemblyPlantService;
	@Autowired
	private IBusStartOrderService busStartOrderService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busAssemblyPlant
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "总装厂分页列表查询")
	@ApiOperation(value="总装厂分页列表查询", notes="总装厂分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusAssemblyPlant busAssemblyPlant,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<BusAssemblyPlant> queryWrapper = QueryGenerator.initQueryWrapper(busAssemblyPlant, req.getParameterMap());
		Page<BusAssemblyPlant> page = new Page<BusAssemblyPlant>(pageNo, pageSize);
		// Soft-deleted rows (del_flag 1) are left out, so records removed through /delete
		// disappear from the list.
		queryWrapper.eq("del_flag", 0);
		// Added on top of the generated conditions; it limits the page to the regional management
		// code bound from the request.
		queryWrapper.eq("regional_management_code", busAssemblyPlant.getRegionalManagementCode());
		IPage<BusAssemblyPlant> pageList = busAssemblyPlantService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param busAssemblyPlant
	 * @return
	 */
	@AutoLog(value = "总装厂添加")
	@ApiOperation(value="总装厂添加", notes="总装厂添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusAssemblyPlant busAssemblyPlant) {
		try {
			// Forces del_flag to 0 whatever the body sent, so the new row passes the list filter.
			busAssemblyPlant.setDelFlag(0);
			// The creation time and creator come from the server rather than the body, and the
			// time is stored as a string in the given pattern.
			busAssemblyPlant.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busAssemblyPlant.setCreateUser(LoginUtil.getLoginUserId());
			busAssemblyPlantService.save(busAssemblyPlant);
		} catch (Exception e) {
			// The exception is logged and swallowed, so the caller gets a generic failure message
			// instead of an HTTP error.
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("添加失败！");
		}
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busAssemblyPlant
	 * @return
	 */
	@AutoLog(value = "总装厂编辑")
	@ApiOperation(value="总装厂编辑", notes="总装厂编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusAssemblyPlant busAssemblyPlant) {
		try {
			// Only the update time and update user are stamped here; the create fields are not
			// touched by this handler.
			busAssemblyPlant.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busAssemblyPlant.setUpdateUser(LoginUtil.getLoginUserId());
			busAssemblyPlantService.updateById(busAssemblyPlant);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("编辑失败!");
		}
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除（逻辑删除）
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "总装厂通过id删除")
	@ApiOperation(value="总装厂通过id删除", notes="总装厂通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Loading the record first means an unknown id returns an error instead of a silent no-op
		// update.
		BusAssemblyPlant busAssemblyPlant = busAssemblyPlantService.getById(id);
		if(busAssemblyPlant==null) {
			return Result.error("未找到对应数据");
		}
		// Logical delete: the row stays in the table and is only flagged.
		busAssemblyPlant .setDelFlag(1);
		busAssemblyPlantService.updateById(busAssemblyPlant);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "总装厂通过id查询")
	@ApiOperation(value="总装厂通过id查询", notes="总装厂通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// There is no del_flag check here, so soft-deleted records can still be fetched by id.
		BusAssemblyPlant busAssemblyPlant =busAssemblyPlantService.getById(id);
		if(busAssemblyPlant==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busAssemblyPlant);
	}
	/**
	 * 总装厂
	 */
	@RequestMapping(value = "/queryAll", method = RequestMethod.GET)
	public Result<List<BusAssemblyPlant>> queryAll() {
		Result<List<BusAssemblyPlant>> result = new Result<>();
		try {
			List<BusAssemblyPlant> list = busAssemblyPlantService.queryAll();
			// A null or empty list counts as failure and is reported through error500 rather than
			// returned as an empty result.
			if (list != null && list.size() > 0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到总装厂信息");
			}
		} catch (Exception e) {
			// Any service exception is logged with its stack trace and replaced by the generic
			// 操作失败 message.
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 维护底图
	 *
	 * @param filePath
	 * @return
	 */
	@AutoLog(value = "维护底图")
	@ApiOperation(value="维护底图", notes="维护底图")
	@GetMapping(value = "/saveDt")
	public Result<?> saveDt(@RequestParam(name="filePath",required=false) String filePath) {
		try {
			// filePath is optional, so the service may receive null; this handler learns the
			// outcome only from whether the call throws.
			busAssemblyPlantService.saveDt(filePath);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("维护失败！");
		}
		return Result.OK("维护成功！");
	}


}
