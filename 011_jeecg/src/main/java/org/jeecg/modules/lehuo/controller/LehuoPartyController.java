/*
 * Serves party records under /lehuo/party. Endpoints cover a plain paged list, a list limited to
 * enrolling parties that have not yet started, create, update, single and comma-separated batch
 * delete, lookup by id, and Excel export and import through the JeecgController base class. Every
 * handler forwards to the injected ILehuoPartyService and wraps the outcome in Result. The
 * enrolling list and queryById adjust the loaded entities before returning them: a fixed banner
 * image is set for channel 105, and queryById also attaches the owning user fetched through
 * ISysBaseAPI. None of these changes are written back.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoParty;
import org.jeecg.modules.lehuo.service.ILehuoPartyService;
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
 * @Description: 今日有约
 */
@Slf4j
@Api(tags="今日有约")
@RestController
@RequestMapping("/lehuo/party")
public class LehuoPartyController extends JeecgController<LehuoParty, ILehuoPartyService> {
	/**
	 * Handles all persistence here. It is the same service type that parameterises the base class.
	 */
	@Autowired
	private ILehuoPartyService lehuoPartyService;

	/**
	 * Used only by queryById, to turn a party's userId into a LoginUser.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;


	/**
	 * 分页列表查询
	 *
	 * @param lehuoParty
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "今日有约-分页列表查询")
	@ApiOperation(value="今日有约-分页列表查询", notes="今日有约-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoParty lehuoParty,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filters come from the bound entity's populated fields together with the raw request
		// parameters, so query-string fields narrow the page.
		QueryWrapper<LehuoParty> queryWrapper = QueryGenerator.initQueryWrapper(lehuoParty, req.getParameterMap());
		Page<LehuoParty> page = new Page<LehuoParty>(pageNo, pageSize);
		// Turns off MyBatis-Plus rewriting of the count query, so the total is counted over the
		// generated query as it stands.
		page.setOptimizeCountSql(false);
		// pageNo is 1-based. With the defaults 1 and 10, this returns the first ten matching rows
		// plus the total count.
		IPage<LehuoParty> pageList = lehuoPartyService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	 /**
	  * 分页列表查询
	  *
	  * @param lehuoParty
	  * @param pageNo
	  * @param pageSize
	  * @param req
	  * @return
	  */
	 @AutoLog(value = "今日有约-分页列表查询")
	 @ApiOperation(value="今日有约-分页列表查询", notes="今日有约-分页列表查询")
	 @GetMapping(value = "/listEnroll")
	 public Result<?> queryPageListEnroll(LehuoParty lehuoParty,
									@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									HttpServletRequest req) {
		 QueryWrapper<LehuoParty> queryWrapper = QueryGenerator.initQueryWrapper(lehuoParty, req.getParameterMap());
		 // These conditions are added after the generated ones, so they further restrict whatever
		 // the caller asked for.
		 queryWrapper.eq("status", LehuoConstant.PARTY_STATUS_ENROLL);
		 // DateUtil.date() is the server's current time. A party that started one second ago is
		 // dropped, while one starting exactly now is kept.
		 queryWrapper.ge("start_time", DateUtil.date());
		 Page<LehuoParty> page = new Page<LehuoParty>(pageNo, pageSize);
		 page.setOptimizeCountSql(false);
		 IPage<LehuoParty> pageList = lehuoPartyService.page(page, queryWrapper);
		 // The records are edited in memory only, so the changes reach the JSON response but never
		 // the database.
		 List<LehuoParty> records = pageList.getRecords();
		 for (LehuoParty record: records){
			 // A record gets the default banner only if StringUtils.isEmpty reports its banner as
			 // empty and its channel is exactly 105. Comparing from Integer.valueOf(105) keeps a
			 // null channel from throwing.
			 if (StringUtils.isEmpty(record.getBannerImage()) && Integer.valueOf(105).equals(record.getChannel())){
				 record.setBannerImage(" https://t10.baidu.com/it/u=3813935778,206101155&fm=30&app=106&f=JPEG?w=607&h=814&s=5E7006C5DC13EACC62A904310300D048");
			 }
		 }

		 return Result.OK(pageList);
	 }
	
	/**
	 *   添加
	 *
	 * @param lehuoParty
	 * @return
	 */
	@AutoLog(value = "今日有约-添加")
	@ApiOperation(value="今日有约-添加", notes="今日有约-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoParty lehuoParty) {
		// The request object itself is returned rather than a message, so any values the service
		// sets on it during add appear in the response.
		lehuoPartyService.add(lehuoParty);
		return Result.OK(lehuoParty);
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoParty
	 * @return
	 */
	@AutoLog(value = "今日有约-编辑")
	@ApiOperation(value="今日有约-编辑", notes="今日有约-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoParty lehuoParty) {
		// The update's boolean result is ignored, so the success message is sent even when no row
		// matched the id.
		lehuoPartyService.updateById(lehuoParty);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "今日有约-通过id删除")
	@ApiOperation(value="今日有约-通过id删除", notes="今日有约-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The success message is sent even if no row had this id.
		lehuoPartyService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "今日有约-批量删除")
	@ApiOperation(value="今日有约-批量删除", notes="今日有约-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids are split on commas without trimming: "a,b" gives ["a","b"], while "a, b" gives
		// "a" and " b".
		this.lehuoPartyService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "今日有约-通过id查询")
	@ApiOperation(value="今日有约-通过id查询", notes="今日有约-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoParty lehuoParty = lehuoPartyService.getById(id);
		// Returns early so the channel check and the user lookup below never run on a missing
		// record.
		if (lehuoParty == null) {
			return Result.error("未找到对应数据");
		}
		// Unlike the enrolling list, this replaces the banner for channel 105 even when one is
		// already stored.
		if (Integer.valueOf(105).equals(lehuoParty.getChannel())){
			lehuoParty.setBannerImage(" https://t10.baidu.com/it/u=3813935778,206101155&fm=30&app=106&f=JPEG?w=607&h=814&s=5E7006C5DC13EACC62A904310300D048");
		}
		// The looked-up user is attached to the entity as returned, even if the lookup finds
		// nothing.
		LoginUser user = sysBaseAPI.getUserById(lehuoParty.getUserId());
		lehuoParty.setUser(user);

		return Result.OK(lehuoParty);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoParty
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoParty lehuoParty) {
        // The base class applies the same entity and request filtering before writing the workbook
        // titled 今日有约.
        return super.exportXls(request, lehuoParty, LehuoParty.class, "今日有约");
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
        // The base class reads the uploaded file and saves its rows as LehuoParty entities.
        return super.importExcel(request, response, LehuoParty.class);
    }

}
