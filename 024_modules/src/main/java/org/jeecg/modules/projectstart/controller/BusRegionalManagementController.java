/*
 * Serves region records over REST: paged listing, add, edit, delete, lookup, spreadsheet export
 * and import (these two handed to the base class), plus chart-marker endpoints. Listing rewrites
 * each returned record's updateUser into a 是/否 flag showing whether echartsWz is set. updateBj
 * splits an "x,y" marker into the record's XzVal and YzVal and asks the region service whether
 * that point is already marked. It stores the marker only when the point is free. queryBjd joins
 * the marker list with per-code counts taken from the start-order service, and queryCodeByWz maps
 * a marker position back to a region code.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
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
import org.jeecg.modules.projectstart.entity.BusRegionalManagement;
import org.jeecg.modules.projectstart.service.IBusAssemblyPlantService;
import org.jeecg.modules.projectstart.service.IBusRegionalManagementService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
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
 * @Description: 区域管理
 */
@Api(tags = "区域管理")
@RestController
@RequestMapping("/busRegionalManagement")
public class BusRegionalManagementController extends JeecgController<BusRegionalManagement, IBusRegionalManagementService> {
	private static final Logger log = LoggerFactory.getLogger(BusRegionalManagementController.class);

	@Autowired
	private IBusRegionalManagementService busRegionalManagementService;
	
	@Autowired
    private IBusAssemblyPlantService busAssemblyPlantService;
	
