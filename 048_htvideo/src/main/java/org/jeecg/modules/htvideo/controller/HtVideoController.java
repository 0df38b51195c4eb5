/*
 * Exposes admin endpoints under /ht/video that mostly relay to a remote API. Each posts to apiPath
 * plus an ApiConfig path, with a body from baseBodyParams, then returns the reply through
 * unPacking, or through unPackingPage with the reply's list key, an entity class and the caller's
 * page numbers. A few endpoints add local work. queryDailyStatData reshapes a sendTime range, and
 * addVideo and editVideo check price against unlock type. recommendVideo logs per-operator
 * recommend actions that queryJxList pages through. queryHtH5Adv and editDomainMonitor keep ad
 * links in step with an external monitor and with local monitor records.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.htvideo.controller.monitor.MonitorUtils;
import org.jeecg.modules.htvideo.dto.AddVideoDTO;
import org.jeecg.modules.htvideo.dto.AdvDTO;
import org.jeecg.modules.htvideo.dto.ClassifyContentDTO;
import org.jeecg.modules.htvideo.dto.QueryAdvDTO;
import org.jeecg.modules.htvideo.dto.QueryBaseDTO;
import org.jeecg.modules.htvideo.dto.TopicDTO;
import org.jeecg.modules.htvideo.dto.VideoListDTO;
import org.jeecg.modules.htvideo.dto.VideoTypeDTO;
import org.jeecg.modules.htvideo.entity.ActorEntity;
import org.jeecg.modules.htvideo.entity.AdvEntity;
import org.jeecg.modules.htvideo.entity.DailyDataEntity;
import org.jeecg.modules.htvideo.entity.HtMonitorRecord;
import org.jeecg.modules.htvideo.entity.IconAdvEntity;
import org.jeecg.modules.htvideo.entity.TopicEntity;
import org.jeecg.modules.htvideo.entity.VideoEntity;
import org.jeecg.modules.htvideo.entity.VideoJxOperator;
import org.jeecg.modules.htvideo.groups.UpdateGroup;
import org.jeecg.modules.htvideo.service.IHtMonitorRecordService;
import org.jeecg.modules.htvideo.service.IVideoJxOperatorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 视频后台业务
 */
@Api(tags = "video业务")
@RestController
@RequestMapping("/ht/video")
public class HtVideoController extends BaseController {
    /**
     * Used only to log the exception caught in recommendVideo.
     */
    private static final Logger log = LoggerFactory.getLogger(HtVideoController.class);

	/**
	 * Client for the external monitor; only editDomainMonitor calls it, to add or delete a watched
	 * link.
	 */
	@Autowired
	private MonitorUtils monitorUtils;
	/**
	 * Local records of monitored ad links, looked up by url: queryHtH5Adv reads them to flag list
	 * items and editDomainMonitor adds or removes them.
	 */
	@Autowired
	private IHtMonitorRecordService htMonitorRecordService;
	/**
	 * Local table of recommend actions per video and operator, written by recommendVideo and paged
	 * by queryJxList.
	 */
	@Autowired
	private IVideoJxOperatorService videoJxOperatorService;

