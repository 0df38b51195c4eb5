/*
 * Serves the REST endpoints under /online/lowAppMenu for the menu entries of low-code apps. These
 * cover paged and single lookup, create, edit and delete, grouping and reordering, a recycle bin,
 * Excel import and export inherited from JeecgController, listing filtered by member rights, page
 * lookup, and a redirect to the PC front end. Most handlers check their input and hand off to
 * ILowAppMenuService. queryMenus and getAuthInfo first ask ILowAppAuthRoleService for the caller's
 * read scope. redirectToDesform checks any caller-supplied base address with isAllowedPcUrl before
 * it builds the target URL. The only shared state is the injected services and config.
 */
package org.jeecg.modules.online.low.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleService;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.jeecg.modules.online.low.service.ILowAppService;
import org.jeecg.modules.online.low.vo.AuthFormReadInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: low_app_menu
 */
@Slf4j
@Tag(name="low_app_menu")
@RestController("lowAppMenuController")
@RequestMapping("/online/lowAppMenu")
public class LowAppMenuController extends JeecgController<LowAppMenu, ILowAppMenuService> {
	/**
	 * The menu service is also the service type given to the JeecgController generic, and handlers
	 * here call it directly.
	 */
	@Autowired
	private ILowAppMenuService lowAppMenuService;
	@Autowired
	private ILowAppAuthRoleService lowAppAuthRoleService;
	@Autowired
	private ILowAppService lowAppService;
	/**
	 * Source of the configured PC domain that redirectToDesform uses as its default and allowed
	 * base address.
	 */
	@Autowired
	private JeecgBaseConfig baseConfig;
	
	/**
	 * 分页列表查询
	 *
	 * @param lowAppMenu
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "low_app_menu-分页列表查询")
	@Operation(summary="low_app_menu-分页列表查询")
	@GetMapping(value = "/list")
	public Result queryPage(
			LowAppMenu lowAppMenu,
			@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			HttpServletRequest req
	) {
		// QueryGenerator builds conditions from both the bound entity fields and the raw request
		// parameters. With no paging parameters the defaults give page 1 with 10 rows.
		QueryWrapper<LowAppMenu> queryWrapper = QueryGenerator.initQueryWrapper(lowAppMenu, req.getParameterMap());
		Page<LowAppMenu> page = new Page<LowAppMenu>(pageNo, pageSize);
		IPage<LowAppMenu> pageList = lowAppMenuService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加一个分组，作为应用中的层级分组目录
	 *
	 * @param lowAppMenu
	 * @return
	 */
	@PostMapping(value = "/createGroup")
	public Result createGroup(@RequestBody LowAppMenu lowAppMenu) {
		// The type is forced to "group" whatever the body says. The delete flag is set to the same
		// DEL_FLAG_0 value that getAuthInfo filters on for live menus.
		lowAppMenu.setType("group");
		lowAppMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
		lowAppMenuService.saveMenu(lowAppMenu);
		Result result = Result.OK("创建成功！");
		// The id is read after saveMenu, so the response carries whatever id the service left on
		// the passed object.
		result.setResult(lowAppMenu.getId());
		return result;
	}

	/**
	 * 移动到其他分组
	 *
	 * @param lowAppMenu
	 * @return
	 */
	@PostMapping(value = "/moveToGroup")
	public Result moveToGroup(@RequestBody LowAppMenu lowAppMenu){
		lowAppMenuService.moveToGroup(lowAppMenu);
		return Result.OK("移动成功！");
	}

	/**
	 * 向上移动顺序
	 * @param lowAppMenu 取其id
	 * @return
	 */
	@PostMapping(value = "/orderToUp")
	public Result orderToUp(@RequestBody LowAppMenu lowAppMenu) {
		// 找出来数据库中的原始数据
		LowAppMenu lowAppMenuEntity = lowAppMenuService.getById(lowAppMenu.getId());
		// Only the id comes from the body. The stored row is what gets passed to orderToUp, so an
		// unknown id must stop here.
		if (lowAppMenuEntity == null) {
			return Result.error("实体不存在");
		}
		lowAppMenuService.orderToUp(lowAppMenuEntity);
		return Result.OK("向上移动成功");
	}