	@Autowired
	private IBusStartOrderService busStartOrderService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busRegionalManagement
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "区域管理-分页列表查询")
	@ApiOperation(value="区域管理-分页列表查询", notes="区域管理-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusRegionalManagement busRegionalManagement,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions are built from the bound entity and the raw request parameters
		// together, then applied to a MyBatis-Plus page starting at pageNo (default 1) of pageSize
		// rows (default 10).
		QueryWrapper<BusRegionalManagement> queryWrapper = QueryGenerator.initQueryWrapper(busRegionalManagement, req.getParameterMap());
		Page<BusRegionalManagement> page = new Page<BusRegionalManagement>(pageNo, pageSize);
		IPage<BusRegionalManagement> pageList = busRegionalManagementService.page(page, queryWrapper);
		
		
        // For display only, updateUser is overwritten with 是 when echartsWz is non-blank as judged
        // by StringUtils.strTrim, and with 否 otherwise; nothing here saves the changed records.
        List<BusRegionalManagement> records = pageList.getRecords();
        if(records!=null&&records.size()>0) {
        	List<BusRegionalManagement> list=new ArrayList<BusRegionalManagement>();
        	
        	String wz="";
        	BusRegionalManagement cachBean=null;
        	for(int k=0;k<records.size();k++)
        	{
        		cachBean=records.get(k);
        		wz=cachBean.getEchartsWz();
        		if("".equals(StringUtils.strTrim(wz))) {
        			cachBean.setUpdateUser("否");
        		}else {
        			cachBean.setUpdateUser("是");
        		}
        		list.add(cachBean);
        	}
        	// The new list holds the same objects in the same order, so only the updateUser values
        	// differ from what the service returned.
        	pageList.setRecords(list);
        }
        
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param busRegionalManagement
	 * @return
	 */
	@AutoLog(value = "区域管理-添加")
	@ApiOperation(value="区域管理-添加", notes="区域管理-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusRegionalManagement busRegionalManagement) {
		// delFlag starts at 0, createTime is a formatted yyyy-MM-dd HH:mm:ss string, and
		// createUser is the id of the logged-in user.
		busRegionalManagement.setDelFlag(0);
		busRegionalManagement.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busRegionalManagement.setCreateUser(LoginUtil.getLoginUserId());
		busRegionalManagementService.save(busRegionalManagement);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busRegionalManagement
	 * @return
	 */
	@AutoLog(value = "区域管理-编辑")
	@ApiOperation(value="区域管理-编辑", notes="区域管理-编辑")
    @PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusRegionalManagement busRegionalManagement) {
		// Only update time and user are stamped here; every other field comes from the request
		// body and is written by id.
		busRegionalManagement.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busRegionalManagement.setUpdateUser(LoginUtil.getLoginUserId());
		busRegionalManagementService.updateById(busRegionalManagement);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "区域管理-通过id删除")
	@ApiOperation(value="区域管理-通过id删除", notes="区域管理-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		busRegionalManagementService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "区域管理-批量删除")
	@ApiOperation(value="区域管理-批量删除", notes="区域管理-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// ids is comma-separated, e.g. "a,b" removes a and b; String.split drops trailing empty
		// parts, so "a,b," removes the same two.
		this.busRegionalManagementService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "区域管理-通过id查询")
	@ApiOperation(value="区域管理-通过id查询", notes="区域管理-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		BusRegionalManagement busRegionalManagement = busRegionalManagementService.getById(id);
		if (busRegionalManagement == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busRegionalManagement);
	}
	
	/**
	 * 修改标记
	 *
	 * @param id
	 * @param echartsWz
	 * @return
	 */
	@AutoLog(value = "修改标记")
	@ApiOperation(value="修改标记", notes="修改标记")
	@GetMapping(value = "/updateBj")
	public Result<?> updateBj(@RequestParam(name = "id",required = false) String id,
							  @RequestParam(name = "echartsWz",required = false) String echartsWz
	) {
		// The result is returned with only what the try block sets; if any step throws, the error
		// is only logged and the response carries no message from this method.
		Result<Map> result=new Result<Map>();
		try {
			// The stored record is loaded first so the parsed x/y values can be placed on it
			// before the occupancy check.
			BusRegionalManagement byId = busRegionalManagementService.getById(id);//查询信息
			// Splitting happens only for a non-blank value containing a comma, e.g. "120,45" gives
			// XzVal "120" and YzVal "45"; otherwise queryWz sees the x/y values already stored on
			// the record.
			if(!"".equals(StringUtils.strTrim(echartsWz))&&echartsWz.indexOf(",")!=-1) {
				String[] split = echartsWz.split(",");
				byId.setXzVal(split[0]);//存x轴值
				byId.setYzVal(split[1]);//y轴值
			}
			
			// When queryWz reports the point as taken, nothing is saved and success is false with
			// the 该标记点已标记 message.
			boolean b = busRegionalManagementService.queryWz(byId);//根据x y轴 区域范围 判断当前是否被标记
			if(b) {
				result.setSuccess(false);
				result.setMessage("该标记点已标记");//当前点已标记
			}else {
				result.setSuccess(true);
				// Saving the loaded record writes the new marker string together with the XzVal
				// and YzVal set above.
				byId.setEchartsWz(echartsWz);
				busRegionalManagementService.updateById(byId);
			}
			
			
		}catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
		}
		return result;
		
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busRegionalManagement
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusRegionalManagement busRegionalManagement) {
        // Export is delegated to the base class, with the entity's filter fields and 区域管理 as the
        // sheet title.
        return super.exportXls(request, busRegionalManagement, BusRegionalManagement.class, "区域管理");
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
        // Import is delegated to the base class, which reads the uploaded workbook into
        // BusRegionalManagement rows.
        return super.importExcel(request, response, BusRegionalManagement.class);
    }
    
    /**
	 * 获取底图路径
	 * @return
	 */
	@AutoLog(value = "获取底图路径")
	@ApiOperation(value="获取底图路径", notes="获取底图路径")
	@GetMapping(value = "/queryPicPath")
	public Result<?> queryPicPath(){
		// The base-map picture path comes from the assembly plant service; if that call throws,
		// the result holds no path.
		Result<String> result=new Result<String>();
		try {
			result.setResult(busAssemblyPlantService.queryPicPath());
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
		}
		return result;
	}
	
	/**
	 * 查询所有的标记点
	 * @return
	 */
	@AutoLog(value = "查询所有的标记点")
	@ApiOperation(value="查询所有的标记点", notes="查询所有的标记点")
	@GetMapping(value = "/queryBjd")
	public Result<?> queryBjd(){
		Result<List<Map>> result=new Result<List<Map>>();
		try {
			List<Map> returnList=new ArrayList<Map>();
			List<Map> strings = busRegionalManagementService.queryBjd();
			if(strings!=null&&strings.size()>0) {
				// snum maps each trimmed code to how many rows queryByOrgCode returned for it,
				// e.g. codes A, A, B give A=2 and B=1.
				Map<String,Integer> snum=new HashMap<String,Integer>();
				Map cachMap=null;
				String cachKey="";
				int total=0;
				
				List<Map> maps = busStartOrderService.queryByOrgCode();//查询车间和车间对应编码，按编码统计数量
				if(maps!=null&&maps.size()>0) {
					for(int k=0;k<maps.size();k++) {
						cachKey=StringUtils.strTrim(maps.get(k).get("code"));
						if(snum.containsKey(cachKey)) {
							total=snum.get(cachKey);
							total++;
						}else {
							total=1;
						}
						snum.put(cachKey, total);
					}
				}
				Integer integer=null;
				// Each marker map from queryBjd is changed in place to gain a num entry with the
				// count for its trimmed code, or 0 when the code has no rows, e.g. a marker with
				// code C and the counts above gets 0.
				for(int k=0;k<strings.size();k++) {
					cachMap=strings.get(k);
					cachKey=StringUtils.strTrim(cachMap.get("code"));
					integer=snum.get(cachKey);
					if(integer==null) {
						integer=0;
					}
					
					cachMap.put("num", integer);
					returnList.add(cachMap);
				}
			}
			// When the service returns no markers, the result is an empty list, and no count query
			// is made.
			result.setResult(returnList);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
		}
		return result;
	}
	
	
	/**
	 * 根据x y轴 值 查询区域code
	 * @param echartsWz 标记点
	 * @return
	 */
	@AutoLog(value = "根据x y轴 值 查询区域code")
	@ApiOperation(value="根据x y轴 值 查询区域code", notes="根据x y轴 值 查询区域code")
	@GetMapping(value = "/queryCodeByWz")
	public Result<?> queryCodeByWz(@RequestParam(name="echartsWz",required = true) String echartsWz) {
		// code stays "" when the service throws, and the response is still reported as OK.
		String code="";
		try
		{
			code = busRegionalManagementService.queryCodeByWz(echartsWz);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
		}
		return Result.OK(code);
	}

}