    /**
     * 查询当日汇总的运营数据
     *
     * @param
     * @return
     */
    @PostMapping("/todayStat")
    @ApiOperation(value = "查询当日汇总的运营数据", notes = "查询当日汇总的运营数据")
    public Result<?> todayStat() {
        // No caller input is forwarded; the body is whatever baseBodyParams builds from null, and
        // the raw reply goes to unPacking.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.todayStat, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 查询日常统计
     *
     * @param
     * @return
     */
    @PostMapping("/queryDailyStatData")
    @ApiOperation(value = "查询日常统计-mx", notes = "查询日常统计-mx")
    public Result<?> queryDailyStatData(@RequestBody JSONObject params) {
        // 创建一个新的JSONObject来存放修正后的参数
        JSONObject newParams = new JSONObject(params);
        // 检查并转换sendTime
        Object sendTimeObj = params.get("sendTime");
        // sendTime may come as a JSON array or a comma-separated string, and either way its first
        // two parts become startDate and endDate. For example, "a,b" gives startDate a and endDate
        // b, a one-element array sets only startDate, and parts past the second are ignored.
        if (sendTimeObj != null) {
            if (sendTimeObj instanceof JSONArray) {
            	JSONArray arr = (JSONArray) sendTimeObj;
                if (arr.size() > 0) newParams.put("startDate", arr.getString(0));
                if (arr.size() > 1) newParams.put("endDate", arr.getString(1));
            } else if (sendTimeObj instanceof String) {
                String sendTime = (String) sendTimeObj;
                // A blank string adds neither date, but sendTime is still removed below.
                if (StringUtils.isNotBlank(sendTime)) {
                    String[] timeArr = sendTime.split(",");
                    if (timeArr.length > 0) newParams.put("startDate", timeArr[0]);
                    if (timeArr.length > 1) newParams.put("endDate", timeArr[1]);
                }
            }
            // sendTime is dropped whenever it was present, even if it was neither an array nor a
            // string, so the remote API sees only the split dates.
            newParams.remove("sendTime");
        }
        // Page numbers are read from the caller's params for unPackingPage; getIntValue yields 0
        // when a key is missing.
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");
        // The reshaped params, not the originals, are what gets posted.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryDailyStatData, null, baseBodyParams(newParams));
        return unPackingPage(resp, "dailyStatList", DailyDataEntity.class, pageNo, pageSize);
    }

    /**
     * 查询视频分类列表
     *
     * @param
     * @return
     */
    @PostMapping("/queryVideoTypeList")
    @ApiOperation(value = "查询视频分类列表", notes = "查询视频分类列表")
    public Result<?> queryVideoTypeList() {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryVideoTypeList, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 搜索视频分类列表
     *
     * @param
     * @return
     */
    @PostMapping("/searchVideoType")
    @ApiOperation(value = "搜索视频分类", notes = "搜索视频分类")
    public Result<?> searchVideoType(@RequestBody JSONObject params) {
        // The caller's body is forwarded as-is, without DTO validation.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.searchVideoType, null, baseBodyParams(params));
        return unPacking(resp);
    }

    /**
     * 添加视频分类
     *
     * @param videoTypeDTO
     * @return
     */
    @PostMapping("/addVideoType")
    @ApiOperation(value = "添加视频分类", notes = "添加视频分类")
    public Result<?> addVideoType(@RequestBody @Validated VideoTypeDTO videoTypeDTO) {
        // Fields are checked by @Validated with the default group, and a failed check stops the
        // request before any remote call.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.addVideoType, null, baseBodyParams(videoTypeDTO));
        return unPacking(resp);
    }

    /**
     * 编辑视频分类
     *
     * @param videoTypeDTO
     * @return
     */
    @PostMapping("/editVideoType")
    @ApiOperation(value = "编辑视频分类", notes = "编辑视频分类")
    public Result<?> editVideoType(@RequestBody @Validated(UpdateGroup.class) VideoTypeDTO videoTypeDTO) {
        // Validation uses UpdateGroup, so the constraints tied to that group apply instead of the
        // default ones.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editVideoType, null, baseBodyParams(videoTypeDTO));
        return unPacking(resp);
    }

    /**
     * 查询视频拓展分类
     *
     * @param params
     * @return
     */
    @PostMapping("/queryExtendType")
    @ApiOperation(value = "查询视频拓展分类", notes = "查询视频拓展分类")
    public Result<?> queryExtendType(@RequestBody Map<String, String> params) {
        // Only typeId is taken from the body and forwarded; other keys are dropped.
        String typeId = params.get("typeId").toString();
        JSONObject apiParams = new JSONObject();
        apiParams.put("typeId", typeId);
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryExtendType, null, baseBodyParams(apiParams));
        return unPacking(resp);
    }

    /**
     * 查询视频所有标签
     *
     * @param
     * @return
     */
    @PostMapping("/queryVideoTagList")
    @ApiOperation(value = "查询视频所有标签", notes = "查询视频所有标签")
    public Result<?> queryVideoTagList() {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryVideoTagList, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 查询没有拓展分类的视频
     *
     * @param params
     * @return
     */
    @PostMapping("/queryNoExtendTypeVideoList")
    @ApiOperation(value = "查询没有拓展分类的视频", notes = "查询没有拓展分类的视频")
    public Result<?> queryNoExtendTypeVideoList(@RequestBody Map<String, String> params) {
        // Both page values are kept as strings and forwarded as strings, and are parsed to ints
        // only for unPackingPage; they are the only keys sent.
        String pageNo = params.get("pageNo").toString();
        String pageSize = params.get("pageSize").toString();
        JSONObject apiParams = new JSONObject();
        apiParams.put("pageNo", pageNo);
        apiParams.put("pageSize", pageSize);
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryNoExtendTypeVideoList, null, baseBodyParams(apiParams));
        return unPackingPage(resp, "videoList", VideoEntity.class, Integer.valueOf(pageNo).intValue(), Integer.valueOf(pageSize).intValue());
    }

    /**
     * 查询视频列表
     *
     * @param videoListDTO
     * @return
     */
    @PostMapping("/queryVideoList")
    @ApiOperation(value = "查询视频列表", notes = "查询视频列表")
    public Result<?> queryVideoList(@RequestBody @Validated VideoListDTO videoListDTO) {
        // The DTO goes to the remote API whole, and its own pageNo and pageSize tell unPackingPage
        // which page the reply covers.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryVideoList, null, baseBodyParams(videoListDTO));
        return unPackingPage(resp, "videoList", VideoEntity.class, videoListDTO.getPageNo(), videoListDTO.getPageSize());
    }

    /**
     * 添加视频
     *
     * @param addVideoDTO
     * @return
     */
    @PostMapping("/addVideo")
    @ApiOperation(value = "添加视频", notes = "添加视频")
    public Result<?> addVideo(@RequestBody @Validated AddVideoDTO addVideoDTO) {
    	Double price = addVideoDTO.getBuyPrice();
    	Integer unlockType = addVideoDTO.getUnlockType();
    	// A video with unlockType 3 must have a non-zero buyPrice. unlockType 3 with price 0
    	// returns the error without calling the API, while price 5, or any other unlock type,
    	// passes through.
    	if (unlockType == 3 && price == 0) 
    		return Result.error("购买所需元宝数unlockType=3时必须>0");
    	JSONObject resp = RestUtil.post(apiPath + ApiConfig.addVideo, null, baseBodyParams(addVideoDTO));
        return unPacking(resp);
    }

    /**
     * 修改视频
     *
     * @param addVideoDTO
     * @return
     */
    @PostMapping("/editVideo")
    @ApiOperation(value = "修改视频", notes = "修改视频")
    public Result<?> editVideo(@RequestBody @Validated(UpdateGroup.class) AddVideoDTO addVideoDTO) {
    	Double price = addVideoDTO.getBuyPrice();
    	Integer unlockType = addVideoDTO.getUnlockType();
    	// Same price rule as addVideo, checked before the UpdateGroup-validated DTO is posted.
    	if (unlockType == 3 && price == 0) 
    		return Result.error("购买所需元宝数unlockType=3时必须>0");
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editVideo, null, baseBodyParams(addVideoDTO));
        return unPacking(resp);
    }
    
