/*
 * Exposes two caddie endpoints. One passes a posted LoginUser to the caddie service for
 * registration; the other returns a course together with the caddies listed for that course id.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.service.ILehuoCaddieService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="球童")
@RestController
@RequestMapping("/lehuo/caddie")
public class LehuoCaddieController extends JeecgController<LehuoCourse, ILehuoCourseService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoCaddieController.class);
	@Autowired
	ILehuoCaddieService caddieService;

	@Autowired
	ILehuoCourseService lehuoCourseService;

	@RequestMapping(value = "/register", method = RequestMethod.POST)
	public Result<?> register(@RequestBody LoginUser user) {
		caddieService.register(user);

		return Result.OK();
	}

	@RequestMapping(value = "/getCourseCaddies", method = RequestMethod.GET)
	public Result<?> getCourseCaddies(String courseId){
		// A null or empty courseId returns an error before any lookup is made.
		if (ObjectUtil.isEmpty(courseId)){
			return Result.error("参数错误");
		}

		// With MyBatis-Plus, getById returns null for an unknown id, and the response still
		// carries that null course beside whatever caddies are found.
		LehuoCourse course = lehuoCourseService.getById(courseId);

		// The single id is wrapped in a one-element list to fit the list-based service call.
		List<LoginUser> caddies = caddieService.listCaddie(Arrays.asList(courseId));

		Map<String, Object> map = new HashMap<>();

		map.put("course", course);
		map.put("caddies", caddies);
		return Result.OK(map);
	}
}
