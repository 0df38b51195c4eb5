/*
 * Serves the team-member records under /lehuo/team/user, with list, write and option endpoints.
 * Each list endpoint follows the same steps. QueryGenerator turns the bound entity's fields and
 * the request parameters into a MyBatis-Plus query, and a team-user type filter is added where the
 * endpoint needs one. The query is then paged, and each returned record is filled in with the
 * system user found by its userId. listExceptGroup also leaves out members already placed in a
 * team group and attaches handicap data. The write endpoints save a record, edit it, set or clear
 * its post, or delete it, and Excel import and export are passed on to JeecgController.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoTeamGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupService;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;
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
 * 球队成员 前端控制器
 *
 */
@Api(tags = "球队成员")
@RestController
@RequestMapping("/lehuo/team/user")
public class LehuoTeamUserController extends JeecgController<LehuoTeamUser, ILehuoTeamUserService> {

    private static final Logger log = LoggerFactory.getLogger(LehuoTeamUserController.class);
    @Autowired
    private ILehuoTeamUserService lehuoTeamUserService;
    @Autowired
    private ILehuoTeamGroupUserService lehuoTeamGroupUserService;
    /**
     * Turns each record's userId into a LoginUser. In most list endpoints, that user's nickname
     * and pinyin fields fill the record's remark fields.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    /**
     * Used only by listExceptGroup, to look up each listed member's handicap.
     */
    @Autowired
    private ILehuoGameService lehuoGameService;
    @Autowired
    private ILehuoTeamGroupService lehuoTeamGroupService;