    /**
     * 视频设置精选操作
     *
     * @param params
     * @return
     */
    @PostMapping("/recommendVideo")
    @ApiOperation(value = "视频设置精选操作", notes = "视频设置精选操作 - mx")
    public Result<?> recommendVideo(@RequestBody JSONObject params) {
    	// opid tells the two local actions apart: absent means record a new recommend entry,
    	// present means remove the entry with that opid.
    	Integer opid = params.getInteger("opid");
        Integer id = params.getInteger("id");
        Integer recommend = params.getInteger("recommend");
		// Both id and recommend are required; if either is missing, no remote call is made.
		if (id!=null && recommend != null) {
			// Only 0 and 1 are accepted; for example, recommend 2 is rejected before posting.
			if (recommend != 0 && recommend != 1) {
				return Result.error("recommend 参数不合法");
			}
			try {
				// Only id and recommend go to the remote API; opid and any other keys stay local.
				JSONObject param = new JSONObject();
				param.put("id", id);
				param.put("recommend", recommend);
				JSONObject resp = RestUtil.post(apiPath + ApiConfig.recommendVideo, null, baseBodyParams(param));
		        Result result = unPacking(resp);
				// The local table is touched only after the remote call reports success, so a
				// failed remote change leaves it as it was.
				if (result.isSuccess()) { // 更新精选表
					LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
					// Finds the current user's entry for this video by matching the video id and
					// the login username.
					VideoJxOperator jxOperator = videoJxOperatorService.getOne(new LambdaQueryWrapper<VideoJxOperator>().eq(VideoJxOperator::getId, id)
							.eq(VideoJxOperator::getOperator, sysUser.getUsername()));
					// With no opid, a row is saved only if this user has none for the video yet,
					// so repeated calls keep one entry per user and video.
					if (opid == null) {
						if (jxOperator == null) {
							// Matching keys in the request body fill the new row, and operator is
							// then overwritten with the login username.
							VideoJxOperator jxOperatorNew = params.toJavaObject(VideoJxOperator.class);
							jxOperatorNew.setOperator(sysUser.getUsername());
							videoJxOperatorService.save(jxOperatorNew);
						}
					} else {
						// With an opid, deletion happens only when it equals the opid of the
						// current user's own entry for this video; otherwise nothing changes
						// locally and the remote result is still returned.
						if (jxOperator != null && opid.equals(Integer.valueOf(jxOperator.getOpid().toString()))) {
							// Deletes by opid, which removes every row sharing that opid.
							videoJxOperatorService.remove(new LambdaQueryWrapper<VideoJxOperator>().eq(VideoJxOperator::getOpid, jxOperator.getOpid()));
						}
					}
				}
				return result;
			} catch (Exception e) {
                // Any exception from the remote call or the local update is logged and turned into
                // a generic error result.
                log.error(e.toString());
                return Result.error("添加失败");
            }
		} else {
			return Result.error("参数错误");
		}
    }