	/**
	 * 向下移动顺序
	 * @param lowAppMenu 取其id
	 * @return
	 */
	@PostMapping(value = "/orderToDown")
	public Result orderToDown(@RequestBody LowAppMenu lowAppMenu) {
		// 找出来数据库中的原始数据
		LowAppMenu lowAppMenuEntity = lowAppMenuService.getById(lowAppMenu.getId());
		// Same guard as orderToUp: the stored row, not the request body, is handed to orderToDown.
		if (lowAppMenuEntity == null) {
			return Result.error("实体不存在");
		}
		lowAppMenuService.orderToDown(lowAppMenuEntity);
		return Result.OK("向下移动成功");
	}
	
	/**
	 *   添加
	 *
	 * @param lowAppMenu
	 * @return
	 */
	@AutoLog(value = "low_app_menu-添加")
	@Operation(summary="low_app_menu-添加")
	@PostMapping(value = "/add")
	public Result addMenu(@RequestBody LowAppMenu lowAppMenu) {
		// Unlike createGroup, the client-supplied type is kept and only the delete flag is forced.
		lowAppMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
		lowAppMenuService.saveMenu(lowAppMenu);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lowAppMenu
	 * @return
	 */
	@AutoLog(value = "low_app_menu-编辑")
	@Operation(summary="low_app_menu-编辑")
	@PutMapping(value = "/edit")
	public Result editMenu(@RequestBody LowAppMenu lowAppMenu) {
		lowAppMenuService.updateMenu(lowAppMenu);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app_menu-通过id删除")
	@Operation(summary="low_app_menu-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result deleteById(@RequestParam(name="id") String id) {
        // Single delete goes through deleteMenu, while deleteBatch below calls removeByIds
        // directly.
        lowAppMenuService.deleteMenu(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids 逗号分隔的id
	 * @return
	 */
	@AutoLog(value = "low_app_menu-批量删除")
	@Operation(summary="low_app_menu-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result deleteBatch(@RequestParam(name="ids") String ids) {
		// Ids are split on commas, so "a,b" becomes [a, b]. A doubled comma such as "a,,b" leaves
		// an empty string in the list, while trailing empty parts are dropped by split.
		lowAppMenuService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 查询回收站的removed数据
	 * @param req
	 */
	@GetMapping("/recycleBin")
	public Result<?> listRecycleBin(HttpServletRequest req) {
		// The app id comes from the X-Low-App-ID request header. A missing or empty header ends
		// the call with an error before any query runs.
		String appId = req.getHeader("X-Low-App-ID");
		if (oConvertUtils.isEmpty(appId)) {
			return Result.error("非lowApp环境下调用");
		}
		return Result.OK(lowAppMenuService.queryLogicDeleted(appId));
	}

	/**
	 * 还原删除数据
	 * @param params 含逗号分隔的ids
	 * @param request
	 */
	@RequestMapping(value = "/revertRecycleBin", method = RequestMethod.PUT)
	public Result revertRecycleBin(@RequestBody JSONObject params, HttpServletRequest request) {
		String appId = request.getHeader("X-Low-App-ID");
		if (oConvertUtils.isEmpty(appId)) {
			return Result.error("非lowApp环境下调用");
		}
		String ids = params.getString("ids");
		// Blank ids skip the service call, but the endpoint still reports success.
		if (StringUtils.isNotBlank(ids)) {
			//appId由lowApp请求头决定-防越权
			LowAppMenu lowApp = new LowAppMenu();
			lowApp.setAppId(appId);
			// The user name from the request token and the current time are stamped on the
			// template row that is passed to the service together with the ids.
			lowApp.setUpdateBy(JwtUtil.getUserNameByToken(request));
			lowApp.setUpdateTime(new Date());
			lowAppMenuService.revertLogicDeleted(Arrays.asList(ids.split(",")), lowApp);
		}
		return Result.ok("还原成功");
	}

	/**
	 * 彻底删除数据
	 * @param ids
	 */
	@RequestMapping(value = "/deleteRecycleBin", method = RequestMethod.DELETE)
	public Result deleteRecycleBin(@RequestParam("ids") String ids) {
		// Blank ids skip the permanent delete, and success is still returned.
		if (StringUtils.isNotBlank(ids)) {
			lowAppMenuService.removeLogicDeleted(Arrays.asList(ids.split(",")));
		}
		return Result.ok("删除成功");
	}

    /**
     * 导出excel
     *
     * @param request
     * @param lowAppMenu
     */
    @RequestMapping("/exportXls")
    public ModelAndView exportMenus(HttpServletRequest request, LowAppMenu lowAppMenu) {
        // Delegates to the base class export with "low_app_menu" as the sheet title, filtered by
        // the bound entity fields.
        return super.exportXls(request, lowAppMenu, LowAppMenu.class, "low_app_menu");
    }

    /**
     * 导入excel
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result importMenus(HttpServletRequest request, HttpServletResponse response) {
        // Delegates to the base class import, which reads the uploaded file into LowAppMenu rows.
        return super.importExcel(request, response, LowAppMenu.class);
    }

	/**
	 * 创建一级目录
	 *
	 * @param lowAppMenu
	 * @return
	 */
	@PostMapping(value = "/createFirstGroup")
	public Result createFirstGroup(@RequestBody LowAppMenu lowAppMenu) {
		lowAppMenuService.createFirstGroup(lowAppMenu);
		return Result.OK("创建成功！");
	}

	/**
	 * 删除分组
	 *
	 * @param deleteId 删除的id
	 * @param groupId  目标分组id，可不传
	 * @return
	 */
	@DeleteMapping(value = "/deleteGroup")
	public Result deleteGroup(@RequestParam(name = "deleteId") String deleteId,
							  @RequestParam(name = "groupId", required = false) String groupId) {
		// groupId is optional and reaches the service as null when it is absent.
		lowAppMenuService.deleteGroup(deleteId, groupId);
		return Result.OK("删除成功!");
	}

	/**
	 * 获取应用下的菜单列表
	 * @param appId 应用ID
	 */
	@GetMapping(value = "/queryMenus")
	public Result<?> queryMenus(@RequestParam(name = "appId") String appId) {
		// A null result from getMenuReadInfo means the caller is not a member of the app.
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();

		//判断有没有权限访问此应用
		AuthFormReadInfo authInfo = lowAppAuthRoleService.getMenuReadInfo(loginUser.getId(), appId);
		if (authInfo == null) {
			// 无权限时返回错误
			return Result.error("你还不是应用成员，无权访问此应用");
		}

		// 查询列表
		LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<>();
		// Sorting by parentId and then orderNum keeps siblings together and in their stored order.
		queryWrapper.eq(LowAppMenu::getAppId, appId);
		queryWrapper.orderByAsc(LowAppMenu::getParentId);
		queryWrapper.orderByAsc(LowAppMenu::getOrderNum);
		List<LowAppMenu> menuList = lowAppMenuService.list(queryWrapper);

		Map<String,Object> result = new HashMap<>();
		result.put("hasAdmin", authInfo.isHasAdmin());
		//判断菜单授权权限
		if(!authInfo.isReadAll()) {
			List<String> formCodeList = authInfo.getFormCodeList();
			List<LowAppMenu> strList = new ArrayList<>();
			for(LowAppMenu menu: menuList){
				if("group".equals(menu.getType())){
					strList.add(menu);
				}
				if("drag".equals(menu.getType())
						|| "desform".equals(menu.getType())
						|| "form".equals(menu.getType())){
					String code = menu.getMenuUrl();
					String desformCode = menu.getDesformCode();
					// The code is normally menuUrl, but a form entry with a desformCode is checked
					// by that code instead. For example, a form with menuUrl "x" and desformCode
					// "y" is matched on "y".
					if(oConvertUtils.isNotEmpty(desformCode)&&"form".equals(menu.getType())) {
						code = desformCode;
					}
					if(formCodeList.indexOf(code)>=0) {
						strList.add(menu);
					}
				}
			}
			result.put("menuList", strList);
		}else {
			result.put("menuList", menuList);
		}
		return Result.OK(result);
	}

	/**
	 * 修改菜单的名字
	 *
	 * @param lowAppMenu
	 * @return
	 */
	@PutMapping(value = "/updateName")
	public Result updateName(@RequestBody LowAppMenu lowAppMenu) {
		LowAppMenu appMenu = lowAppMenuService.getById(lowAppMenu.getId());
		// An unknown id is silently ignored and the call still returns success. Only menuName is
		// copied from the body.
		if (appMenu != null) {
			appMenu.setMenuName(lowAppMenu.getMenuName());
			lowAppMenuService.updateById(appMenu);
		}

		return Result.OK("修改成功！");
	}

	/**
	 * 更改菜单顺序
	 *
	 * @param params
	 * @return
	 */
	@PutMapping(value = "/changeOrder")
	public Result changeOrder(@RequestBody JSONObject params) {
		lowAppMenuService.changeOrder(params);
		return Result.OK("");
	}

	/**
	 * 获取指定应用和code下的权限信息
	 * @param appId
	 * @param code
	 * @return
	 */
	@GetMapping("/getAuthInfo")
	public Result<?> getAuthInfo(@RequestParam("appId")String appId, @RequestParam("code")String code) {
		//判断应用是否存在
		LowApp app = lowAppService.getById(appId);
		if(app==null) {
			return Result.error("应用不存在");
		}
		
		//判断有没有权限访问此应用
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		AuthFormReadInfo authInfo = lowAppAuthRoleService.getMenuReadInfo(loginUser.getId(), appId);
		if (authInfo == null) {
			return Result.error("你还不是应用成员，无权访问此应用");
		}
		
		//判断菜单是否有权限
		boolean isReadAll = authInfo.isReadAll();
		// A code found in formCodeList grants access on its own. A null or empty list leaves a
		// non-read-all caller denied.
		if(!isReadAll) {
			List<String> formCodeList = authInfo.getFormCodeList();
			if(formCodeList!=null && formCodeList.size()>0) {
				if(formCodeList.indexOf(code)>=0) {
					isReadAll = true;
				}
			}
		}
		if(!isReadAll) {
			return Result.error("你没有权限访问该页面");
		}
		// The page is looked up by menuUrl equal to the code, among undeleted menus of this app.
		// When several rows match, the first is used.
		LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(LowAppMenu::getAppId, appId);
		queryWrapper.eq(LowAppMenu::getDelFlag, CommonConstant.DEL_FLAG_0);
		queryWrapper.eq(LowAppMenu::getMenuUrl, code);
		List<LowAppMenu> list = lowAppMenuService.list(queryWrapper);
		if(list==null || list.size()==0) {
			return Result.error("该页面不存在");
		}else {
			LowAppMenu menu = list.get(0);
			Integer hideFlag = menu.getHideFlag();
			// A hideFlag of 1 restricts the page to app admins. A null flag or any other value
			// leaves it open to members.
			if(hideFlag!=null && hideFlag.equals(1)) {
				if(!authInfo.isHasAdmin()) {
					return Result.error("该页面暂时只能由管理员访问");
				}
			}
			// The app name is set on the loaded entity so the response carries it alongside the
			// menu fields.
			menu.setAppName(app.getAppName());
			return Result.ok(menu);
		}
	}
	
	/**
	 * 复制菜单
	 * @param lowAppMenu
	 * @return
	 */
	@PostMapping(value = "/copy")
	public Result<?> copyMenu(@RequestBody LowAppMenu lowAppMenu) {
		// Only the id is taken from the body, and the copy is built by the service.
		lowAppMenuService.copyMenu(lowAppMenu.getId());
		return Result.ok();
	}
	
	/**
	 * 将某个菜单移动到其他应用下
	 * @param lowAppMenu
	 * @return
	 */
	@PutMapping(value = "/moveMenu2App")
	public Result<?> moveMenu2App(@RequestBody LowAppMenu lowAppMenu) {
		//先从DB里查出来
		LowAppMenu oldMenu = lowAppMenuService.getById(lowAppMenu.getId());
		if(oldMenu==null) {
			return Result.error("菜单不存在");
		}
		//选择哪个应用，也选择具体目录
		oldMenu.setAppId(lowAppMenu.getAppId());
		oldMenu.setParentId(lowAppMenu.getParentId());
		lowAppMenuService.moveMenu2App(oldMenu);
		return Result.ok();
	}
	
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app_menu-通过id查询")
	@Operation(summary="low_app_menu-通过id查询")
	@GetMapping(value = "/queryById")
	public Result queryMenuById(@RequestParam(name="id") String id) {
		// A missing row returns an error result instead of an empty success.
		LowAppMenu lowAppMenu = lowAppMenuService.getById(id);
		if (lowAppMenu == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lowAppMenu);
	}

	/**
	 * 根据数据id或code查询菜单信息，并跳转到对应页面
	 *
	 * @param lowAppId 应用id，找不到菜单时使用
	 * @param codeOrId 可传id可传code
	 * @param pcUrl    pc端地址（URL编码），不传则使用配置的地址
	 */
	@GetMapping(value = "/redirectTo/desform/{lowAppId}/{codeOrId}")
	public void redirectToDesform(@PathVariable("lowAppId") String lowAppId,
								  @PathVariable("codeOrId") String codeOrId,
								  @RequestParam(name = "pcUrl", required = false) String pcUrl,
								  HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// A supplied pcUrl is URL-decoded and checked against the configured base. An address that
		// fails the check falls back to the configured value instead of causing an error.
		String configPcUrl = baseConfig.getDomainUrl().getPc();
		if (oConvertUtils.isEmpty(pcUrl)) {
			// 没有传递时，使用配置的pc端项目地址
			pcUrl = configPcUrl;
		} else {
			// 参数传递的地址
			pcUrl = URLDecoder.decode(pcUrl, "UTF-8");
			// 只允许跳转到配置的pc端项目地址下（未配置时，只允许当前服务所在的主机）
			if (!isAllowedPcUrl(pcUrl, configPcUrl, req.getServerName())) {
				pcUrl = configPcUrl;
			}
		}
		// 跳转链接格式：/myapp/{appId}/{type}/{menuUrl}?open={code}
		pcUrl += "/myapp/%s/%s/%s?open=%s";
		// 寻找对应ID或code的菜单
		LowAppMenu lowAppMenu = this.lowAppMenuService.queryMenuByDesformIdOrCode(null, codeOrId, codeOrId);
		// The lookup passes codeOrId as both id and code, with null as the first argument. With no
		// match, the path id, the type "desform" and codeOrId twice fill the template. For
		// example, lowAppId "a1" and codeOrId "c1" on base P give P/myapp/a1/desform/c1?open=c1.
		if(lowAppMenu == null) {
			// 如果找不到对应的form编码，则直接跳转走
			pcUrl = String.format(pcUrl, lowAppId, "desform", codeOrId, codeOrId);
		} else {
			// 找到了对应的form编码，跳转到页面
			String openParam = lowAppMenu.getDesformCode();
			// The open parameter prefers desformCode and falls back to menuUrl when that code is
			// empty.
			if(oConvertUtils.isEmpty(openParam)) {
				// code值为空时，open直接使用menuUrl
				openParam = lowAppMenu.getMenuUrl();
			}
			// With a match, the menu's own appId replaces the lowAppId from the path.
			pcUrl = String.format(pcUrl, lowAppMenu.getAppId(), lowAppMenu.getType(), lowAppMenu.getMenuUrl(), openParam);
		}
		log.info("redirectToDesform: {}", pcUrl);
		// 重定向走
		resp.sendRedirect(pcUrl);
	}

	/**
	 * 判断地址是否位于配置的pc端项目地址下
	 */
	private static boolean isAllowedPcUrl(String url, String base, String serverName) {
		// With no configured base, the URL's host must equal the request's server name, ignoring
		// case. A relative URL has a null host and fails, and an unparseable one returns false.
		if (oConvertUtils.isEmpty(base)) {
			try {
				return serverName.equalsIgnoreCase(new URI(url).getHost());
			} catch (URISyntaxException e) {
				return false;
			}
		}
		// One trailing slash is stripped from the base, and a match must then be exact or continue
		// with "/". For example, base "P/" gives prefix "P": "P/x" passes, while "Px" fails even
		// though it starts with "P".
		String prefix = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		return url.equals(prefix) || url.startsWith(prefix + "/");
	}

}
