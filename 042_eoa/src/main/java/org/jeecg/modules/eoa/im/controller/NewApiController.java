package org.jeecg.modules.eoa.im.controller;

import cn.hutool.core.codec.Base64Encoder;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.easyoa.api.IEasyOaBaseApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.eoa.im.codec.FreemarkerRenderer;
import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.scoket.EoaNewChatSocket;
import org.jeecg.modules.eoa.im.service.IEoaChatGroupService;
import org.jeecg.modules.eoa.im.service.IEoaChatOffMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatSessionService;
import org.jeecg.modules.eoa.im.service.IEoaChatUserGroupService;
import org.jeecg.modules.eoa.im.service.IEoaChatUserService;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;
import org.jeecg.modules.eoa.im.vo.ChatSessionVo;
import org.jeecg.modules.eoa.im.vo.ChatUserGroupVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController("imNewApiController")
@RequestMapping("/eoa/im/newApi")
public class NewApiController {

    private static final Logger logger = LoggerFactory.getLogger(NewApiController.class);

    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    private IEoaChatUserService eoaChatUserService;

    @Autowired
    private IEoaChatOnMessageService eoaChatOnMessageService;

    @Autowired
    private IEoaChatOffMessageService eoaChatOffMessageService;

    @Autowired
    private IEoaChatUserGroupService eoaChatUserGroupService;

    @Autowired
    private IEoaChatGroupService eoaChatGroupService;

    @Autowired
    private IEoaChatSessionService eoaChatSessionService;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    @Autowired
    private EoaNewChatSocket eoaNewChatSocket;

    @Autowired
    private IEasyOaBaseApi easyOaBseApi;

    /**
     * 线程池
     */
    public static ExecutorService executor = new ThreadPoolExecutor(0, 1024,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /**
     * 获取聊天列表
     *
     * @return
     */
    @GetMapping(value = "/getChatList")
    public Result<ChatSessionVo> getChatList(HttpServletRequest request) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser == null) {
            //根据token获取用户信息
            String token = TokenUtils.getTokenByRequest(request);
            sysUser = sysBaseApi.getUserByName(JwtUtil.getUsername(token));
        }

        ChatSessionVo chat = eoaChatOnMessageService.getChatMsg(sysUser.getId());