    /**
     * 视频精选操作列表
     *
     * @param params
     * @return
     */
    @PostMapping("/jxlist")
    @ApiOperation(value = "视频精选操作列表", notes = "视频精选操作列表 - mx")
    public Result<IPage<VideoJxOperator>> queryJxList(@RequestBody Map<String, Object> params) {
        // pageNo and pageSize default to 1 and 10, so an empty body returns the newest ten rows; a
        // non-numeric value makes parseInt throw.
        Page<VideoJxOperator> page = new Page<VideoJxOperator>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()),
        		Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
        QueryWrapper<VideoJxOperator> queryWrapper = new QueryWrapper<VideoJxOperator>();
        // typeId and id match exactly while title and operator use LIKE, and each filter applies
        // only when its key is present.
        if (params.get("typeId") != null) queryWrapper.eq("typeId", Integer.valueOf(params.get("typeId").toString()));
        if (params.get("id") != null) queryWrapper.eq("id", Integer.valueOf(params.get("id").toString()));
        if (params.get("title") != null) queryWrapper.like("title", params.get("title").toString());
        if (params.get("operator") != null) queryWrapper.like("operator", params.get("operator").toString());
		// Newest actions come first.
		queryWrapper.orderByDesc("create_time");
		IPage<VideoJxOperator> pageList = videoJxOperatorService.page(page, queryWrapper);
        return Result.OK(pageList);
    }
    
    /**
     * 查询热门图标配置列表
     *
     * @param params
     * @return
     */
    @PostMapping("/queryTabIconAdv")
    @ApiOperation(value = "查询热门图标配置列表", notes = "查询热门图标配置列表")
    public Result<?> queryTabIconAdv(@RequestBody JSONObject params) {
    	// Page numbers come from the body, which is also forwarded whole; a missing key counts as
    	// 0.
    	int pageNo = params.getIntValue("pageNo");
    	int pageSize = params.getIntValue("pageSize");
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryTabIconAdv, null, baseBodyParams(params));
        return unPackingPage(resp, "iconAdvList", IconAdvEntity.class, pageNo, pageSize);
    }

    /**
     * 编辑广告
     *
     * @param params
     * @return
     */
    @PostMapping("/editTabIconAdv")
    @ApiOperation(value = "编辑广告", notes = "编辑广告")
    public Result<?> editAppAdv(@RequestBody JSONObject params) {
        // Posts to the tab icon edit path; this method shares its name with editAppAdv(AdvDTO),
        // and Spring tells the two apart by their mappings.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editTabIconAdv, null, baseBodyParams(params));
        return unPacking(resp);
    }

    /**
     * 查询所有广告位置
     *
     * @param
     * @return
     */
    @PostMapping("/queryAdvGroup")
    @ApiOperation(value = "查询所有广告位置", notes = "查询所有广告位置")
    public Result<?> queryAdvGroup() {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryAdvGroup, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 查询广告列表
     *
     * @param queryAdvDTO
     * @return
     */
    @PostMapping("/queryAppAdv")
    @ApiOperation(value = "查询广告列表", notes = "查询广告列表")
    public Result<?> queryAppAdv(@RequestBody @Validated QueryAdvDTO queryAdvDTO) {
        // unPackingPage reads the list under advList and types its items as AdvEntity, using the
        // DTO's page numbers.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryAppAdv, null, baseBodyParams(queryAdvDTO));
        return unPackingPage(resp, "advList", AdvEntity.class, queryAdvDTO.getPageNo(), queryAdvDTO.getPageSize());
    }

    /**
     * 添加广告
     *
     * @param advDTO
     * @return
     */
    @PostMapping("/addAppAdv")
    @ApiOperation(value = "添加广告", notes = "添加广告")
    public Result<?> addAppAdv(@RequestBody @Validated AdvDTO advDTO) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.addAppAdv, null, baseBodyParams(advDTO));
        return unPacking(resp);
    }

    /**
     * 编辑广告
     *
     * @param advDTO
     * @return
     */
    @PostMapping("/editAppAdv")
    @ApiOperation(value = "编辑广告", notes = "编辑广告")
    public Result<?> editAppAdv(@RequestBody @Validated(UpdateGroup.class) AdvDTO advDTO) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editAppAdv, null, baseBodyParams(advDTO));
        return unPacking(resp);
    }

    /**
     * 删除广告
     *
     * @param params
     * @return
     */
    @PostMapping("/deleteAdv")
    @ApiOperation(value = "删除广告", notes = "删除广告")
    public Result<?> deleteAdv(@RequestBody JSONObject params) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.deleteAdv, null, baseBodyParams(params));
        return unPacking(resp);
    }

    /**
     * 查询所有h5广告位置
     *
     * @param
     * @return
     */
    @PostMapping("/queryH5AdvGroup")
    @ApiOperation(value = "查询所有h5广告位置", notes = "查询所有h5广告位置")
    public Result<?> queryH5AdvGroup() {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryH5AdvGroup, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 查询h5广告列表
     *
     * @param queryAdvDTO
     * @return
     */
    @PostMapping("/queryH5Adv")
    @ApiOperation(value = "查询h5广告列表", notes = "查询h5广告列表")
    public Result<?> queryH5Adv(@RequestBody @Validated QueryAdvDTO queryAdvDTO) {
        // Same flow as queryAppAdv but against the h5 path; queryHtH5Adv below adds monitor flags
        // to this same list.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryH5Adv, null, baseBodyParams(queryAdvDTO));
        return unPackingPage(resp, "advList", AdvEntity.class, queryAdvDTO.getPageNo(), queryAdvDTO.getPageSize());
    }
    
	/**
	 * Posts the same h5 query as queryH5Adv but checks the reply itself, so it can add a
	 * monitorFlag to each ad before unPackingPage runs.
	 */
	@PostMapping("/queryHtH5Adv")
	@ApiOperation(value="查询h5广告列表", notes = "查询h5广告列表")
	public Result<?> queryHtH5Adv(@RequestBody @Validated QueryAdvDTO queryAdvDTO) {
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryH5Adv, null, baseBodyParams(queryAdvDTO));
		// A null reply is reported as a timeout before any field is read.
		if (resp == null)
            return Result.error("请求服务超时，请重试。");
		int code = resp.getInteger("code");
		String msg = resp.getString("msg");
		// Any code other than 10000 returns the remote msg as the error.
		if(code != 10000)
			return Result.error(msg);
		JSONObject data = resp.getJSONObject("data");
		// Items are changed within resp itself, so the flags are part of what unPackingPage
		// receives.
		JSONArray listArray = data.getJSONArray("advList");
		for (int i = 0; i < listArray.size(); i++) {
			JSONObject item = listArray.getJSONObject(i);
			String advLink = item.getString("advLink");
			// Items with a null or empty advLink get no monitorFlag at all. The rest get 1 if a
			// local monitor record has that url and 0 otherwise, at the cost of one lookup per
			// linked item.
			if (advLink != null && !advLink.isEmpty()) {
				HtMonitorRecord exist = htMonitorRecordService.lambdaQuery().eq(HtMonitorRecord::getUrl, advLink).one();
				if (exist != null) {
					item.put("monitorFlag", 1);
				} else {
					item.put("monitorFlag", 0);
				}
			}
		}
		return unPackingPage(resp, "advList", AdvEntity.class, queryAdvDTO.getPageNo(), queryAdvDTO.getPageSize());
	}

	/**
	 * Turns monitoring of one ad link on or off at the external monitor and mirrors the outcome in
	 * local monitor records, which queryHtH5Adv uses for its flags.
	 */
	@AutoLog(value = "广告-监控")
	@ApiOperation(value="广告-监控", notes="广告-监控")
	@PostMapping(value = "/editmonitor")
	public Result<?> editDomainMonitor(@RequestBody Map<String, Object> params) {
		// A missing monitorFlag counts as 0, which takes the removal path; only 1 adds.
		int monitorFlag = Integer.parseInt(params.getOrDefault("monitorFlag", 0).toString());
		String advLink = params.getOrDefault("advLink", "").toString();
		String advName = params.getOrDefault("advName", "").toString();
		JSONObject json = new JSONObject();
		String msg = "";
		// The local record is fetched before the remote call, so each branch knows whether to
		// create or delete it.
		HtMonitorRecord exist = htMonitorRecordService.lambdaQuery().eq(HtMonitorRecord::getUrl, advLink).one();
		// 添加监控
		if (monitorFlag == 1) {
			// The link is added to the site group with the ad name as remark and an empty group id
			// field.
			json.put("groupName", "site");
			json.put("domainName", advLink);
			json.put("remark", advName);
			json.put("telegramGroupId", "");
			Result result = monitorUtils.domainSave(json);
			// Codes 200 and 409 both count as done, so a link the monitor already holds still gets
			// its local record. For example, code 409 with no record saves one, while 409 with a
			// record changes nothing and reports success.
			if (result.getCode() == 200 || result.getCode() == 409) {
				if (exist == null) {
					exist = new HtMonitorRecord();
					exist.setGid("site");
					exist.setUrl(advLink);
					exist.setRemark(advName);
					htMonitorRecordService.save(exist);
				}
			} else {
				// Any other code leaves the local records unchanged and returns the monitor's
				// message as the error.
				msg = result.getMessage();
			}
		} else {
			json.put("groupName", "site");
			json.put("domainName", advLink);
			Result result = monitorUtils.domainDel(json);
			// Codes 200 and 404 both count as removed, so the local record is deleted even if the
			// monitor no longer had the link.
			if (result.getCode() == 200 || result.getCode() == 404) {
				if (exist != null) {
					htMonitorRecordService.removeById(exist.getId());
				}
			} else {
				msg = result.getMessage();
			}
		}
		// Success depends only on whether either branch set a message.
		if (msg.isEmpty()) {
			return Result.OK("编辑成功!");
		} else {
			return Result.error(msg);
		}
	}

    /**
     * 添加h5广告
     *
     * @param advDTO
     * @return
     */
    @PostMapping("/addH5Adv")
    @ApiOperation(value = "添加h5广告", notes = "添加h5广告")
    public Result<?> addH5Adv(@RequestBody @Validated AdvDTO advDTO) {
        // The validated AdvDTO goes to the h5 add path, and the reply is unpacked as-is.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.addH5Adv, null, baseBodyParams(advDTO));
        return unPacking(resp);
    }

    /**
     * 编辑h5广告
     *
     * @param advDTO
     * @return
     */
    @PostMapping("/editH5Adv")
    @ApiOperation(value = "编辑h5广告", notes = "编辑h5广告")
    public Result<?> editH5Adv(@RequestBody @Validated(UpdateGroup.class) AdvDTO advDTO) {
        // Uses the update validation group, then posts to the h5 edit path.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editH5Adv, null, baseBodyParams(advDTO));
        return unPacking(resp);
    }

    /**
     * 查询推荐版块列表
     *
     * @param
     * @return
     */
    @PostMapping("/queryRecommendClassify")
    @ApiOperation(value = "查询推荐版块列表", notes = "查询推荐版块列表")
    public Result<?> queryRecommendClassify() {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryRecommendClassify, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 设置推荐版块内容
     *
     * @param classifyContentDTO
     * @return
     */
    @PostMapping("/setClassifyContent")
    @ApiOperation(value = "设置推荐版块内容", notes = "设置推荐版块内容")
    public Result<?> setClassifyContent(@RequestBody @Validated ClassifyContentDTO classifyContentDTO) {
        // The whole validated DTO sets the section content on the remote side.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.setClassifyContent, null, baseBodyParams(classifyContentDTO));
        return unPacking(resp);
    }

    /**
     * 搜索推荐版块
     *
     * @param params
     * @return
     */
    @PostMapping("/searchRecommendClassify")
    @ApiOperation(value = "搜索推荐版块", notes = "搜索推荐版块")
    public Result<?> searchRecommendClassify(@RequestBody JSONObject params) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.searchRecommendClassify, null, baseBodyParams(params));
        return unPacking(resp);
    }

    /**
     * 查询明星列表
     *
     * @param params
     * @return
     */
	@ApiOperation(value = "查询明星列表", notes = "查询明星列表")
	@PostMapping("/queryActorList")
	public Result<?> queryActorList(@RequestBody JSONObject params) {
		// Same pattern as queryTabIconAdv: the body is forwarded whole, and its page numbers, 0
		// when absent, go to unPackingPage with the actorList key.
		int pageNo = params.getIntValue("pageNo");
		int pageSize = params.getIntValue("pageSize");
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryActorList, null, baseBodyParams(params));
		return unPackingPage(resp, "actorList", ActorEntity.class, pageNo, pageSize);
	}

	/**
	 * 添加女优
	 * 
	 * @param params
	 * @return
	 */
	@PostMapping("/addActor")
	@ApiOperation(value = "添加女优", notes = "添加女优")
	public Result<?> addActor(@RequestBody JSONObject params) {
		// Adding and editing actors both forward the raw body with no DTO validation.
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.addActor, null, baseBodyParams(params));
		return unPacking(resp);
	}

	/**
	 * 编辑女优
	 * 
	 * @param params
	 * @return
	 */
	@PostMapping("/editActor")
	@ApiOperation(value = "编辑女优", notes = "编辑女优")
	public Result<?> editActor(@RequestBody JSONObject params) {
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.editActor, null, baseBodyParams(params));
		return unPacking(resp);
	}

    /**
     * 查询明星列表
     *
     * @param queryBaseDTO
     * @return
     */
    @PostMapping("/queryTopicList")
    @ApiOperation(value = "查询明星列表", notes = "查询明星列表")
    public Result<?> queryTopicList(@RequestBody @Validated QueryBaseDTO queryBaseDTO) {
        // Results come back under starList and are typed as TopicEntity with the DTO's page
        // numbers.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryTopicList, null, baseBodyParams(queryBaseDTO));
        return unPackingPage(resp, "starList", TopicEntity.class, queryBaseDTO.getPageNo(), queryBaseDTO.getPageSize());
    }

    /**
     * 添加明星
     *
     * @param topicDTO
     * @return
     */
    @PostMapping("/addTopic")
    @ApiOperation(value = "添加明星", notes = "添加明星")
    public Result<?> addTopic(@RequestBody @Validated TopicDTO topicDTO) {
        // Default-group validation for adds; editTopic below uses UpdateGroup instead.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.addTopic, null, baseBodyParams(topicDTO));
        return unPacking(resp);
    }

    /**
     * 编辑明星
     *
     * @param topicDTO
     * @return
     */
    @PostMapping("/editTopic")
    @ApiOperation(value = "编辑明星", notes = "编辑明星")
    public Result<?> editTopic(@RequestBody @Validated(UpdateGroup.class) TopicDTO topicDTO) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editTopic, null, baseBodyParams(topicDTO));
        return unPacking(resp);
    }

    /**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	@ApiOperation(value="通过ID查询DEMO", notes="通过ID查询DEMO")
	public Result<?> queryById(@ApiParam(name = "id", value = "示例id", required = true) @RequestParam(name = "id", required = true) String id) {
		// TODO 返回数据信息 -  待开发
		return Result.OK();
	}
    
	@AutoLog(value = "新增替换广告链接")
	@ApiOperation(value="新增替换广告链接", notes="新增替换广告链接")
	@PostMapping("/replaceAdvLink")
	public Result<?> replaceAdvLink(@RequestBody JSONObject params) {
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.replaceAdvLink, null, baseBodyParams(params));
		return unPacking(resp);
	}

	/**
	 * Takes no input; only the base body is posted.
	 */
	@AutoLog(value = "列出当前的域名")
	@ApiOperation(value="列出当前的域名", notes="列出当前的域名")
	@PostMapping("/queryDomainCfg")
	public Result<?> queryDomainCfg() {
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryDomainCfg, null, baseBodyParams(null));
		return unPacking(resp);
	}

	@AutoLog(value = "修改域名映射")
	@ApiOperation(value="修改域名映射", notes="修改域名映射")
	@PostMapping("/modifyDomain")
	public Result<?> modifyDomain(@RequestBody JSONObject params) {
		// The body is forwarded unchanged and the reply unpacked, with @AutoLog recording the
		// call.
		JSONObject resp = RestUtil.post(apiPath + ApiConfig.modifyDomain, null, baseBodyParams(params));
		return unPacking(resp);
	}
}