	/**
     * 球队成员-查询所有用户，包括仅队秘
	 *
	 * @param lehuoTeamUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
    @AutoLog(value = "球队成员-查询所有用户，包括仅队秘")
    @ApiOperation(value="球队成员-查询所有用户，包括仅队秘", notes="球队成员-查询所有用户，包括仅队秘")
    @GetMapping(value = "/listAll")
    public Result<?> listAll(LehuoTeamUser lehuoTeamUser,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="50") Integer pageSize,
                                   HttpServletRequest req) {

        // No type condition is added, so records of every member type that match the request's
        // conditions are returned.
        QueryWrapper<LehuoTeamUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamUser, req.getParameterMap());
        Page<LehuoTeamUser> page = new Page<LehuoTeamUser>(pageNo, pageSize);
        // Turns off MyBatis-Plus's rewriting of the total-count query, so the count runs against
        // the full query as it was built.
        page.setOptimizeCountSql(false);

        IPage<LehuoTeamUser> pageList = lehuoTeamUserService.page(page, queryWrapper);

        if(ObjectUtil.isNotEmpty(pageList)){
            List<LehuoTeamUser> list =  pageList.getRecords();

            if(ObjectUtil.isNotEmpty(list) && list.size()>0){
                list.forEach(item->{
                    // One user lookup runs per record, so a full default page of 50 records makes
                    // 50 calls.
                    LoginUser user = sysBaseAPI.getUserById(item.getUserId());
                    if(ObjectUtil.isEmpty(user)){
                        // If the user cannot be found, an empty LoginUser is put in its place, so
                        // the getters below return null instead of throwing a
                        // NullPointerException.
                        user = new LoginUser();
                    }
                    item.setUser(user);

                    // The remark fields are overwritten from the user's current nickname and
                    // pinyin. This changes only the returned objects; nothing is saved back.
                    item.setRemarkName(user.getNickname());
                    item.setRemarkFirstLetter(user.getPinyinFirstLetter());
                    item.setRemarkPinyinFirst(user.getPinyinFirst());
                    item.setRemarkPinyin(user.getPinyin());
                });
            }
        }


        return Result.OK(pageList);
    }

    @AutoLog(value = "球队成员-查询队员，不包括队长、副队长、队秘")
    @ApiOperation(value="球队成员-查询队员，不包括队长、副队长、队秘", notes="球队成员-查询队员，不包括队长、副队长、队秘")
    @GetMapping(value = "/listOnlyMembers")
    public Result<?> listOnlyMembers(LehuoTeamUser lehuoTeamUser,
                             @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                             @RequestParam(name="pageSize", defaultValue="50") Integer pageSize,
                             HttpServletRequest req) {

        QueryWrapper<LehuoTeamUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamUser, req.getParameterMap());
        // Keeps only rows of the member type, which drops every leadership and secretary type.
        queryWrapper.eq("type", LehuoConstant.TEAM_USER_TYPE_MEMBER);
        Page<LehuoTeamUser> page = new Page<LehuoTeamUser>(pageNo, pageSize);
        page.setOptimizeCountSql(false);

        IPage<LehuoTeamUser> pageList = lehuoTeamUserService.page(page, queryWrapper);

        if(ObjectUtil.isNotEmpty(pageList)){
            List<LehuoTeamUser> list =  pageList.getRecords();

            if(ObjectUtil.isNotEmpty(list) && list.size()>0){
                list.forEach(item->{
                    LoginUser user = sysBaseAPI.getUserById(item.getUserId());
                    if(ObjectUtil.isEmpty(user)){
                        user = new LoginUser();
                    }
                    item.setUser(user);

                    item.setRemarkName(user.getNickname());
                    item.setRemarkFirstLetter(user.getPinyinFirstLetter());
                    item.setRemarkPinyinFirst(user.getPinyinFirst());
                    item.setRemarkPinyin(user.getPinyin());
                });
            }
        }


        return Result.OK(pageList);
    }

    @AutoLog(value = "球队成员-查询队长、副队长、队秘，不包括队员")
    @ApiOperation(value="球队成员-查询队长、副队长、队秘，不包括队员", notes="球队成员-查询队长、副队长、队秘，不包括队员")
    @GetMapping(value = "/listLeaders")
    public Result<?> listLeaders(LehuoTeamUser lehuoTeamUser,
                                       @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                       @RequestParam(name="pageSize", defaultValue="50") Integer pageSize,
                                       HttpServletRequest req) {

        QueryWrapper<LehuoTeamUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamUser, req.getParameterMap());
        // Keeps four types: the two leader types, MANAGER_AND_ASSIST and ASSIST. MEMBER is the
        // only one left out.
        queryWrapper.in("type",
                Arrays.asList(LehuoConstant.TEAM_USER_TYPE_Leader, LehuoConstant.TEAM_USER_TYPE_LeaderCaptain, LehuoConstant.TEAM_USER_TYPE_MANAGER_AND_ASSIST, LehuoConstant.TEAM_USER_TYPE_ASSIST));
        Page<LehuoTeamUser> page = new Page<LehuoTeamUser>(pageNo, pageSize);
        page.setOptimizeCountSql(false);

        IPage<LehuoTeamUser> pageList = lehuoTeamUserService.page(page, queryWrapper);

        if(ObjectUtil.isNotEmpty(pageList)){
            List<LehuoTeamUser> list =  pageList.getRecords();

            if(ObjectUtil.isNotEmpty(list) && list.size()>0){
                list.forEach(item->{
                    // The lookup works as in listAll: a missing user becomes an empty LoginUser
                    // and the remark fields come from it.
                    LoginUser user = sysBaseAPI.getUserById(item.getUserId());
                    if(ObjectUtil.isEmpty(user)){
                        user = new LoginUser();
                    }
                    item.setUser(user);

                    item.setRemarkName(user.getNickname());
                    item.setRemarkFirstLetter(user.getPinyinFirstLetter());
                    item.setRemarkPinyinFirst(user.getPinyinFirst());
                    item.setRemarkPinyin(user.getPinyin());
                });
            }
        }


        return Result.OK(pageList);
    }

    /**
	 * 分页列表查询，不包括“仅队秘”
	 *
	 * @param lehuoTeamUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
    @AutoLog(value = "球队成员-不包括\"仅队秘\"")
    @ApiOperation(value="球队成员-不包括\"仅队秘\"", notes="球队成员-不包括\"仅队秘\"")
    @GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoTeamUser lehuoTeamUser,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="50") Integer pageSize,
								   HttpServletRequest req) {


        QueryWrapper<LehuoTeamUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamUser, req.getParameterMap());
		Page<LehuoTeamUser> page = new Page<LehuoTeamUser>(pageNo, pageSize);

		// Allows Leader, LeaderCaptain, MANAGER_AND_ASSIST and MEMBER. Compared with listLeaders,
		// this swaps ASSIST for MEMBER.
		queryWrapper.in("type",
                Arrays.asList(LehuoConstant.TEAM_USER_TYPE_Leader, LehuoConstant.TEAM_USER_TYPE_LeaderCaptain, LehuoConstant.TEAM_USER_TYPE_MANAGER_AND_ASSIST, LehuoConstant.TEAM_USER_TYPE_MEMBER));
		page.setOptimizeCountSql(false);

		IPage<LehuoTeamUser> pageList = lehuoTeamUserService.page(page, queryWrapper);

		if(ObjectUtil.isNotEmpty(pageList)){
			List<LehuoTeamUser> list =  pageList.getRecords();

			if(ObjectUtil.isNotEmpty(list) && list.size()>0){
				list.forEach(item->{
					// Same per-record user lookup and fallback as in listAll. The remark first
					// letter set here is the key for the sort below.
					LoginUser user = sysBaseAPI.getUserById(item.getUserId());
					if(ObjectUtil.isEmpty(user)){
						user = new LoginUser();
                    }
					item.setUser(user);

					item.setRemarkName(user.getNickname());
					item.setRemarkFirstLetter(user.getPinyinFirstLetter());
					item.setRemarkPinyinFirst(user.getPinyinFirst());
					item.setRemarkPinyin(user.getPinyin());
				});
			}

			//按备注首字母A-Z排序
			if (StringUtils.isEmpty(req.getParameter("column"))){
				// The sort runs only when the request has no "column" parameter, so a request that
				// names a sort column keeps the database order. It reorders only the records of
				// the current page, after paging. Across pages, records still follow the database
				// order.
				Collections.sort(list,new Comparator<LehuoTeamUser>(){
					public int compare(LehuoTeamUser a, LehuoTeamUser b) {
						// Compares the letters by their base-26 value. For example, "A"=1 and
						// "C"=3 give -2, so A sorts first. An empty letter maps to 0 and sorts
						// before A. Collections.sort is stable, so records with equal letters keep
						// their database order.
						return letterToNumber(a.getRemarkFirstLetter()) - letterToNumber(b.getRemarkFirstLetter());
					}
				});
			}
		}


		return Result.OK(pageList);
	}

	//A-Z 字符转整数
	public int letterToNumber(String letter) {
		// Null or empty input gives 0, which puts such records ahead of every letter in the
		// comparator above.
		if(StringUtils.isEmpty(letter)){
			return 0;
		}

		int length = letter.length();
		int digitValue = 0;
		int number = 0;
		// Reads the string from right to left as base-26 digits, with A=1 through Z=26. For "AB":
		// B gives 2×1 and A gives 1×26, so the result is 28. A single uppercase letter returns its
		// position in the alphabet.
		for(int i = 0; i < length; i++) {
			char ch = letter.charAt(length-i-1);
			digitValue = (ch - 'A' + 1) ;
			// Math.pow returns a double. The compound assignment narrows the product back to int
			// without an explicit cast.
			digitValue *= Math.pow(26, i);
			number += digitValue;
		}
		return number;
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoTeamUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
    @AutoLog(value = "球队成员-分页列表查询")
    @ApiOperation(value="球队成员-分页列表查询", notes="球队成员-分页列表查询")
    @GetMapping(value = "/listExceptGroup")
    public Result<?> listExceptGroup(LehuoTeamUser lehuoTeamUser,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
        // Clears groupId before the query is built, so a groupId sent with the request does not
        // become a query condition. Grouping is handled by the exclusion below.
        lehuoTeamUser.setGroupId(null);
        QueryWrapper<LehuoTeamUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamUser, req.getParameterMap());


        //排除已在分组里的成员
        List<LehuoTeamGroupUser> listGroupUser = lehuoTeamGroupUserService.listByTeamId(lehuoTeamUser.getTeamId());
        // The NOT IN condition is added only when the team has grouped members, so no condition
        // with an empty list is ever built.
        if(ObjectUtil.isNotEmpty(listGroupUser) && listGroupUser.size()>0){
            // Each group-user row points to a team-member record through teamUserId. Matching
            // those values against "id" leaves out members who are already grouped.
            List<String> listTeamUserId = listGroupUser.stream().map(LehuoTeamGroupUser::getTeamUserId).collect(Collectors.toList());
            queryWrapper.notIn("id", listTeamUserId);
        }

        Page<LehuoTeamUser> page = new Page<LehuoTeamUser>(pageNo, pageSize);
        page.setOptimizeCountSql(false);

        IPage<LehuoTeamUser> pageList = lehuoTeamUserService.page(page, queryWrapper);

        if(ObjectUtil.isNotEmpty(pageList)){
            List<LehuoTeamUser> list =  pageList.getRecords();

            if(ObjectUtil.isNotEmpty(list) && list.size()>0){
                list.forEach(item->{
                    LoginUser user = sysBaseAPI.getUserById(item.getUserId());
                    // Unlike the other list endpoints, there is no empty-user fallback here and
                    // the remark fields are not filled. The user is attached exactly as returned.
                    item.setUser(user);
                    //查询用户差点信息
                    LehuoUserHandicapVo handicapVo = lehuoGameService.getUserHandicap(item.getUserId());
                    item.setUserHandicap(handicapVo);
                });
            }
        }


        return Result.OK(pageList);
    }

	/**
	 * 添加
	 *
	 * @param lehuoTeamUser
	 * @return
	 */
    @AutoLog(value = "球队成员-添加")
    @ApiOperation(value="球队成员-添加", notes="球队成员-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoTeamUser lehuoTeamUser) {
        //获取当前登录用户信息
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // When the body names no user, the record is added for the user logged in through Shiro.
        if(StringUtils.isEmpty(lehuoTeamUser.getUserId())){
            lehuoTeamUser.setUserId(loginUser.getId());
        }
        if(lehuoTeamUser.getStatus()== null){
            // A missing status defaults to the normal member status. A status given in the body is
            // kept.
            lehuoTeamUser.setStatus(LehuoConstant.TEAM_USER_STATUS_NORMAL);
        }
        lehuoTeamUserService.save(lehuoTeamUser);
        return Result.OK("添加成功！");
    }

