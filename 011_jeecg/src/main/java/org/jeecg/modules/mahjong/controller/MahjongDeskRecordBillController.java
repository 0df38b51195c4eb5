/*
 * Serves the REST endpoints under /mahjong/deskRecordBill, which manage payment bills for desk
 * sessions. Besides paging, CRUD and Excel import and export, listGoing returns only the bills of
 * a desk's currently open record. It finds that record through IMahjongDeskRecordService and
 * filters bills by its id. It then decorates each bill on the returned page with its paying user,
 * fetched in one batch through ISysBaseAPI. It also adds a readable payment-type label list built
 * from comma-separated codes. These values are set on the page's own entity objects before the
 * page is returned.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordBillService;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordService;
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
 * The generic parameters tie the base export and import helpers to MahjongDeskRecordBill.
 */
@Api(tags="牌桌结账账单")
@RestController
@RequestMapping("/mahjong/deskRecordBill")
@Slf4j
public class MahjongDeskRecordBillController extends JeecgController<MahjongDeskRecordBill, IMahjongDeskRecordBillService> {
	/**
	 * Backs both list endpoints and all bill CRUD.
	 */
	@Autowired
	private IMahjongDeskRecordBillService mahjongDeskRecordBillService;

	/**
	 * Used only by listGoing, to find the desk's open record.
	 */
	@Autowired
	private IMahjongDeskRecordService mahjongDeskRecordService;

