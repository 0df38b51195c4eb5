/*
 * Defines the service operations for big-screen designs: plain and paged list queries, a bulk sync
 * from a remote source, raw HTTP calls returning parsed or string results, and deletion by id.
 */
package org.jeecg.modules.jmreport.bigscreen.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;

/**
 * 大屏设计器服务接口
 */
public interface IBigScreenService  extends IService<BigScreen> {
	
	List<BigScreen> queryList(BigScreen model);
	
	IPage<BigScreen> queryList(IPage<BigScreen> page, BigScreen model);
	
	/*同步在线大屏数据*/
	JSONObject syncOnlineReport();

	Object executeUrl(String url, String method, String params, String token);

	String executeUrlStr(String url, String method, String params, String token);

	void deleteById(String id);
}