	/**
	 * 编辑
	 *
	 * @param lehuoTeamUser
	 * @return
	 */
    @AutoLog(value = "球队成员-编辑")
    @ApiOperation(value="球队成员-编辑", notes="球队成员-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoTeamUser lehuoTeamUser) {

        // The whole update is left to the service's edit method. The controller does no checks of
        // its own.
        lehuoTeamUserService.edit(lehuoTeamUser);
        return Result.OK("编辑成功!");
    }

    @AutoLog(value = "球队成员-设置职务")
    @ApiOperation(value="球队成员-设置职务", notes="球队成员-设置职务")
    @PostMapping(value = "/setPost")
    public Result<?> setPost(@RequestBody LehuoTeamUser lehuoTeamUser) {
        // teamId, userId and postId must all be non-empty. Otherwise the method returns the
        // parameter-error result before any lookup.
        if(ObjectUtil.isEmpty(lehuoTeamUser)
                || StringUtils.isEmpty(lehuoTeamUser.getTeamId())
                || StringUtils.isEmpty(lehuoTeamUser.getUserId())
                || StringUtils.isEmpty(lehuoTeamUser.getPostId())){
            return Result.error("参数错误!");
        }

        // The record is found by team and user together, not by record id. Only postId is changed
        // before the update.
        LehuoTeamUser entity = lehuoTeamUserService.getByTeamIdAndUserId(lehuoTeamUser.getTeamId(), lehuoTeamUser.getUserId());
        entity.setPostId(lehuoTeamUser.getPostId());
        lehuoTeamUserService.updateById(entity);
        return Result.OK("编辑成功!");
    }

