/*
 * Serves the REST endpoints under /mahjong/desk, which manage desk rows and drive a desk's
 * session: start opens one, pay and checkout settle it, and deletePay removes a payment. Each
 * session handler checks its required request fields in order and returns Result.error with a
 * message at the first empty one. Only when all checks pass does it hand the body to
 * IMahjongDeskService. Start also asks IMahjongDeskRecordService whether the desk still has an
 * unsettled record, so an open desk cannot be started again. Paging, CRUD and Excel export and
 * import follow the base JeecgController pattern.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongDesk;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordService;
import org.jeecg.modules.mahjong.service.IMahjongDeskService;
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
 * The generic parameters bind the base exportXls and importExcel helpers to the MahjongDesk entity
 * and its service.
 */
@Api(tags="牌桌")
@RestController
@RequestMapping("/mahjong/desk")
@Slf4j
public class MahjongDeskController extends JeecgController<MahjongDesk, IMahjongDeskService> {
   /**
    * Handles desk CRUD and paging, and receives the start, pay, checkout and deletePay session
    * steps.
    */
   @Autowired
   private IMahjongDeskService mahjongDeskService;

   /**
    * Read only in start, to count the desk's records that are still open.
    */
   @Autowired
   private IMahjongDeskRecordService mahjongDeskRecordService;

	/**
	 * 分页列表查询
	 *
	 * @param mahjongDesk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
   @AutoLog(value = "牌桌-分页列表查询")
	@ApiOperation(value="牌桌-分页列表查询", notes="牌桌-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongDesk mahjongDesk,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from both the bound desk fields and the raw request parameter
		// map.
		QueryWrapper<MahjongDesk> queryWrapper = QueryGenerator.initQueryWrapper(mahjongDesk, req.getParameterMap());
		// pageNo is 1-based, so the defaults return page 1 with at most 10 rows.
		Page<MahjongDesk> page = new Page<MahjongDesk>(pageNo, pageSize);
		IPage<MahjongDesk> pageList = mahjongDeskService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

   @AutoLog(value = "牌桌开牌")
	@ApiOperation(value="牌桌开牌", notes="牌桌开牌")
	@PostMapping(value = "/start")
	public Result<?> start(@RequestBody MahjongDesk mahjongDesk) {
	   // An empty start time rejects the request before any database read.
	   if(ObjectUtil.isEmpty(mahjongDesk.getStartTime())){
	      return Result.error("请填写开牌时间！");
      }
      // Counts this desk's records whose status equals the not-checked-out constant. Any such
      // record means a session is still open.
      LambdaQueryWrapper<MahjongDeskRecord> wrapperRecord = new LambdaQueryWrapper<>();
      wrapperRecord.eq(MahjongDeskRecord::getStatus,MahjongConstant.DESK_CHECK_OUT_STATUS_NOT);
      wrapperRecord.eq(MahjongDeskRecord::getDeskId,mahjongDesk.getId());
      Long count = mahjongDeskRecordService.count(wrapperRecord);
      // For example, a desk whose last session was started but never checked out gives a count of
      // 1. The request is then refused until that record is settled.
      if(count > 0){
         return Result.error("牌局进行中，不可重复开牌！");
      }
		// Reached only after both checks pass. The body, with its id and start time, goes to the
		// service as sent.
		mahjongDeskService.start(mahjongDesk);
		return Result.OK("添加成功！");
	}

   @AutoLog(value = "牌桌结账")
	@ApiOperation(value="牌桌结账", notes="牌桌结账")
	@PostMapping(value = "/pay")
	public Result<?> pay(@RequestBody MahjongDeskRecordBill mahjongDeskRecordBill) {
	   // The four checks run in order and stop at the first empty field. A bill missing both end
	   // time and money therefore reports only the end time.
	   if(ObjectUtil.isEmpty(mahjongDeskRecordBill.getEndTime())){
	      return Result.error("请填写结束时间！");
      }
      if(ObjectUtil.isEmpty(mahjongDeskRecordBill.getMinutes())){
	      return Result.error("请填写用时！");
      }
      if(ObjectUtil.isEmpty(mahjongDeskRecordBill.getMoney())){
	      return Result.error("请填写费用！");
      }
      if(ObjectUtil.isEmpty(mahjongDeskRecordBill.getPayType())){
	      return Result.error("请填写支付类型！");
      }
		// Reached only when end time, minutes, money and pay type are all present.
		mahjongDeskService.pay(mahjongDeskRecordBill);
		return Result.OK("添加成功！");
	}

	@AutoLog(value = "牌桌结账")
	@ApiOperation(value="牌桌结账", notes="牌桌结账")
	@PostMapping(value = "/checkout")
	public Result<?> checkout(@RequestBody MahjongDeskRecord mahjongDeskRecord) {
		// Applies the same checks as pay, without pay type, to a desk record body instead of a
		// bill.
		if(ObjectUtil.isEmpty(mahjongDeskRecord.getEndTime())){
			return Result.error("请填写结束时间！");
		}
		if(ObjectUtil.isEmpty(mahjongDeskRecord.getMinutes())){
			return Result.error("请填写用时！");
		}
		if(ObjectUtil.isEmpty(mahjongDeskRecord.getMoney())){
			return Result.error("请填写费用！");
		}
		mahjongDeskService.checkout(mahjongDeskRecord);
		return Result.OK("添加成功！");
	}

	@AutoLog(value = "牌桌-通过id删除")
	@ApiOperation(value="牌桌-通过id删除", notes="牌桌-通过id删除")
	@DeleteMapping(value = "/deletePay")
	public Result<?> deletePay(@RequestParam(name="id",required=true) String id) {
		// The single required id goes straight to the service, with no existence check here.
		mahjongDeskService.deletePay(id);
		return Result.OK("删除成功!");
	}

   @AutoLog(value = "牌桌-添加")
	@ApiOperation(value="牌桌-添加", notes="牌桌-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongDesk mahjongDesk) {
		// Saves the body as sent, with no field checks.
		mahjongDeskService.save(mahjongDesk);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param mahjongDesk
	 * @return
	 */
   @AutoLog(value = "牌桌-编辑")
	@ApiOperation(value="牌桌-编辑", notes="牌桌-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongDesk mahjongDesk) {
		mahjongDeskService.updateById(mahjongDesk);
		return Result.OK("编辑成功!");
	}

   @AutoLog(value = "牌桌-通过id删除")
	@ApiOperation(value="牌桌-通过id删除", notes="牌桌-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		mahjongDeskService.removeById(id);
		return Result.OK("删除成功!");
	}

   @AutoLog(value = "牌桌-批量删除")
	@ApiOperation(value="牌桌-批量删除", notes="牌桌-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list, so "a,b" becomes two ids, and an empty string yields one
		// empty id.
		this.mahjongDeskService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

   @AutoLog(value = "牌桌-通过id查询")
    @ApiOperation(value="牌桌-通过id查询", notes="牌桌-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
        MahjongDesk mahjongDesk = mahjongDeskService.getById(id);
        // A missing row gives an error result rather than an OK result with null data.
        if(mahjongDesk==null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(mahjongDesk);
    }

  /**
   * 导出excel
   *
   * @param request
   * @param mahjongDesk
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, MahjongDesk mahjongDesk) {
      // Delegates to the base controller and passes the fixed desk title as the last argument.
      return super.exportXls(request, mahjongDesk, MahjongDesk.class, "牌桌");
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
      return super.importExcel(request, response, MahjongDesk.class);
  }


}
