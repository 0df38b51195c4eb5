/*
 * Serves address, activity, car and fan-list queries and builds WeChat QR-code tickets and URLs.
 * The queries go through MyBatis-Plus lambda queries on injected services and are wrapped in
 * Result.OK. Token-guarded methods first resolve the caller through ShiroRealm. The ticket
 * creators build a JSON body with Gson, post it to the WeChat ticket endpoint, parse the reply
 * into WeiXinQRCode and return its ticket. showQrcode turns a ticket into the show-qrcode URL or
 * downloads the image, and getShowQrcode chains an entity from the create path into both of these.
 */
package org.jeecg.job.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.config.shiro.ShiroRealm;
import org.jeecg.job.req.PageReq;
import org.jeecg.job.req.WeiXinQRCode;
import org.jeecg.job.req.WeiXinResult;
import org.jeecg.job.service.JobIndexService;
import org.jeecg.job.utils.HttpRequestUtil;
import org.jeecg.job.utils.WeiXinUnitl;
import org.jeecg.job.utils.WinXinEntity;
import org.jeecg.modules.binyuanActivity.entity.BinyuanActivity;
import org.jeecg.modules.binyuanActivity.service.IBinyuanActivityService;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.jeecg.modules.jobAddress.entity.JobAddress;
import org.jeecg.modules.jobAddress.service.IJobAddressService;
import org.jeecg.modules.jobCar.entity.JobCar;
import org.jeecg.modules.jobCar.service.IJobCarService;
import org.jeecg.modules.jobCheckCar.service.IJobCheckCarService;
import org.springframework.stereotype.Service;

@Service
public class JobIndexServiceImpl  implements JobIndexService {

    @Resource
    private ShiroRealm shiroRealm;
    @Resource
    private IHanHaiMemberService hanHaiMemberService;
    @Resource
    private IJobAddressService jobAddressService;
    @Resource
    private IBinyuanActivityService activityService;
    @Resource
    private IJobCarService jobCarService;
    @Resource
    private IJobCheckCarService jobCheckCarService;

    @Override
    public Result<?> indexAddress() {
        // Keeps only top-level rows (pid 0) not marked deleted, ascending by sort; the result is
        // the whole list, not a page.
        List<JobAddress> list =jobAddressService.lambdaQuery().eq(JobAddress::getPid,0).orderByAsc(JobAddress::getSort).eq(JobAddress::getDeleteId,"N").list();
        return Result.OK("查询成功",list);
    }

    /**
     * Pages published activities of type 1 (isUpper 1, not deleted) created in the last three
     * days, hottest first and then newest; labelClass picks the label filter. Every branch runs
     * two page queries and returns the second one: a blank labelClass ends filtered to one fixed
     * label id, "-1" to another fixed label id, and any other value to that value itself.
     */
    @Override
    public Result<?> list(PageReq pageReq) {
        Page<BinyuanActivity>study;
        // LocalDateTime.now() is read anew in each query, so the three-day window is measured when
        // each query is built.
        if(StringUtils.isBlank(pageReq.getLabelClass())){
            study = activityService.lambdaQuery().eq(BinyuanActivity::getType, 1)
                    .eq(BinyuanActivity::getIsUpper,1).eq(BinyuanActivity::getIsDelete,"N").orderByDesc(BinyuanActivity::getIsHot).orderByDesc(BinyuanActivity::getCreateTime)
                    .between(BinyuanActivity::getCreateTime, LocalDateTime.now().minusDays(3), LocalDateTime.now())
                    .page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
            // This repeats the outer blank test, so it holds whenever this branch runs, and the
            // first page is replaced by the one limited to the fixed label.
            if(StringUtils.isBlank(pageReq.getLabelClass())){
                    study= activityService.lambdaQuery().eq(BinyuanActivity::getLabelClass,"1636755993901731841").eq(BinyuanActivity::getType, 1)
                            .eq(BinyuanActivity::getIsUpper,1).eq(BinyuanActivity::getIsDelete,"N").orderByDesc(BinyuanActivity::getIsHot).orderByDesc(BinyuanActivity::getCreateTime)
                            .between(BinyuanActivity::getCreateTime, LocalDateTime.now().minusDays(3), LocalDateTime.now())
                            .page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
            }
        }else{
            if(pageReq.getLabelClass().equals("-1")){

                study= activityService.lambdaQuery().eq(BinyuanActivity::getType, 1).eq(BinyuanActivity::getIsUpper,1).eq(BinyuanActivity::getIsDelete,"N")
                        .orderByDesc(BinyuanActivity::getIsHot).orderByDesc(BinyuanActivity::getCreateTime)
                        .between(BinyuanActivity::getCreateTime, LocalDateTime.now().minusDays(3), LocalDateTime.now())
                        .page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
                // "-1" is not blank, so this always holds here and the fixed-label page replaces
                // the unfiltered one.
                if(StringUtils.isNotBlank(pageReq.getLabelClass())){
                    study= activityService.lambdaQuery().eq(BinyuanActivity::getLabelClass,"1623505640888492033").eq(BinyuanActivity::getType, 1)
                            .eq(BinyuanActivity::getIsUpper,1).eq(BinyuanActivity::getIsDelete,"N").orderByDesc(BinyuanActivity::getIsHot).orderByDesc(BinyuanActivity::getCreateTime)
                            .between(BinyuanActivity::getCreateTime, LocalDateTime.now().minusDays(3), LocalDateTime.now())
                            .page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
                }

            }else{
                study = activityService.lambdaQuery().eq(BinyuanActivity::getType, 1)
                        .eq(BinyuanActivity::getIsUpper,1).eq(BinyuanActivity::getIsDelete,"N").orderByDesc(BinyuanActivity::getIsHot).orderByDesc(BinyuanActivity::getCreateTime)
                        .between(BinyuanActivity::getCreateTime, LocalDateTime.now().minusDays(3), LocalDateTime.now())
                        .page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
                // This is also always true here, since a blank value took the first branch, so the
                // page becomes the one filtered by the caller's own label class.
                if(StringUtils.isNotBlank(pageReq.getLabelClass())){
                    study =  activityService.lambdaQuery().eq(BinyuanActivity::getLabelClass,pageReq.getLabelClass()).eq(BinyuanActivity::getType, 1)
                            .eq(BinyuanActivity::getIsUpper,1).orderByDesc(BinyuanActivity::getIsHot).eq(BinyuanActivity::getIsDelete,"N").orderByDesc(BinyuanActivity::getCreateTime)
                            .between(BinyuanActivity::getCreateTime, LocalDateTime.now().minusDays(3), LocalDateTime.now())
                            .page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
                }

            }
        }
        return Result.OK("兼职信息查询成功",study);
    }