	/**
	 * Used only by listGoing, to load the paying users in one call.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 *
	 * @param mahjongDeskRecordBill
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "牌桌结账账单-分页列表查询")
	@ApiOperation(value="牌桌结账账单-分页列表查询", notes="牌桌结账账单-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongDeskRecordBill mahjongDeskRecordBill,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the bound bill fields plus the request parameter map.
		QueryWrapper<MahjongDeskRecordBill> queryWrapper = QueryGenerator.initQueryWrapper(mahjongDeskRecordBill, req.getParameterMap());
		Page<MahjongDeskRecordBill> page = new Page<MahjongDeskRecordBill>(pageNo, pageSize);
		IPage<MahjongDeskRecordBill> pageList = mahjongDeskRecordBillService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	@AutoLog(value = "牌桌结账账单-分页列表查询")
	@ApiOperation(value="牌桌结账账单-分页列表查询", notes="牌桌结账账单-分页列表查询")
	@GetMapping(value = "/listGoing")
	public Result<?> queryPageListGoing(MahjongDeskRecordBill mahjongDeskRecordBill,
										@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
										@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
										HttpServletRequest req) {

		// The bound bill supplies both the base filter and the deskId used to find the open
		// record.
		QueryWrapper<MahjongDeskRecordBill> queryWrapper = QueryGenerator.initQueryWrapper(mahjongDeskRecordBill, req.getParameterMap());

		// With no open record for the desk, an empty page is returned at once and no bill query
		// runs.
		MahjongDeskRecord record = mahjongDeskRecordService.getGoingRecord(mahjongDeskRecordBill.getDeskId());
		if(ObjectUtil.isEmpty(record)){
			return Result.OK(new Page<>());
		}

		// Restricts bills to the open record. Bills of the same desk's other records are excluded
		// even when the remaining filters match them.
		queryWrapper.eq("desk_record_id",record.getId());

		Page<MahjongDeskRecordBill> page = new Page<MahjongDeskRecordBill>(pageNo, pageSize);
		IPage<MahjongDeskRecordBill> pageList = mahjongDeskRecordBillService.page(page, queryWrapper);

		List<MahjongDeskRecordBill> records = pageList.getRecords();
		// Decoration runs only when the page has rows; an empty page is returned as it came.
		if(ObjectUtil.isNotEmpty(records) && records.size() > 0){
			// Payer ids come from the current page only, so one user lookup covers at most
			// pageSize bills.
			List<String> userIds = records.stream().map(MahjongDeskRecordBill::getPayUserId).collect(Collectors.toList());
			String[] arrUserId = userIds.toArray(new String[userIds.size()]);

			List<LoginUser> listUser = sysBaseAPI.queryAllUserByIds(arrUserId);
			// Indexes the fetched users by id, so each bill finds its payer with one map lookup.
			Map<String, LoginUser> mapUsers = listUser.stream().collect(Collectors.toMap(LoginUser::getId, a -> a));
			for(MahjongDeskRecordBill deskRecordBill : records){
				// A bill whose payer id is not in the lookup result gets a null user here.
				deskRecordBill.setUser(mapUsers.get(deskRecordBill.getPayUserId()));
				// Bills with no payer id get a placeholder user that carries only the
				// unregistered-user nickname. This must come after the map lookup above, or the
				// lookup's null would overwrite it.
				if(StringUtils.isEmpty(deskRecordBill.getPayUserId())){
					LoginUser user = new LoginUser();
					user.setNickname("未注册用户");
					deskRecordBill.setUser(user);
				}
				String payTypeName = "";
				// payType holds comma-separated codes. Each known code appends a comma and its
				// label, and unknown codes are skipped. For example, "20,40" builds a comma, the
				// code-20 label, a comma and the code-40 label.
				String[] arrPayType = deskRecordBill.getPayType().split(",");
				for(String payType : arrPayType){
					if(payType.equals("10")){
						payTypeName+=",会员卡支付";
					}else if(payType.equals("20")){
						payTypeName+=",微信支付";
					}else if(payType.equals("30")){
						payTypeName+=",支付宝支付";
					}else if(payType.equals("40")){
						payTypeName+=",现金支付";
					}else if(payType.equals("50")){
						payTypeName+=",其他支付";
					}else if(payType.equals("60")){
						payTypeName+=",美团支付";
					}
				}
				// strip the leading comma
				if(payTypeName.length() > 0){
					payTypeName=payTypeName.substring(1);
				}
				// When no code matched, an empty string is stored, not null.
				deskRecordBill.setPayTypeName(payTypeName);
 			}
		}

		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param mahjongDeskRecordBill
	 * @return
	 */
	@AutoLog(value = "牌桌结账账单-添加")
	@ApiOperation(value="牌桌结账账单-添加", notes="牌桌结账账单-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongDeskRecordBill mahjongDeskRecordBill) {
		// Saves the body with no field checks, unlike the desk controller's pay endpoint.
		mahjongDeskRecordBillService.save(mahjongDeskRecordBill);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param mahjongDeskRecordBill
	 * @return
	 */
	@AutoLog(value = "牌桌结账账单-编辑")
	@ApiOperation(value="牌桌结账账单-编辑", notes="牌桌结账账单-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongDeskRecordBill mahjongDeskRecordBill) {
		// Updates by the id carried in the body.
		mahjongDeskRecordBillService.updateById(mahjongDeskRecordBill);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "牌桌结账账单-通过id删除")
	@ApiOperation(value="牌桌结账账单-通过id删除", notes="牌桌结账账单-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes one bill by its required id.
		mahjongDeskRecordBillService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "牌桌结账账单-批量删除")
	@ApiOperation(value="牌桌结账账单-批量删除", notes="牌桌结账账单-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated, so "a,b" removes two bills.
		this.mahjongDeskRecordBillService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "牌桌结账账单-通过id查询")
	@ApiOperation(value="牌桌结账账单-通过id查询", notes="牌桌结账账单-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		MahjongDeskRecordBill mahjongDeskRecordBill = mahjongDeskRecordBillService.getById(id);
		// A missing bill gives an error result instead of an OK result with null data.
		if(mahjongDeskRecordBill==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongDeskRecordBill);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param mahjongDeskRecordBill
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, MahjongDeskRecordBill mahjongDeskRecordBill) {
		// Delegates to the base controller and passes the fixed bill title as the last argument.
		return super.exportXls(request, mahjongDeskRecordBill, MahjongDeskRecordBill.class, "牌桌结账账单");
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
		// Delegates to the base controller, which maps imported rows onto MahjongDeskRecordBill.
		return super.importExcel(request, response, MahjongDeskRecordBill.class);
	}

}
