/*
 * Keeps the relative paths of the endpoints of a remote admin service, one public static string
 * per operation, all under /admin/ and grouped by feature area: statistics, ads, videos and
 * categories, topics, data records, domains, orders, users, cache refresh, landing pages, actors
 * and live streams. The grouping comments name the admin screen each group serves, while the path
 * prefix (data, adv, video, domain, config, guide, live) names the service module that handles it.
 */
package org.jeecg.modules.htvideo.controller;

/**
 * api接口地址配置
 */
public class ApiConfig {
    //首页、数据中心
    public static String todayStat = "/admin/data/todayStat";
    //广告管理
    public static String queryAppAdv = "/admin/adv/queryAppAdv";
    /**
     * The field name drops "App", but the path it holds is queryAppAdvGroup.
     */
    public static String queryAdvGroup = "/admin/adv/queryAppAdvGroup";
    public static String addAppAdv = "/admin/adv/addAppAdv";
    public static String editAppAdv = "/admin/adv/editAppAdv";
    public static String deleteAdv = "/admin/adv/deleteAdv";
    public static String queryH5Adv = "/admin/adv/queryH5Adv";
    public static String queryH5AdvGroup = "/admin/adv/queryH5AdvGroup";
    public static String addH5Adv = "/admin/adv/addH5Adv";
    public static String editH5Adv = "/admin/adv/editH5Adv";
    //视频管理
    public static String editVideo = "/admin/video/editVideo";
    public static String addVideo = "/admin/video/addVideo";
    public static String queryVideoList = "/admin/video/queryVideoList";
    public static String queryVideoTagList = "/admin/video/queryVideoTagList";//视频标签
    //分类管理
    public static String queryVideoTypeList = "/admin/video/queryVideoTypeList";
    /**
     * Unlike queryVideoTypeList above, this is a separate search endpoint for video types.
     */
    public static String searchVideoType = "/admin/video/searchVideoType";
    public static String addVideoType = "/admin/video/addVideoType";
    public static String editVideoType = "/admin/video/editVideoType";
    public static String queryExtendType = "/admin/video/queryExtendType";
    public static String queryNoExtendTypeVideoList = "/admin/video/queryNoExtendTypeVideoList";
    public static String setClassifyContent = "/admin/video/setClassifyContent";
    public static String queryRecommendClassify = "/admin/video/queryRecommendClassify";
    public static String searchRecommendClassify = "/admin/video/searchRecommendClassify";
    //话题管理
    public static String queryTopicList = "/admin/video/queryStarList";
    public static String addTopic = "/admin/video/addStar";
    public static String editTopic = "/admin/video/editStar";

    ////数据中心
    //提现记录
    public static String queryWithdraw = "/admin/data/queryWithdraw";
    public static String modifyWithdraw = "/admin/data/modifyWithdraw";//修改提现记录
    //弹幕数据
    public static String queryBarrage = "/admin/data/queryBarrage";
    public static String editBarrage = "/admin/data/editBarrage";//编辑弹幕
    //评论数据
    public static String queryComment = "/admin/data/queryComment";
    public static String editComment = "/admin/data/editComment";//编辑评论
    //金币记录
    public static String queryJinBiType = "/admin/data/queryJinBiType";//查询所有金币类型
    public static String jinBiRecord = "/admin/data/jinBiRecord";//查询金币记录
    //反馈记录
    public static String queryFeedback = "/admin/data/queryFeedback";//查询反馈记录
    //视频报错
    public static String queryVideoFeedback = "/admin/data/queryVideoFeedback";

    //域名管理
    public static String replaceAdvLink = "/admin/adv/replaceAdvLink";//更新推广链接
    public static String queryDomainCfg = "/admin/domain/queryDomainCfg";//查询域名列表
    public static String modifyDomain = "/admin/domain/modifyDomain";//域名设置

    //充值订单
    public static String queryRechargeOrder = "/admin/data/queryRechargeOrder";//查询充值订单
    public static String deleteRechargeOrder = "/admin/data/deleteRechargeOrder";//删除充值订单
    //元宝消耗记录
    public static String queryYBConsume = "/admin/data/queryYBConsume";
    //用户列表
    public static String queryUser = "/admin/data/queryUser";
    public static String editUser = "/admin/data/editUser";//修改用户信息
    //刷新后台缓存
    public static String refreshConfig = "/admin/config/refresh";//刷新后台缓存
    //dy落地页配置
    public static String editUrlCfg = "/admin/guide/editUrlCfg";
    public static String queryUrlCfg = "/admin/guide/queryUrlCfg";

    //接口地址: 首页日常统计、精选、热门图标、演员、渠道广告复制、弹幕/评论状态、AI工具、直播
    public static String queryDailyStatData = "/admin/data/queryDailyStatData";
    public static String recommendVideo = "/admin/video/recommendVideo";
    public static String queryTabIconAdv = "/admin/adv/queryTabIconAdv";
    public static String editTabIconAdv = "/admin/adv/editTabIconAdv";
    public static String queryActorList = "/admin/video/queryActorList";
    public static String addActor = "/admin/video/addActor";
    public static String editActor = "/admin/video/editActor";
    /**
     * Holds the path for copying ads based on a channel.
     */
    public static String addAdvByBaseChannel = "/admin/adv/addAdvByBaseChannel";
    /**
     * Only the status is changed here; editBarrage above edits the barrage itself.
     */
    public static String editBarrageStatus = "/admin/data/editBarrageStatus";
    public static String editCommentStatus = "/admin/data/editCommentStatus";
    public static String queryAiToolInfo = "/admin/data/queryAiToolInfo";
    /**
     * Live paths use their own /admin/live/ prefix.
     */
    public static String queryLiveList = "/admin/live/queryLiveList";
    public static String liveRecommend = "/admin/live/recommend";
}