    @Override
    public Result<?> carList(PageReq pageReq) {
        // There is no filter or order, so every car row is paged by pageNo and pageSize as given.
        Page<JobCar> page = jobCarService.lambdaQuery().page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
        return Result.OK("车辆信息查询成功",page);
    }

    @Override
    public Result<?> carById(String token, String id) {
        // The token check runs before the lookup. Its returned member is not used, so the call is
        // made only for its check.
        shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        // getById yields null for an unknown id, and that null is sent inside the OK result.
        JobCar byId = jobCarService.getById(id);
        return Result.OK("信息查询成功",byId);
    }


    @Override
    public Result<?> getShowQrcode() {
        // The create-path field is the only input here; the entity's ticket drives both the URL
        // build and the image download below.
        WinXinEntity winXinEntity = WeiXinUnitl.getWinXinEntity(create_ticket_path);
        // s is the show-qrcode URL with the encoded ticket attached, and it is the value returned
        // to the caller.
        String s = this.showQrcode(winXinEntity.getTicket());
        // The download result is not used and any exception is only printed, so a failed save
        // still returns the URL.
        try {
            WeiXinResult weiXinResult = this.showQrcode(winXinEntity.getTicket(), "E:\\iamgeS.jpg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.OK("查询成功",s);
    }

    @Override
    public Result<?> fansList(String token) {
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        // Fans are members whose vid equals the caller's id, so the token must resolve to a member
        // before this query.
        List<HanHaiMember> list = hanHaiMemberService.lambdaQuery().eq(HanHaiMember::getVid, hanHaiMember.getId()).list();
        return Result.OK("粉丝列表查询成功",list);
    }

    /**
     * All three ticket creators post to this endpoint, and getShowQrcode passes it to WeiXinUnitl.
     */
    private String create_ticket_path="https://api.weixin.qq.com/cgi-bin/qrcode/create";

    /**
     * showQrcode appends the ticket query parameter to this base URL.
     */
    private String showqrcode_path="https://mp.weixin.qq.com/cgi-bin/showqrcode";

    /**
     * createTempTicket sends this as action_name, and only that request also carries
     * expire_seconds.
     */
    private static final String QR_SCENE="QR_SCENE";


    /**
     * createForeverTicket sends this with an integer scene_id and no expiry.
     */
    private static final String QR_LIMIT_SCENE="QR_LIMIT_SCENE";
    /**
     * createForeverStrTicket sends this with a string scene_str.
     */
    private static final String QR_LIMIT_STR_SCENE="QR_LIMIT_STR_SCENE";


    /**
     * 创建临时的二维码
     * @param accessToken
     * @return
     */
    public String createTempTicket(String accessToken,String expireSeconds,int sceneId){
        WeiXinQRCode wxQRCode = null;
        // access_token goes in this separate map rather than the JSON body; HttpsDefaultExecute
        // receives it as its params argument.
        TreeMap < String, String > params = new TreeMap <String, String> ();
        params.put("access_token", accessToken);

        Map <String, Integer> intMap = new HashMap <> ();
        intMap.put("scene_id", sceneId);
        // Nests the id as action_info.scene.scene_id, so sceneId 7 becomes
        // {"scene":{"scene_id":7}}.
        Map <String, Map <String, Integer>> mapMap = new HashMap <String, Map <String, Integer>> ();
        mapMap.put("scene", intMap);

        Map <String, Object> paramsMap = new HashMap <String, Object> ();
        // expireSeconds is a String, so Gson writes it as a JSON string; with 600 and sceneId 7
        // the body is
        // {"expire_seconds":"600","action_name":"QR_SCENE","action_info":{"scene":{"scene_id":7}}},
        // with key order set by HashMap.
        paramsMap.put("expire_seconds", expireSeconds);
        paramsMap.put("action_name", QR_SCENE);
        paramsMap.put("action_info", mapMap);
        String data = new Gson ().toJson(paramsMap);
        data = HttpRequestUtil.HttpsDefaultExecute("POST", create_ticket_path, params, data);
        try {
            // A reply that is not valid JSON leaves wxQRCode null, so the method returns null
            // instead of throwing.
            wxQRCode = new Gson ().fromJson(data, WeiXinQRCode.class);
        } catch (JsonSyntaxException e) {
            wxQRCode = null;
            e.printStackTrace();
        }
        return (wxQRCode == null ? null : wxQRCode.getTicket());
    }

    /***
     * 创建永久的二维码
     * @param accessToken
     * @return
     */
    public String createForeverTicket(String accessToken, int sceneId) {
        // Builds the same request as createTempTicket but without expire_seconds and with
        // QR_LIMIT_SCENE as the action.
        TreeMap < String, String > params = new TreeMap <String, String> ();
        params.put("access_token", accessToken);

        Map <String, Integer> intMap = new HashMap <> ();
        intMap.put("scene_id", sceneId);
        Map <String, Map <String, Integer>> mapMap = new HashMap <String, Map <String, Integer>> ();
        mapMap.put("scene", intMap);

        Map <String, Object> paramsMap = new HashMap <String, Object> ();
        paramsMap.put("action_name", QR_LIMIT_SCENE);
        paramsMap.put("action_info", mapMap);
        String data = new Gson ().toJson(paramsMap);
        data = HttpRequestUtil.HttpsDefaultExecute("POST", create_ticket_path, params, data);
        WeiXinQRCode wxQRCode = null;
        try {
            wxQRCode = new Gson ().fromJson(data, WeiXinQRCode.class);
        } catch (JsonSyntaxException e) {
            wxQRCode = null;
            e.printStackTrace();
        }
        return (wxQRCode == null ? null : wxQRCode.getTicket());
    }

    /***
     * 根据二维码参数创建永久的二维码
     * @param accessToken
     * @return
     */
    public String createForeverStrTicket(String accessToken, String sceneStr) {
        TreeMap < String, String > params = new TreeMap <String, String> ();
        params.put("access_token", accessToken);

        Map <String, String> intMap = new HashMap <> ();
        // scene_str takes the place of scene_id, so the scene value is serialized as a JSON
        // string.
        intMap.put("scene_str", sceneStr);
        Map <String, Map <String, String>> mapMap = new HashMap <String, Map <String, String>> ();
        mapMap.put("scene", intMap);

        Map <String, Object> paramsMap = new HashMap <String, Object> ();
        paramsMap.put("action_name", QR_LIMIT_STR_SCENE);
        paramsMap.put("action_info", mapMap);
        String data = new Gson ().toJson(paramsMap);
        data = HttpRequestUtil.HttpsDefaultExecute("POST", create_ticket_path, params, data);
        WeiXinQRCode wxQRCode = null;
        try {
            wxQRCode = new Gson ().fromJson(data, WeiXinQRCode.class);
        } catch (JsonSyntaxException e) {
            // Unlike the other two creators, this drops the parse error without printing it; the
            // caller sees only a null ticket.
            wxQRCode = null;
        }
        return (wxQRCode == null ? null : wxQRCode.getTicket());
    }

    /***
     * 提供一个方法 可以根据ticket换取二维码
     *
     * @param ticket
     * @return
     */
    public String showQrcode(String ticket) {
        Map < String, String > params = new TreeMap <String, String> ();
        // The ticket is URL-encoded as UTF-8 before it goes into the query map.
        params.put("ticket", HttpRequestUtil.urlEncode(ticket, "utf-8"));

        // qrcodeUrl starts as the bare path, so if setParmas throws, the URL comes back without
        // the ticket.
        String qrcodeUrl = showqrcode_path;
        try {
            qrcodeUrl = HttpRequestUtil.setParmas(params, showqrcode_path, "");
        } catch (Exception e) {

            e.printStackTrace();
        }
        return qrcodeUrl;
    }

    /***
     * 根据ticket获取二维码并保存到savePath，返回一个 WeiXinResult
     * @param ticket
     * @param savePath
     * @return
     */
    public WeiXinResult showQrcode(String ticket, String savePath) throws Exception {
        TreeMap <String, String> params = new TreeMap <String, String> ();
        params.put("ticket", HttpRequestUtil.urlEncode(ticket, "utf-8"));
        // This uses the same encoded ticket, but downMeaterMetod performs a GET with savePath as
        // the target file, and its exceptions propagate to the caller.
        return HttpRequestUtil.downMeaterMetod(params, "GET", showqrcode_path, savePath);
    }
}