        Result<ChatSessionVo> result = new Result<>();
        result.setSuccess(true);
        result.setResult(chat);
        return result;
    }

    /**
     * 搜索用户
     *
     * @param userId
     * @return
     */
    @GetMapping(value = "/searchByUserId")
    public Result<ChatMemberVo> searchByUserId(@RequestParam(name = "userId") String userId) {
        return Result.ok(this.eoaChatUserService.selectUserById(userId));
    }

    /**
     * 发送消息
     *
     * @param param
     * @return
     */
    @PostMapping(value = "/sendMessage")
    public Result<ChatLogVo> sendMessage(@RequestBody JSONObject param) {
        if ("friend".equals(param.getString("type"))) {
            eoaChatOnMessageService.sendMessageToFriend(param);
        } else {
            eoaChatOnMessageService.sendMessageToGroup(param);
        }
        return Result.ok("success");
    }

    /**
     * 获取消息记录
     *
     * @param pageNo
     * @param pageSize
     * @param msgTo
     * @param type
     * @return
     */
    @GetMapping(value = "/records")
    public Result<IPage<ChatLogVo>> queryRecords(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "msgTo") String msgTo,
            @RequestParam(name = "type") String type,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize) {
        Result<IPage<ChatLogVo>> result = new Result<>();
        Page<ChatLogVo> page = new Page<>(pageNo, pageSize);

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        IPage<ChatLogVo> list = this.eoaChatOnMessageService.getChatMsgPage(type, msgTo, sysUser.getId(), page, sysUser.getId());

        list.setPages(pageNo + 1);
        list.setCurrent(pageNo + 1);
        result.setResult(list);
        result.setSuccess(true);
        return result;
    }

    /**
     * 获取历史消息记录
     *
     * @param pageNo
     * @param pageSize
     * @param msgTo
     * @param type
     * @return
     */
    @GetMapping(value = "/historyRecords")
    public Result<IPage<ChatLogVo>> queryHistoryRecords(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "msgTo") String msgTo,
            @RequestParam(name = "type") String type,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize) {
        Result<IPage<ChatLogVo>> result = new Result<>();
        Page<ChatLogVo> page = new Page<>(pageNo, pageSize);

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        IPage<ChatLogVo> list = this.eoaChatOnMessageService.getHistoryMsgPage(type, msgTo, sysUser.getId(), page, sysUser.getId());
        list.setPages(pageNo + 1);
        list.setCurrent(pageNo + 1);
        result.setResult(list);
        result.setSuccess(true);
        return result;
    }

    @PostMapping(value = "/createChatList")
    public Result<ChatLogVo> createChatList(@RequestBody EoaChatOnMessage eoaChatOnMessage) {
        String type = eoaChatOnMessage.getType();
        String msgTo = eoaChatOnMessage.getMsgTo();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        EoaChatSession eoaChatSession = eoaChatOnMessageService.createChat(sysUser.getId(), msgTo, type);
        ChatLogVo chatLogVo = new ChatLogVo();
        BeanUtils.copyProperties(eoaChatSession, chatLogVo);
        if ("friend".equals(type)) {
            LoginUser sendUser = this.sysBaseApi.getUserById(msgTo);
            chatLogVo.setFromUserName(sendUser.getUsername());
            chatLogVo.setFromAvatar(sendUser.getAvatar());
        } else {
            EoaChatGroup chatGroup = this.eoaChatGroupService.getById(msgTo);
            chatLogVo.setFromUserName(chatGroup.getGroupName());
            chatLogVo.setFromAvatar(chatGroup.getAvatar());
        }
        return Result.ok(chatLogVo);
    }

    @PostMapping(value = "/creatFriendSession")
    public Result<EoaChatUser> createFriendSession(@RequestBody ChatLogVo chatLogVo) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = chatLogVo.getUserId();
        String type = chatLogVo.getType();

        eoaChatOnMessageService.creatFriendSession(sysUser.getId(), userId, type);
        EoaChatSession eoaChatSession = eoaChatOnMessageService.creatFriendSession(userId, sysUser.getId(), type);
        EoaChatUser user = this.eoaChatUserService.getById(sysUser.getId());
        if (StringUtils.isNotEmpty(sysUser.getRealname())) {
            user.setUsername(sysUser.getRealname());
        }
        JSONObject data = new JSONObject();
        data.put("msgFrom", sysUser.getId());
        data.put("msgTo", userId);
        //创建回话信息推送
        eoaChatOnMessageService.addChatList(user, eoaChatSession);

        LoginUser userInfo = sysBaseApi.getUserById(userId);
        if (StringUtils.isNotEmpty(userInfo.getRealname())) {
            user.setUsername(userInfo.getRealname());
        }
        user.setMsgTo(userId);
        user.setType(type);
        return Result.ok(user);
    }

    @PostMapping(value = "/creatGroupSession")
    public Result<ChatLogVo> createGroupSession(@RequestBody JSONObject data) {
        return Result.ok(eoaChatOnMessageService.createChatGroupSession(data));
    }

    @PostMapping(value = "/invitationFriend")
    public Result<String> invitationFriend(@RequestBody JSONObject data) {
        eoaChatOnMessageService.invitationFriend(data);
        return Result.ok("邀请成功!");
    }


    @RequestMapping("/index")
    public void showIndex(ModelAndView modelAndView, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> map = new HashMap<>(5);
        String WebSocketUrl = CommonUtils.getBaseUrl(request);
        map.put("baseURL", WebSocketUrl);
        map.put("token", request.getParameter("token"));
        map.put("userId", request.getParameter("userId"));
        map.put("messageId", request.getParameter("messageId"));
        map.put("xxxTestToken", "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF93LsD35E78vWkmcUpSlRihIUX2Q+f5NM03fLzbT1eBerPMI5kTgf5a6JY/0fIQ+CvJ48V3tqtbdr+Im4L3rbhnSNwME1B+1yrbLeAWkMuO0Zw==");
        String tenantId = oConvertUtils.getString(TokenUtils.getTenantIdByRequest(request), "0");
        map.put("tenantId", tenantId);
        FreemarkerRenderer.render(request, response, "templates/eoa/imnew/index.ftl", map);
    }

    /**
     * 通过token获取用户信息
     *
     * @param request
     * @return
     */
    @GetMapping(value = "/getUserByToken")
    public Result<EoaChatUser> getUserByToken(HttpServletRequest request) {
        String token = request.getParameter("token");
        Result<EoaChatUser> result = new Result<>();
        if (StringUtils.isNotEmpty(token)) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

            if (oConvertUtils.isEmpty(sysUser.getRealname())) {
                sysUser = sysBaseApi.getUserById(sysUser.getId());
            }

            EoaChatUser user = this.eoaChatUserService.getById(sysUser.getId());

            if (oConvertUtils.isEmpty(sysUser.getAvatar())) {
                sysUser.setAvatar(eoaChatOnMessageService.generateAvatar(sysUser.getId(), oConvertUtils.getString(sysUser.getRealname(), sysUser.getUsername())));
            }
            //检查是否存在用户 不存在则注册
            if (null == user) {
                user = new EoaChatUser();
                BeanUtils.copyProperties(sysUser, user);
                //需要将用户名改成真实姓名
                if (StringUtils.isNotEmpty(sysUser.getRealname())) {
                    user.setUsername(sysUser.getRealname());
                }
                user.setAccountId(sysUser.getId());
                this.eoaChatUserService.save(user);
            }

            if (!"online".equals(user.getStatus())) {
                user.setStatus("online");
                this.eoaChatUserService.updateById(user);
                //异步通知至好友和群聊上线了
                List<EoaChatSession> notifications = this.eoaChatUserService.noticeOnline(user.getId(), "online");
                logger.info(">>>>>>>>>【异步通知系统】 用户登录上线通知，需通知会话个数：{}", oConvertUtils.getCollectionSize(notifications));
                executor.execute(() -> {
                    for (EoaChatSession chatSession : notifications) {
                        JSONObject json = new JSONObject();
                        ChatLogVo chatLogVo = new ChatLogVo();
                        BeanUtils.copyProperties(chatSession, chatLogVo);
                        chatLogVo.setStatus("online");

                        json.put("data", chatLogVo);
                        json.put("event", "event_chat_online");
                        json.put("type", chatSession.getType());
                        eoaNewChatSocket.sendMessage(json.toString(), chatSession.getMsgFrom());
                    }

                });

            }
            return Result.ok(user);
        } else {
            result.setSuccess(false);
            result.setMessage("token获取失败");
            return result;
        }
    }

    @PostMapping(value = "/createChatDiscussion")
    public Result<ChatLogVo> createChatDiscussion(@RequestBody JSONObject data) {
        return Result.ok(eoaChatOnMessageService.createChatDiscussion(data));
    }

    @PostMapping(value = "/chatToTop")
    public Result<String> chatToTop(@RequestBody EoaChatSession chatSession) {
        LambdaQueryWrapper<EoaChatSession> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(EoaChatSession::getId, chatSession.getId());
        eoaChatSessionService.update(chatSession, lambdaQuery);
        return Result.ok(chatSession.getIzTop() == 1 ? "置顶成功" : "取消置顶成功");
    }

    @PostMapping(value = "/removeChat")
    public Result<String> removeChat(@RequestBody EoaChatSession chatSession) {
        String sessionId = chatSession.getId();
        eoaChatSessionService.removeById(sessionId);
        return Result.ok("移除会话成功");
    }

    @PostMapping(value = "/chatDisturb")
    public Result<String> chatDisturb(@RequestBody JSONObject data, HttpServletRequest request) {
        boolean isTrue = TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        if (isTrue) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String groupId = data.getString("groupId");
            String izDisturb = data.getString("izDisturb");
            LambdaQueryWrapper<EoaChatUserGroup> lambdaQuery = new LambdaQueryWrapper<>();
            lambdaQuery.eq(EoaChatUserGroup::getGroupId, groupId);
            lambdaQuery.eq(EoaChatUserGroup::getUserId, sysUser.getId());
            EoaChatUserGroup eoaChatUserGroup = new EoaChatUserGroup();
            eoaChatUserGroup.setIzDisturb(izDisturb);
            eoaChatUserGroupService.update(eoaChatUserGroup, lambdaQuery);
        }
        return Result.ok("消息免打扰设置成功");
    }

    @PostMapping(value = "/updateGroup")
    public Result<String> updateGroup(@RequestBody EoaChatGroup data) {
        EoaChatGroup group = eoaChatGroupService.getById(data.getId());
        if (null == group) {
            return Result.error("修改失败");
        }
        eoaChatGroupService.updateById(data);
        return Result.ok("修改成功");
    }

    @PostMapping(value = "/unreadClear")
    public Result<String> unreadClear(@RequestBody JSONObject data) {
        String type = data.getString("type");
        String msgTo = data.getString("msgTo");
        String msgFrom = data.getString("msgFrom");
        LambdaQueryWrapper<EoaChatOffMessage> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(EoaChatOffMessage::getType, type);
        if ("friend".equals(type)) {
            lambdaQuery.eq(EoaChatOffMessage::getMsgFrom, msgTo);
            lambdaQuery.eq(EoaChatOffMessage::getMsgTo, msgFrom);
        } else {
            lambdaQuery.eq(EoaChatOffMessage::getMsgTo, msgFrom);
            lambdaQuery.eq(EoaChatOffMessage::getGroupId, msgTo);
        }
        eoaChatOffMessageService.remove(lambdaQuery);
        return Result.ok("清空成功");
    }


    @PostMapping(value = "/exitGroup")
    public Result<String> exitGroup(@RequestBody ChatMemberVo data) {
        this.eoaChatUserGroupService.exitGroup(data);
        return Result.ok("退出成功");
    }

    @PostMapping(value = "/dismissGroup")
    public Result<String> dismissGroup(@RequestBody ChatMemberVo data) {
        this.eoaChatUserGroupService.dismissGroup(data);
        return Result.ok("退出成功");
    }

    @GetMapping(value = "/getGroupMember")
    public Result<List<ChatMemberVo>> getGroupMember(@RequestParam(name = "groupId") String groupId) {
        List<ChatMemberVo> list = eoaChatUserGroupService.getGroupMember(groupId);
        return Result.ok(list);
    }

    @PostMapping(value = "/chatLevelChange")
    public Result<String> chatLevelChange(@RequestBody ChatMemberVo data, HttpServletRequest request) {
        String groupId = data.getGroupId();
        String level = data.getGroupLevel();
        String userId = data.getId();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Long adminCount = this.eoaChatUserGroupService.selectAdminCountByGroupUserId(groupId, sysUser.getId());
        if (0 == adminCount) {
            return Result.error("级别变更失败，您不是本群管理员");
        }
        LambdaQueryWrapper<EoaChatUserGroup> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(EoaChatUserGroup::getGroupId, groupId);
        lambdaQuery.eq(EoaChatUserGroup::getUserId, userId);
        EoaChatUserGroup eoaChatUserGroup = new EoaChatUserGroup();
        eoaChatUserGroup.setGroupLevel(level);
        eoaChatUserGroupService.update(eoaChatUserGroup, lambdaQuery);
        return Result.ok("级别变更成功");
    }

    @PostMapping(value = "/removeUser")
    public Result<ChatMemberVo> removeUser(@RequestBody ChatMemberVo chatMemberVo) {

        String groupId = chatMemberVo.getGroupId();
        String userId = chatMemberVo.getId();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Long adminCount = this.eoaChatUserGroupService.selectAdminCountByGroupUserId(groupId, sysUser.getId());
        if (0 == adminCount) {
            return Result.error("移除成员失败，您已不是管理员或被群主移出本群");
        }
        LambdaQueryWrapper<EoaChatUserGroup> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(EoaChatUserGroup::getGroupId, groupId);
        lambdaQuery.eq(EoaChatUserGroup::getUserId, userId);
        //解散聊天，退群，移除人，需要更新群头像
        ChatMemberVo partner = eoaChatUserGroupService.exitGroupUpdateAvatar(groupId, userId);
        eoaChatUserGroupService.remove(lambdaQuery);

        //如果会话列表中存在则移除
        this.eoaChatOnMessageService.deleteSession(chatMemberVo);

        //发送系统消息 提示xxx移除XX分组
        this.eoaChatOnMessageService.removeSendSystemMsg(userId, groupId, chatMemberVo.getType());
        return Result.ok(partner);
    }


    /**
     * 转换群聊
     *
     * @param data
     * @return
     */
    @PostMapping(value = "/updateGroupType")
    public Result<String> updateGroupType(@RequestBody JSONObject data) {
        String groupId = data.getString("id");
        // 更新on_message表
        LambdaQueryWrapper<EoaChatOnMessage> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(EoaChatOnMessage::getMsgTo, groupId);
        EoaChatOnMessage eoaChatOnMessage = new EoaChatOnMessage();
        eoaChatOnMessage.setType("group");
        eoaChatOnMessageService.update(eoaChatOnMessage, lambdaQuery);
        // 更新session表
        LambdaQueryWrapper<EoaChatSession> sessionQuery = new LambdaQueryWrapper<>();
        sessionQuery.eq(EoaChatSession::getMsgTo, groupId);
        sessionQuery.eq(EoaChatSession::getType, "discussion");
        EoaChatSession eoaChatSession = new EoaChatSession();
        eoaChatSession.setType("group");
        eoaChatSessionService.update(eoaChatSession, sessionQuery);
        // 更新群聊表会话类型
        EoaChatGroup eoaChatGroup = new EoaChatGroup();
        eoaChatGroup.setId(groupId);
        eoaChatGroup.setType("2");
        eoaChatGroupService.updateById(eoaChatGroup);

        //需要前端更新聊天列表信息，否则还是 discussion
        LambdaQueryWrapper<EoaChatUserGroup> groupLambdaQueryWrapper = new LambdaQueryWrapper<>();
        groupLambdaQueryWrapper.eq(EoaChatUserGroup::getGroupId, groupId);
        List<EoaChatUserGroup> groupList = this.eoaChatUserGroupService.list(groupLambdaQueryWrapper);

        ChatLogVo chatLogVo = new ChatLogVo();
        chatLogVo.setMsgTo(groupId);
        chatLogVo.setType("group");
        chatLogVo.setIndexName("group_" + groupId);
        this.eoaChatUserGroupService.sendMessageUpdateTalk(chatLogVo, groupList);

        return Result.ok("转换成群组成功");
    }

    /**
     * 撤回功能
     *
     * @param data
     * @return
     */
    @PostMapping(value = "/revokeMessage")
    public Result<String> revokeMessage(@RequestBody EoaChatOnMessage data) {
        String id = data.getId();
        EoaChatOnMessage onMessage = eoaChatOnMessageService.getById(id);
        if (null != onMessage) {
            //判断是好友还是群聊 两个处理方式不一样
            if ("friend".equals(onMessage.getType())) { //(好友类型)双向处理
                this.eoaChatOnMessageService.revokeMessage(onMessage, onMessage.getMsgTo());
            } else {//(群聊类型)找到群进行处理
                //查询接收方在群里的所有成员
                String groupId = onMessage.getMsgTo();
                LambdaQueryWrapper<EoaChatUserGroup> lambdaQuery = new LambdaQueryWrapper<>();
                lambdaQuery.eq(EoaChatUserGroup::getGroupId, groupId);
                List<EoaChatUserGroup> groupList = this.eoaChatUserGroupService.list(lambdaQuery);
                //遍历发送消息
                for (EoaChatUserGroup userGroup : groupList) {
                    //排除自己
                    if (!onMessage.getMsgFrom().equals(userGroup.getUserId())) {
                        this.eoaChatOnMessageService.revokeMessage(onMessage, userGroup.getUserId());
                    }
                }
            }
            //修改数据库信息 修改类型以及撤回信息
            EoaChatOnMessage eoaChatOnMessage = new EoaChatOnMessage();
            eoaChatOnMessage.setMsgType("revoke");
            eoaChatOnMessage.setId(id);
            eoaChatOnMessage.setMsgData(data.getMsgData());
            this.eoaChatOnMessageService.updateById(eoaChatOnMessage);
            return Result.ok("撤回成功");
        } else {
            return Result.ok("撤回失败");
        }
    }

    /**
     * 发送图片
     *
     * @param request
     * @return
     */
    @PostMapping(value = "/sendImage")
    public Result<JSONObject> sendImage(HttpServletRequest request) {
        String msgTo = request.getParameter("msgTo");
        String type = request.getParameter("type");
        String refId = request.getParameter("refId");
        //1.上传文件
        JSONObject resultJson = eoaChatOnMessageService.addFileAndImage(request, "image");
        resultJson.put("msgTo", msgTo);
        resultJson.put("type", type);
        if (StringUtils.isNotEmpty(refId)) {
            resultJson.put("refId", refId);
        }

        //2.发送消息
        if ("friend".equals(type)) {
            eoaChatOnMessageService.sendMessageToFriend(resultJson);
        } else {
            eoaChatOnMessageService.sendMessageToGroup(resultJson);
        }
        return Result.ok(resultJson);
    }

    /**
     * 发送文件
     *
     * @param request
     * @return
     */
    @PostMapping(value = "/sendFile")
    public Result<JSONObject> sendFile(HttpServletRequest request) {
        //1.上传文件
        JSONObject resultJson = eoaChatOnMessageService.addFileAndImage(request, "file");
        String msgTo = request.getParameter("msgTo");
        String type = request.getParameter("type");
        String refId = request.getParameter("refId");
        resultJson.put("msgTo", msgTo);
        resultJson.put("type", type);
        if (StringUtils.isNotEmpty(refId)) {
            resultJson.put("refId", refId);
        }
        //2.发送消息
        if ("friend".equals(type)) {
            eoaChatOnMessageService.sendMessageToFriend(resultJson);
        } else {
            eoaChatOnMessageService.sendMessageToGroup(resultJson);
        }
        return Result.ok(resultJson);
    }

    /**
     * 文件预览
     *
     * @param fileId
     * @return
     */
    @GetMapping(value = "/doPreview")
    public Result<String> doPreview(@RequestParam(name = "fileId") String fileId, HttpServletRequest request) {
        //1.获取文件的访问地址 - 调用公共接口
        String fileUrl = easyOaBseApi.getFileUrl(fileId);
        if (oConvertUtils.isNotEmpty(fileUrl) && !fileUrl.startsWith("http")) {
            fileUrl = CommonUtils.getBaseUrl(request) + "/sys/common/static/" + fileUrl;
        }
        //2.根据配置拼接文件预览信息
        String fileViewDomain = this.jeecgBaseConfig.getFileViewDomain();
        if (StringUtils.isNotEmpty(fileViewDomain)) {
            try {
                fileUrl = fileViewDomain + "/onlinePreview?url=" + URLEncoder.encode(Base64Encoder.encode(fileUrl), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return Result.ok(fileUrl);
    }

    /**
     * 即时聊天-文件下载
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/download")
    public void download(HttpServletRequest request, HttpServletResponse response) {
        String fileId = request.getParameter("fileId");
        //获取文件的访问地址
        String fileUrl = easyOaBseApi.getFileUrl(fileId);
        this.eoaChatOnMessageService.download(fileUrl, response);
    }

    /**
     * 根据id获取单条信息
     *
     * @param refId
     * @return
     */
    @GetMapping(value = "/getReferenceMsg")
    public Result<ChatLogVo> getReferenceMsg(@RequestParam(name = "refId") String refId) {
        ChatLogVo chatLogVo = eoaChatOnMessageService.getReferenceMsg(refId);
        return Result.ok(chatLogVo);
    }

    /**
     * 清除全部离线消息
     *
     * @return
     */
    @PostMapping(value = "/clearAll")
    public Result<String> clearAll() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LambdaQueryWrapper<EoaChatOffMessage> objectLambdaQueryWrapper = new LambdaQueryWrapper<>();
        objectLambdaQueryWrapper.eq(EoaChatOffMessage::getMsgTo, sysUser.getId());
        eoaChatOffMessageService.remove(objectLambdaQueryWrapper);
        return Result.ok("全部清除成功");
    }

    /**
     * 发送系统通知
     *
     * @return
     */
    @PostMapping(value = "/sendSystemNotice")
    public Result<String> sendSystemNotice(@RequestBody EoaChatSession eoaChatSession) {
        this.eoaChatOnMessageService.sendSystemNotice(eoaChatSession);
        return Result.ok("系统通知添加成功");
    }

    /**
     * 修改会话发送时间
     *
     * @return
     */
    @PostMapping(value = "/updateSessionSendTime")
    public Result<String> updateSessionSendTime(@RequestBody EoaChatSession eoaChatSession) {
        LambdaQueryWrapper<EoaChatSession> objectLambdaQueryWrapper = new LambdaQueryWrapper<>();
        objectLambdaQueryWrapper.eq(EoaChatSession::getMsgTo, eoaChatSession.getMsgTo());
        objectLambdaQueryWrapper.eq(EoaChatSession::getMsgFrom, eoaChatSession.getMsgFrom());
        this.eoaChatSessionService.update(eoaChatSession, objectLambdaQueryWrapper);
        return Result.ok("修改会话发送时间成功");
    }

    /**
     * 获取群聊中登录人的权限
     *
     * @param groupId
     * @param userId
     * @return
     */
    @GetMapping(value = "/getGroupLevel")
    Result<String> getGroupLevel2(
            @RequestParam(name = "groupId") String groupId,
            @RequestParam(name = "userId") String userId) {
        LambdaQueryWrapper<EoaChatUserGroup> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(EoaChatUserGroup::getGroupId, groupId);
        lambdaQuery.eq(EoaChatUserGroup::getUserId, userId);
        EoaChatUserGroup eoaChatUserGroup = eoaChatUserGroupService.getOne(lambdaQuery);
        return Result.ok(eoaChatUserGroup.getGroupLevel());
    }

    /**
     * 查询指定用户离线消息条数
     *
     * @return
     */
    @GetMapping(value = "/getUserMsgCount")
    public Result<Long> getUserMsgCount() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LambdaQueryWrapper<EoaChatOffMessage> eoaChatOffMessageLambdaQueryWrapper = new LambdaQueryWrapper<>();
        eoaChatOffMessageLambdaQueryWrapper.eq(EoaChatOffMessage::getMsgTo, sysUser.getId());
        eoaChatOffMessageLambdaQueryWrapper.eq(EoaChatOffMessage::getType, "friend");
        Long unreadCount = this.eoaChatOffMessageService.count(eoaChatOffMessageLambdaQueryWrapper);
        return Result.ok(unreadCount);
    }

    /**
     * 获取我的、指定人的群组
     *
     * @param keyword
     * @param type
     * @param searchType
     * @return
     */
    @GetMapping(value = "/getMyGroupList")
    public Result<List<ChatUserGroupVo>> getMyGroupList(@RequestParam(name = "keyword", required = false) String keyword,
                                                        @RequestParam(name = "type", required = false) String type,
                                                        @RequestParam(name = "searchType", required = false) String searchType, HttpServletRequest request) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Integer tenantId = null;
        int nType = (oConvertUtils.isEmpty(searchType) || !searchType.equals("allGroup")) ? 1 : 0;
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL && nType != 0) {
            tenantId = oConvertUtils.getInt(TokenUtils.getTenantIdByRequest(request), 0);
        }
        List<ChatUserGroupVo> list = this.eoaChatGroupService.getMyGroupList(sysUser.getId(), keyword, type, tenantId);
        return Result.ok(list);
    }

}