    @AutoLog(value = "球队成员-取消职务")
    @ApiOperation(value="球队成员-取消职务", notes="球队成员-取消职务")
    @PostMapping(value = "/cancelPost")
    public Result<?> cancelPost(@RequestBody LehuoTeamUser lehuoTeamUser) {
        if(ObjectUtil.isEmpty(lehuoTeamUser)
                || StringUtils.isEmpty(lehuoTeamUser.getTeamId())
                || StringUtils.isEmpty(lehuoTeamUser.getUserId())){
            return Result.error("参数错误!");
        }
        LehuoTeamUser entity = lehuoTeamUserService.getByTeamIdAndUserId(lehuoTeamUser.getTeamId(), lehuoTeamUser.getUserId());
        // Writes an empty string rather than null. Under MyBatis-Plus's default not-null update
        // strategy, updateById skips null fields, so null would leave the old post in place.
        entity.setPostId("");
        lehuoTeamUserService.updateById(entity);
        return Result.OK("编辑成功!");
    }

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
    @AutoLog(value = "球队成员-通过id删除")
    @ApiOperation(value="球队成员-通过id删除", notes="球队成员-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name="id",required=true) String id) {
        lehuoTeamUserService.removeById(id);
        return Result.OK("删除成功!");
    }

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
    @AutoLog(value = "球队成员-批量删除")
    @ApiOperation(value="球队成员-批量删除", notes="球队成员-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
        // ids is a comma-separated string. For example, "a,b" becomes ["a","b"] and both records
        // are removed in one call.
        this.lehuoTeamUserService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
    @AutoLog(value = "球队成员-通过id查询")
    @ApiOperation(value="球队成员-通过id查询", notes="球队成员-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
        // Returns the stored record as it is, without the user lookup done by the list endpoints.
        LehuoTeamUser lehuoTeamUser = lehuoTeamUserService.getById(id);
        if(lehuoTeamUser==null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoTeamUser);
    }

	@AutoLog(value = "球队成员-通过id查询")
	@ApiOperation(value="球队成员-通过id查询", notes="球队成员-通过id查询")
	@GetMapping(value = "/queryInfoAndOptionsById")
	public Result<?> queryInfoAndOptionsById(@RequestParam(name="id",required=true) String id) {
		LehuoTeamUser lehuoTeamUser = lehuoTeamUserService.getById(id);
		if(lehuoTeamUser==null) {
			return Result.error("未找到对应数据");
		}

		//处理生日
		if(CommonConstant.CALENDAR_SOLAR.equals(lehuoTeamUser.getBirthdayFlag()) && lehuoTeamUser.getBirthdaySolar() != null){
			lehuoTeamUser.setBirthday(DateUtil.format(lehuoTeamUser.getBirthdaySolar(), "yyyy-MM-dd"));
		}else if(CommonConstant.CALENDAR_FARMER.equals(lehuoTeamUser.getBirthdayFlag()) && StringUtils.isNotEmpty(lehuoTeamUser.getBirthdayFarmer())){
			lehuoTeamUser.setBirthday(lehuoTeamUser.getBirthdayFarmer());
		}


		//衣服尺寸
		List<Object> optionsCoat = new ArrayList<>();
		List<Object> optionsTrousers = new ArrayList<>();
		// Each size becomes one label/value object, with the same text in both keys. The same
		// object is added to both the coat and the trousers lists.
		LehuoConstant.CLOTHES_SIZE_LIST.forEach(item->{
			JSONObject sizeOption = new JSONObject();
			sizeOption.put("label", item);
			sizeOption.put("value", item);
			optionsCoat.add(sizeOption);
			optionsTrousers.add(sizeOption);
		});
		//鞋子尺码
		List<Object> optionsShoes = new ArrayList<>();
		// Shoe sizes run from 36 to 46 inclusive, which gives 11 options whose label and value are
		// both the number.
		for(Integer i = 36; i <= 46; i++) {
			JSONObject json = new JSONObject();
			json.put("label", i);
			json.put("value", i);
			optionsShoes.add(json);
		}
		//生日历法
		JSONObject lunarOption = new JSONObject();
		// Lunar is coded "1" and solar "2". These are the values the option lists offer for the
		// birthday calendar flag.
		lunarOption.put("label", "农历");
		lunarOption.put("value", "1");
		JSONObject solarOption = new JSONObject();
		solarOption.put("label", "阳历");
		solarOption.put("value", "2");
		List<Object> optionsBirthdayFlag = Arrays.asList(lunarOption, solarOption);

		//性别
		JSONObject maleOption = new JSONObject();
		maleOption.put("label", "男");
		// Male is coded "1" and female "2", both as strings.
		maleOption.put("value", "1");
		JSONObject femaleOption = new JSONObject();
		femaleOption.put("label", "女");
		femaleOption.put("value", "2");
		List<Object> optionsSex = Arrays.asList(maleOption, femaleOption);

		// The client reads the five option lists and the record under these exact keys:
		// optionsCoat, optionsTrousers, optionsShoes, optionsBirthdayFlag, optionsSex and
		// teamUser.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("optionsCoat", optionsCoat );
		map.put("optionsTrousers", optionsTrousers );
		map.put("optionsShoes", optionsShoes );
		map.put("optionsBirthdayFlag", optionsBirthdayFlag );
		map.put("optionsSex", optionsSex );
		map.put("teamUser", lehuoTeamUser);


		return Result.OK(map);
	}



    /**
    * 导出excel
    *
    * @param request
    * @param lehuoTeamUser
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoTeamUser lehuoTeamUser) {
        // Export is handled by JeecgController. The bound entity filters the rows, and "球队成员" is
        // passed as the sheet title.
        return super.exportXls(request, lehuoTeamUser, LehuoTeamUser.class, "球队成员");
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
        // Import is handled entirely by JeecgController, which maps the uploaded sheet onto
        // LehuoTeamUser rows.
        return super.importExcel(request, response, LehuoTeamUser.class);
    }
}
