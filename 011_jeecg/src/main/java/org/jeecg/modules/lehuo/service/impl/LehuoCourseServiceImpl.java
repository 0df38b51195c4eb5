/*
 * Creates course rows with default flags and pushes a course's id, name and logo to a tenant sync
 * endpoint over HTTP. syncToMall first makes the call. It then writes one API log record through
 * ISysBaseAPI, holding the request body, the status or error, and both timestamps. It returns a
 * message string instead of throwing.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jeecg.common.api.dto.LogApiDTO;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.mapper.LehuoCourseMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 球场
 */
@Service
public class LehuoCourseServiceImpl extends ServiceImpl<LehuoCourseMapper, LehuoCourse> implements ILehuoCourseService {

	@Autowired
	ISysBaseAPI sysBaseAPI;

	@Override
	public Boolean add(LehuoCourse course) {
		// New courses start with sort number 0, not pinned, in normal status and not deleted; save
		// returns whether the row was written.
		course.setSortNo(0);
		course.setTopFlag(CommonConstant.NO);
		course.setStatus(LehuoConstant.COURSE_STATUS_Normal);
		course.setDelFlag(CommonConstant.NO);

		return  this.save(course);
	}

	@Override
	public String syncToMall(LehuoCourse course) {
		// Stays "success" only if the response status is 200 and the log write does not throw.
		String resultMessage = "success";
		String url = "http://127.0.0.1:8081/admin/tenant/sync";

		Date resTime = null;
		String resBody = "";
		String resCode = "";
		String strJson = "";
		String apiCode = "";
		String apiName = "";

		Date reqTime = DateUtil.date();

		apiCode = "mall-course";
		apiName = "同步球场接口";


		try {
			Map<String, Object> tenant = new HashMap<>();
			// The course id is sent under the key code, next to the name and logo.
			tenant.put("code", course.getId());
			tenant.put("name", course.getName());
			tenant.put("logo", course.getLogo());

			strJson = JSON.toJSONString(tenant);
			HttpResponse response = HttpRequest.post(url)
					.header("Content-Type",	"application/json;charset=UTF-8")
					.body(strJson)
					.execute();
			resTime = DateUtil.date();
			resBody = response.body();
			resCode = response.getStatus() + "";
			// A status such as 404 becomes a failure message carrying that code, and the response
			// body is still logged.
			if(!resCode.equals("200")) {
				resultMessage = "同步失败，错误码："+resCode;
			}
		} catch (Exception ex) {
			resTime = DateUtil.date();
			resCode = "error";
			resBody = ex.getMessage();
			resultMessage =  ex.getMessage();
		}

		try {
			Map mpaHeader = new HashMap<>();
			mpaHeader.put("Content-Type","application/x-www-form-urlencoded");

			String strJsonHeader = JSON.toJSONString(mpaHeader);

			LogApiDTO logDto = new LogApiDTO();
			logDto.setApiCode(apiCode);
			logDto.setApiName(apiName);
			logDto.setApiUrl(url);
			logDto.setReqBody(strJson);
			logDto.setReqMethod("post");
			logDto.setReqHeader(strJsonHeader);
			logDto.setReqTime(reqTime);
			logDto.setReqType("application/json");
			logDto.setResCode(resCode);
			logDto.setResBody(resBody);
			logDto.setResTime(resTime);

			sysBaseAPI.saveApiLog(logDto);
		}
		catch (Exception ex) {
			// A failure to save the log replaces any earlier message, including a non-200 one,
			// with the log error's message.
			resultMessage =  ex.getMessage();
		}

		return resultMessage;
	}
}
