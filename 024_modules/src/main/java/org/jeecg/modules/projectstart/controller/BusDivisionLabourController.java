/*
 * Serves REST endpoints under /busDivisionLabour for task-breakdown and division-of-labour records
 * that belong to a project. The paged list is limited to the logged-in user's org code, and each
 * row's responsiblePerson is swapped for its value in a user map of that org. Adding a record, in
 * one transaction, also sets proposalFinsh to 1 on the BusProductService whose id equals the
 * record's projectId. Deleting passes the removed record's id and projectId to
 * busProductServiceService.updateFinsh. The project-id lookups return the records as a plain list,
 * as title/value select options, or grouped by stage.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusDivisionLabourService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.standingBook.entity.ProjectAccountMain;
import org.jeecg.modules.system.service.ISysUserService;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * @Description: bus_division_labour
 */
@Api(tags="bus_division_labour")
@RestController
@RequestMapping("/busDivisionLabour")
public class BusDivisionLabourController extends JeecgController<BusDivisionLabour, IBusDivisionLabourService> {
    private static final Logger log = LoggerFactory.getLogger(BusDivisionLabourController.class);
	@Autowired
	private IBusDivisionLabourService busDivisionLabourService;
	@Autowired
    private ISysUserService sysUserService;
	@Autowired
    private IBusProductServiceService busProductServiceService;

    @AutoLog(value = "编辑")
    @ApiOperation(value="编辑", notes="编辑")
    @PutMapping(value = "/editUpdate")
    public Result<?> editUpdate(@RequestBody ProjectAccountMain projectAccountMain) {
        // The request body is a ProjectAccountMain rather than a BusDivisionLabour. Nothing is
        // caught here, so a service exception propagates, and the success message is returned only
        // when the update call completes.
        busDivisionLabourService.updateProjectAccountMain(projectAccountMain);
        return Result.OK("编辑成功!");
    }
    /**
	 * 分页列表查询
	 *
	 * @param busDivisionLabour
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_division_labour-分页列表查询")
	@ApiOperation(value="bus_division_labour-分页列表查询", notes="bus_division_labour-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusDivisionLabour busDivisionLabour,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the conditions from the bound entity fields and the raw request
		// parameters; the department filter below is added to those.
		QueryWrapper<BusDivisionLabour> queryWrapper = QueryGenerator.initQueryWrapper(busDivisionLabour, req.getParameterMap());
		Page<BusDivisionLabour> page = new Page<BusDivisionLabour>(pageNo, pageSize);
		// This is a LIKE (substring) match, not equality, so a department_code that contains the
		// user's org code anywhere also matches.
		queryWrapper.like("department_code", LoginUtil.getLoginUserOrgCode());
		IPage<BusDivisionLabour> pageList = busDivisionLabourService.page(page, queryWrapper);
		List<BusDivisionLabour> records = pageList.getRecords();
        try {
            if (records!=null && records.size()>0){
                List<BusDivisionLabour> recordsList = new ArrayList<BusDivisionLabour>();
                // The map is fetched once per page for the user's org code. Each row's stored
                // responsiblePerson value is the lookup key, and a key missing from the map sets
                // the field to null.
                Map<String, String> userMap = sysUserService.queryUserByOnlyOrgCodeMap(LoginUtil.getLoginUserOrgCode());
                BusDivisionLabour busCach = null;
                busCach = new BusDivisionLabour();
                for (int k =0;k<records.size();k++){
                    busCach = records.get(k);
                    // The records are changed in place. If an exception stops the loop partway,
                    // rows before it already carry mapped values, and the catch still returns the
                    // page.
                    busCach.setResponsiblePerson(userMap.get(busCach.getResponsiblePerson()));
                    recordsList.add(busCach);
                }
                // The list holds the same objects in the same order, so this only re-sets the
                // page's records.
                pageList.setRecords(recordsList);
            }
        }catch (Exception e){
		    // A failure during name mapping is only logged, and the page is still returned as OK.
		    log.error(ExceptionUtil.getExceptionMessage(e));
        }
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param busDivisionLabour
	 * @return
	 */
	@AutoLog(value = "bus_division_labour-添加")
	@ApiOperation(value="bus_division_labour-添加", notes="bus_division_labour-添加")
	@PostMapping(value = "/add")
	@Transactional(rollbackFor = Exception.class)
	public Result<?> add(@RequestBody BusDivisionLabour busDivisionLabour) {
	    try{
            // The department, create time and creator are always taken from the login context and
            // the clock, so any values sent in the body are overwritten.
            busDivisionLabour.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
            busDivisionLabour.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busDivisionLabour.setCreateUser(LoginUtil.getLoginUserId());
            busDivisionLabourService.save(busDivisionLabour);
            // The project id doubles as the BusProductService id. If no such row exists, byId is
            // null and the next line throws into the catch below.
            BusProductService byId = busProductServiceService.getById(busDivisionLabour.getProjectId());
            byId.setProposalFinsh(1);
            busProductServiceService.updateById(byId);
        }catch (Exception e){
	        log.error(ExceptionUtil.getExceptionMessage(e));
	        // The exception is caught here, so @Transactional never sees it. Marking rollback-only
	        // is what undoes the save above; without it the new record would commit while the
	        // client is told the add failed.
	        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
	        return Result.error("添加失败！");
        }
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param busDivisionLabour
	 * @return
	 */
	@AutoLog(value = "bus_division_labour-编辑")
	@ApiOperation(value="bus_division_labour-编辑", notes="bus_division_labour-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusDivisionLabour busDivisionLabour) {
	    try{
	        // There is no @Transactional here. updateById uses the id inside the body, and it
	        // updates only that one row.
	        busDivisionLabour.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
	        busDivisionLabour.setUpdateUser(LoginUtil.getLoginUserId());
	        busDivisionLabourService.updateById(busDivisionLabour);
        }catch (Exception e){
	        log.error(ExceptionUtil.getExceptionMessage(e));
	        return Result.error("编辑失败!");
        }
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_division_labour-通过id删除")
	@ApiOperation(value="bus_division_labour-通过id删除", notes="bus_division_labour-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
	    // The record is read before it is removed so that its projectId is still available for the
	    // updateFinsh call after the delete.
	    BusDivisionLabour byId = busDivisionLabourService.getById(id);
		busDivisionLabourService.removeById(id);
		busProductServiceService.updateFinsh(id,byId.getProjectId());
		return Result.OK("删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_division_labour-通过id查询")
	@ApiOperation(value="bus_division_labour-通过id查询", notes="bus_division_labour-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusDivisionLabour busDivisionLabour = busDivisionLabourService.getById(id);
		// A missing id yields an error Result rather than an OK with a null body.
		if(busDivisionLabour==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busDivisionLabour);
	}

    @RequestMapping(value = "/queryDivisionLabouByProjectId", method = RequestMethod.GET)
    public Result<List<BusDivisionLabour>> queryDivisionLabouByProjectId(String projectId) {
        Result<List<BusDivisionLabour>> result = new Result<List<BusDivisionLabour>>();
        try{
            // The projectId is passed to queryUserByOrgCode as its only argument. On an exception
            // the Result is returned with no list set.
            List<BusDivisionLabour> list = busDivisionLabourService.queryUserByOrgCode(projectId);
            result.setResult(list);
        }catch (Exception e){
            log.error(ExceptionUtil.getExceptionMessage(e));
        }
        return result;
    }

    /**
     * Each record becomes one option map: title is its stage and value is its id, in the order the
     * service returned. No records gives an empty list.
     */
    @RequestMapping(value = "/queryDivisionLabouByProjectIdSelect", method = RequestMethod.GET)
    public Result<List<Map<String, String>>> queryDivisionLabouByProjectIdSelect(String projectId) {
        Result<List<Map<String, String>>> result = new Result<List<Map<String, String>>>();
        try{
            List<BusDivisionLabour> listV = busDivisionLabourService.queryUserByOrgCode(projectId);
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            if (listV!=null && listV.size()>0){
                Map<String, String> option = null;
                for (int k =0;k<listV.size();k++){
                    option = new HashMap<String, String>();
                    option.put("title",listV.get(k).getStage());
                    option.put("value",listV.get(k).getId());
                    list.add(option);
                }
            }
            result.setResult(list);
        }catch (Exception e){
            log.error(ExceptionUtil.getExceptionMessage(e));
        }
        return result;
    }

    @AutoLog(value = " 根据项目id 查询 任务分解与分工")
    @ApiOperation(value=" 根据项目id 查询 任务分解与分工", notes=" 根据项目id 查询 任务分解与分工")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
	    // Records are grouped by StringUtils.strTrim of their stage. Example: stages X, X, Y give
	    // two entries, {name X, listSj [r1, r2], numVal 2} and {name Y, listSj [r3], numVal 1}.
	    List<Map> returnList = new ArrayList<Map>();
	    try{
            List<BusDivisionLabour> list = busDivisionLabourService.queryByProjectId(projectId);
            if (list!=null && list.size()>0){
                Map<String,List<BusDivisionLabour>> cachMap = new HashMap<String, List<BusDivisionLabour>>();
                BusDivisionLabour busDivisionLabour = null;
                List<BusDivisionLabour> cachList = null;
                String keyCach = "";
                for (int k =0;k<list.size();k++){
                    busDivisionLabour = list.get(k);
                    keyCach = StringUtils.strTrim(busDivisionLabour.getStage());
                    if (cachMap.containsKey(keyCach)){
                        // An existing group's list is reused, so records within a group keep the
                        // service's order. The put below only re-stores the same list for an
                        // existing key.
                        cachList = cachMap.get(keyCach);
                    }else{
                        cachList = new ArrayList<BusDivisionLabour>();
                    }
                    cachList.add(busDivisionLabour);
                    cachMap.put(keyCach,cachList);
                }
                Map cachKeyMap = null;
                // cachMap is a HashMap, so the group entries come out in no guaranteed order,
                // unlike the records inside each group.
                for (Map.Entry<String,List<BusDivisionLabour>> k : cachMap.entrySet()){
                    cachKeyMap = new HashMap();
                    cachList = k.getValue();
                    cachKeyMap.put("name",k.getKey());
                    cachKeyMap.put("listSj",cachList);
                    cachKeyMap.put("numVal",cachList.size());
                    returnList.add(cachKeyMap);
                }
            }
        }catch (Exception e){
	        // On an exception, whatever groups were already added, possibly none, are still
	        // returned as OK.
	        log.error(ExceptionUtil.getExceptionMessage(e));
        }
		return Result.OK(returnList);
	}

    /**
     * 根据项目id查询
     *
     * @return
     */
    @RequestMapping(value = "/queryGridByProjectId", method = RequestMethod.GET)
    public Result<List<BusDivisionLabour>> queryGridByProjectId(String projectId) {
        Result<List<BusDivisionLabour>> result = new Result<List<BusDivisionLabour>>();
        try{
            // This passes straight through to the service. On an exception the Result is returned
            // with no list set.
            List<BusDivisionLabour> list = busDivisionLabourService.queryGridByProjectId(projectId);
            result.setResult(list);
        }catch (Exception e){
            log.error(ExceptionUtil.getExceptionMessage(e));
        }
        return result;
    }

}
