/*
 * REST endpoints under /eoa/im/api that back the chat client: group detail with members, sign and
 * status updates, leaving a group, user or group search, paged chat history, single user or group
 * info, and file upload. Avatars and uploaded files are stored as relative paths, and buildFileUrl
 * adds the request's base URL before they are returned, unless a path already starts with "http".
 * The endpoints that change data ignore their userId parameter and use the Shiro principal
 * instead, so callers can only act for themselves. Private helpers rebuild stored offline
 * messages, push them through EoaChatSocket by chat-user id, and then delete them.
 */
package org.jeecg.modules.eoa.im.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.im.constant.ChatConstants;
import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.scoket.EoaChatSocket;
import org.jeecg.modules.eoa.im.service.IEoaChatGroupService;
import org.jeecg.modules.eoa.im.service.IEoaChatOffMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatUserGroupService;
import org.jeecg.modules.eoa.im.service.IEoaChatUserService;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;
import org.jeecg.modules.eoa.im.vo.GroupDetailVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Slf4j
@RestController("imApiController")
@RequestMapping("/eoa/im/api")
public class ChatApiController {

    /**
     * Root directory on local disk. It is used only when uploadType is "local", and saved files go
     * beneath it.
     */
    @Value("${jeecg.path.upload}")
    private String uploadpath;

    /**
     * The value "local" selects saveUploadedFile. Any other value is handed unchanged to
     * CommonUtils.upload as the storage kind.
     */
    @Value("${jeecg.uploadType}")
    private String uploadType;


    @Autowired
    private IEoaChatUserService eoaChatUserService;

    @Autowired
    private IEoaChatGroupService eoaChatGroupService;

    @Autowired
    private IEoaChatUserGroupService eoaChatUserGroupService;

    @Autowired
    private ISysBaseAPI iSysBaseAPI;

    @Autowired
    private IEoaChatOnMessageService eoaChatOnMessageService;

    @Autowired
    private IEoaChatOffMessageService eoaChatOffMessageService;

    /**
     * Socket used to push offline messages, addressed by the recipient's chat-user primary id.
     */
    @Autowired
    private EoaChatSocket chatSocket;

    @Autowired
    private RedisUtil redisUtil;


    /**
     *  查找群组内的成员
     * @param groupId
     * @return
     */
    @GetMapping("/getMembers")
    public String getMembers(HttpServletRequest request, @RequestParam(name = "id") String groupId) {
        /** 群聊信息 */
        LambdaQueryWrapper<EoaChatGroup> groupLambdaQueryWrapper = new LambdaQueryWrapper<>();
        // The group id must exist: if no row matches, eoaChatGroup is null and the next statement
        // dereferences it.
        groupLambdaQueryWrapper.eq(EoaChatGroup::getId, groupId);
        EoaChatGroup eoaChatGroup = eoaChatGroupService.getOne(groupLambdaQueryWrapper);


        /** 群主 */
        String userId = eoaChatGroup.getUserId();
        LambdaQueryWrapper<EoaChatUser> eoaChatUserLambdaQueryWrapper = new LambdaQueryWrapper<>();
        // The owner is looked up by account id, taken from the group's userId. If no chat user row
        // matches, the owner in the response is null.
        eoaChatUserLambdaQueryWrapper.eq(EoaChatUser::getAccountId, userId);
        EoaChatUser eoaChatUser = eoaChatUserService.getOne(eoaChatUserLambdaQueryWrapper);



        /** 群成员关系 */
        List<EoaChatUserGroup> eoaChatUserGroups;
        QueryWrapper<EoaChatUserGroup> eoaChatUserGroupQueryWrapper = new QueryWrapper<>();
        // Sorting by create_time ascending makes the member list come back oldest membership
        // first.
        eoaChatUserGroupQueryWrapper.eq("group_id", groupId);
        eoaChatUserGroupQueryWrapper.orderByAsc("create_time");
        eoaChatUserGroups = eoaChatUserGroupService.list(eoaChatUserGroupQueryWrapper);


        EoaChatUserGroup eoaChatUserGroup;
        List<EoaChatUser> eoaChatUsers = new ArrayList<>();
        ChatMemberVo chatMemberVo;
        // "0" stays as the result when the logged-in user is not among the resolved members of the
        // group.
        String izDisturb = "0";

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        /** 遍历 */
        for (int i = 0; i < eoaChatUserGroups.size(); i++) {
            eoaChatUserGroup = eoaChatUserGroups.get(i);
            // Membership rows whose user lookup returns null are skipped, so they appear neither
            // in the list nor in the member count.
            chatMemberVo = eoaChatUserService.selectUserById(eoaChatUserGroup.getUserId());

            if(null == chatMemberVo){
                continue;
            }

            EoaChatUser memberUser = new EoaChatUser();

            // Copies the matching fields and then replaces username with realname whenever one is
            // set, so the client shows the real name.
            BeanUtils.copyProperties(chatMemberVo, memberUser);

            if(oConvertUtils.isNotEmpty(chatMemberVo.getRealname())){
                memberUser.setUsername(chatMemberVo.getRealname());
            }

            if (oConvertUtils.isNotEmpty(memberUser.getAvatar())) {
                memberUser.setAvatar(buildFileUrl(request, memberUser.getAvatar()));
            }

            // groupLevel comes from the membership row, not from the user record, because a user's
            // level is per group.
            memberUser.setGroupLevel(eoaChatUserGroup.getGroupLevel());

            // Only the logged-in user's own membership row supplies the do-not-disturb flag for
            // the response.
            if(sysUser.getId().equals(eoaChatUserGroup.getUserId())){
                izDisturb = eoaChatUserGroup.getIzDisturb();
            }

            eoaChatUsers.add(memberUser);
        }

        GroupDetailVo groupDetailVo = new GroupDetailVo();
        groupDetailVo.setOwner(eoaChatUser);
        // The count is the number of resolved members, which can be lower than the number of
        // membership rows.
        groupDetailVo.setNumber(String.valueOf(eoaChatUsers.size()));
        groupDetailVo.setList(eoaChatUsers);
        groupDetailVo.setEoaChatGroup(eoaChatGroup);
        groupDetailVo.setIzDisturb(izDisturb);

        // The response is a hand-built JSON string with code 0 and an empty msg rather than a
        // Result wrapper, so the client reads data directly.
        JSONObject result = new JSONObject();
        result.put("data", groupDetailVo);
        result.put("code", 0);
        result.put("msg", "");

        return result.toJSONString();
    }

    /**
     *  加载resource文件里的内容
     * @param customPath
     * @return
     */
    private String loadResource(String customPath) {
        String inputData = "";
        try  {
            // Removes a "classpath:" prefix and reads the rest through the class loader. An
            // IOException is logged and leaves the result as "".
            String realPath = customPath.replace("classpath:", "");
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(realPath);
            inputData = IOUtils.toString(inputStream);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return inputData;
    }

    /**
     *  修改签名
     * @param userId
     * @param sign
     */
    @PutMapping("/updateSign")
    public void updateSign(@RequestParam(name = "userId") String userId,
                           @RequestParam(name = "sign") String sign){
        // Overwrites the userId request parameter with the logged-in user's id, so a caller can
        // only change their own sign.
        userId = ((LoginUser) SecurityUtils.getSubject().getPrincipal()).getId();
        LambdaQueryWrapper<EoaChatUser> eoaChatUserLambdaQueryWrapper = new LambdaQueryWrapper<>();
        eoaChatUserLambdaQueryWrapper.eq(EoaChatUser::getAccountId, userId);
        // The entity carries only sign. Under MyBatis-Plus defaults, only its non-null fields are
        // written to the rows that match the wrapper.
        EoaChatUser eoaChatUser = new EoaChatUser();
        eoaChatUser.setSign(sign);
        boolean update = eoaChatUserService.update(eoaChatUser, eoaChatUserLambdaQueryWrapper);
        // The outcome is only logged. The endpoint returns void, so the client cannot tell whether
        // a matching row was updated.
        if(update){
            log.info("修改成功");
        }else{
            log.info("修改失败");
        }
    }

    /**
     *  修改状态
     * @param userId
     * @param status
     */
    @PutMapping("/updateStatus")
    public void updateStatus(@RequestParam(name = "userId") String userId,
                           @RequestParam(name = "status") String status){
        // The same override as in updateSign applies: the status always goes to the logged-in
        // user's own record.
        userId = ((LoginUser) SecurityUtils.getSubject().getPrincipal()).getId();
        LambdaQueryWrapper<EoaChatUser> eoaChatUserLambdaQueryWrapper = new LambdaQueryWrapper<>();
        eoaChatUserLambdaQueryWrapper.eq(EoaChatUser::getAccountId, userId);
        EoaChatUser eoaChatUser = new EoaChatUser();
        eoaChatUser.setStatus(status);
        boolean update = eoaChatUserService.update(eoaChatUser, eoaChatUserLambdaQueryWrapper);
        if(update){
            log.info("修改成功");
        }else{
            log.info("修改失败");
        }
    }

    /**
     *  退出群聊
     * @param userId
     * @param groupId
     */
    @GetMapping("/leaveGroup")
    public Result<String> leaveGroup(@RequestParam(name = "userId") String userId,
                             @RequestParam(name = "groupId") String groupId){
        // The userId parameter is replaced by the principal's id, so a caller can only remove
        // themselves from a group.
        userId = ((LoginUser) SecurityUtils.getSubject().getPrincipal()).getId();
        // The result is returned without any field set, whether or not rows were removed.
        Result<String> result = new Result<String>();
        /** 群成员关系 */
        LambdaQueryWrapper<EoaChatUserGroup> userGroupLambdaQueryWrapper = new LambdaQueryWrapper<>();
        userGroupLambdaQueryWrapper.eq(EoaChatUserGroup::getUserId ,userId).eq(EoaChatUserGroup::getGroupId , groupId);
        // Deletes the membership row. The chat history below is removed in a separate call, and no
        // transaction is opened here.
        eoaChatUserGroupService.remove(userGroupLambdaQueryWrapper);

        /** 消息记录 */
        LambdaQueryWrapper<EoaChatOnMessage> eoaChatOnMessageLambdaQueryWrapper = new LambdaQueryWrapper<>();
        // Only messages this user sent to the group are deleted. Messages from other members to
        // the group stay.
        eoaChatOnMessageLambdaQueryWrapper.eq(EoaChatOnMessage::getMsgFrom, userId)
                .eq(EoaChatOnMessage::getMsgTo, groupId);
        eoaChatOnMessageService.remove(eoaChatOnMessageLambdaQueryWrapper);
        return result;
    }

    /**
     *  查找联系人或群聊
     * @param username
     * @param type
     * @param page
     * @param pageSize
     * @return
     */
    @GetMapping("/findLookFor")
    public Result<List<?>> findLookFor(@RequestParam(name = "username") String username,
                                    @RequestParam(name = "type") String type,
                                    @RequestParam(name = "page", defaultValue = "1") Integer page,
                                    @RequestParam(name = "pageSize", defaultValue = "12") Integer pageSize,
                                    @RequestParam(name = "userId") String userId,
                                    HttpServletRequest request){
        Result<List<?>> result = new Result<List<?>>();
        IPage<EoaChatUser> eoaChatUserIPage;
        // "friend" searches users. Any other type, including "group" or an unknown value, searches
        // groups.
        if(ChatConstants.TYPE_FRIEND.equals(type)){
            Map<String, Object> map = new HashMap<>(10);
            map.put("username", username);
            // Page numbers start at 1. Defaults are page 1 with 12 rows, and only the records of
            // that page are returned, without the total.
            Page<EoaChatUser> eoaChatUserPage = new Page<>(page,pageSize);
            eoaChatUserIPage = eoaChatUserService.findLookFor(eoaChatUserPage, map);

            List<EoaChatUser> ecus = eoaChatUserIPage.getRecords();
            for(EoaChatUser eoaChatUser : ecus){
                if (oConvertUtils.isNotEmpty(eoaChatUser.getAvatar())) {
                    // Only user results get absolute avatar URLs. Group records are returned
                    // exactly as stored.
                    eoaChatUser.setAvatar(buildFileUrl(request, eoaChatUser.getAvatar()));
                }
            }
            result.setResult(eoaChatUserIPage.getRecords());
        }else{
            Map<String, Object> map = new HashMap<>(10);
            map.put("username", username);
            Page<EoaChatGroup> eoaChatUserPage = new Page<>(page,pageSize);
            IPage<EoaChatGroup> eoaChatGroupIPage = eoaChatGroupService.findLookFor(eoaChatUserPage, map);
            result.setResult(eoaChatGroupIPage.getRecords());
        }
        return result;
    }

    /**
     *  查询聊天记录，分页
     * @param type
     * @param pageNo
     * @param pageSize
     * @param userId
     * @param id
     * @param column
     * @return
     */
    @GetMapping("/queryChatLogList")
    public Result<?> queryChatLogList(@RequestParam(name="type") String type,
                                      @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                      @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                      @RequestParam(name = "userId") String userId,
                                      @RequestParam(name = "id") String id,
                                      @RequestParam(name = "sort", defaultValue = "ASC", required = false) String column,
                                      HttpServletRequest request) {
        // The "sort" request parameter, default "ASC", is bound to column and passed straight
        // through to the service.
        Page<ChatLogVo> page = new Page<>(pageNo, pageSize);

        IPage<ChatLogVo> pageList;
        /** 聊天记录 */
        pageList = eoaChatOnMessageService.getChatLogPage(page, userId, id, type , column);

        List<ChatLogVo> chatLogVos = pageList.getRecords();
        for(ChatLogVo chatLogVo : chatLogVos){
            // Only the sender avatar of each log entry is made absolute.
            if (oConvertUtils.isNotEmpty(chatLogVo.getFromAvatar())) {
                chatLogVo.setFromAvatar(buildFileUrl(request, chatLogVo.getFromAvatar()));
            }
        }

        return Result.ok(pageList);
    }

    /**
     *  根据id查询个人信息，并根据type区别是群聊还是个人聊天
     * @param id
     * @param type
     * @return
     */
    @GetMapping("/getInformation")
    public Result<?> getInformation(HttpServletRequest request,
                                    @RequestParam(name = "id") String id,
                                    @RequestParam(name = "type") String type){
        JSONObject jsonObject = new JSONObject();
        // "group" reads the group by primary key. Every other type, or a missing one, reads a user
        // by account id, which must exist because its avatar is read right away.
        if(oConvertUtils.isNotEmpty(type) && ChatConstants.TYPE_GROUP.equals(type)){
            EoaChatGroup eoaChatGroup = eoaChatGroupService.getById(id);
            // Round-tripping through JSON turns the entity into a JSONObject, so that the "type"
            // key can be added next to its fields.
            jsonObject = JSONObject.parseObject(JSONObject.toJSONString(eoaChatGroup));
        }else{
            LambdaQueryWrapper<EoaChatUser> lambdaQueryWrapper = new LambdaQueryWrapper<>();
            lambdaQueryWrapper.eq(EoaChatUser::getAccountId, id);
            EoaChatUser eoaChatUser = eoaChatUserService.getOne(lambdaQueryWrapper);

            if(oConvertUtils.isNotEmpty(eoaChatUser.getAvatar())){
                eoaChatUser.setAvatar(buildFileUrl(request, eoaChatUser.getAvatar()));
            }

            jsonObject = JSONObject.parseObject(JSONObject.toJSONString(eoaChatUser));
        }

        // Echoing type back tells the client which of the two shapes the data has.
        jsonObject.put("type", type);
        return Result.ok(jsonObject);
    }

    /**
     * 	文件上传
     * @param request
     * @return
     */
    @RequestMapping(value = "/uploadFile")
    public JSONObject uploadFile(HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        // The cast requires a multipart request, and a part named "file" must be present, because
        // its name is read right away.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        // 获取文件
        MultipartFile file = multipartRequest.getFile("file");
        // 获取文件名
        String orgName = file.getOriginalFilename();
        // 文件名称
        String word = "";
        // The cleaned original name is returned as "name" for display. The stored name differs
        // because a timestamp is added.
        String originalFilename = CommonUtils.getFileName(orgName);
        word = originalFilename;

        String name = "";
        // In local mode saveUploadedFile returns a path relative to uploadpath, or "" on an I/O
        // failure. Unlike avatars, src is not turned into a full URL.
        if ("local".equals(uploadType)) {
            // 本地模式：保存到 上传目录/biz/user_imgs 下
            name = "biz" + "/user_imgs";
            // 上传文件
            name = this.saveUploadedFile(file, name);
        } else {
            // /biz/user_imgs
            name = CommonUtils.upload(file, "biz" + "/user_imgs", uploadType);
        }
        // code is always 0, even when src came back as "".
        JSONObject data = new JSONObject();
        data.put("src", name);
        data.put("name", word);
        jsonObject.put("code", 0);
        jsonObject.put("msg", "");
        jsonObject.put("data", data);
        return jsonObject;
    }

    private void sendOfflineMessages(HttpServletRequest request,EoaChatUser eoaChatUser){
        /** 离线消息 */
        QueryWrapper<EoaChatOffMessage> eoaChatOffMessageQueryWrapper = new QueryWrapper<>();
        // Offline messages are keyed by the recipient's chat-user primary id (getId), not by
        // account id.
        eoaChatOffMessageQueryWrapper.eq("msg_to", eoaChatUser.getId());
        List<EoaChatOffMessage> list = eoaChatOffMessageService.list(eoaChatOffMessageQueryWrapper);
        for(EoaChatOffMessage eoaChatOffMessage : list){
            // Chat messages are rebuilt into the client payload. Every other message type is sent
            // as its stored sendMsg.
            if(ChatConstants.MSG_CHAT.equals(eoaChatOffMessage.getMsgType())){
                this.sendChatMessage(request, eoaChatUser, eoaChatOffMessage);
            }else{
                this.sendRawMessage(request, eoaChatUser, eoaChatOffMessage);
            }
        }

        // Deletes every offline row for the recipient once the loop has pushed them all.
        eoaChatOffMessageService.remove(new QueryWrapper<EoaChatOffMessage>().eq("msg_to", eoaChatUser.getId()));
    }

    private void sendChatMessage(HttpServletRequest request,EoaChatUser eoaChatUser, EoaChatOffMessage eoaChatOffMessage) {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        // The sender is read by primary key from msgFrom and must exist, because its avatar is
        // read right away.
        EoaChatUser eoaChatUserTemp = eoaChatUserService.getById(eoaChatOffMessage.getMsgFrom());
        JSONObject mine = new JSONObject();
        if (oConvertUtils.isNotEmpty(eoaChatUserTemp.getAvatar())) {
            mine.put("avatar", buildFileUrl(request,eoaChatUserTemp.getAvatar()));
        }else {
            mine.put("avatar", eoaChatUserTemp.getAvatar());
        }
        mine.put("content", eoaChatOffMessage.getMsgData());
        mine.put("id", eoaChatUserTemp.getId());
        // The sender block is flagged with mine=true, and its content field holds the stored
        // msgData.
        mine.put("mine", true);
        mine.put("username", eoaChatUserTemp.getUsername());
        JSONObject to = new JSONObject();
        // A friend message addresses the recipient user. Any other type uses the message's groupId
        // as the target id.
        if(ChatConstants.TYPE_FRIEND.equals(eoaChatOffMessage.getType())){
            to.put("id", eoaChatUser.getId());
            to.put("avatar", eoaChatUser.getAvatar());
            to.put("username", eoaChatUser.getUsername());
        }else{
            to.put("id", eoaChatOffMessage.getGroupId());
        }
        // sendTime is sent as epoch milliseconds and must be non-null.
        to.put("sendTime", eoaChatOffMessage.getSendTime().getTime());
        to.put("type", eoaChatOffMessage.getType());
        data.put("mine", mine);
        data.put("to", to);
        jsonObject.put("type", eoaChatOffMessage.getMsgType());
        jsonObject.put("data", data);

        chatSocket.sendMessageTo(jsonObject.toString(), eoaChatUser.getId());
    }

    private void sendRawMessage(HttpServletRequest request,EoaChatUser eoaChatUser, EoaChatOffMessage eoaChatOffMessage) {
        // Replays the stored payload's text unchanged to the recipient.
        chatSocket.sendMessageTo(eoaChatOffMessage.getSendMsg().toString(), eoaChatUser.getId());
    }


    /**
     * 上传文件
     *
     * @param file
     */
    private String saveUploadedFile(MultipartFile file, String bizPath) {
        String dbPath = null;
        // A non-empty bizPath containing "../" or "..\" is rejected before any directory is
        // touched.
        if (oConvertUtils.isNotEmpty(bizPath)) {
            if(bizPath.contains("../")
                    || bizPath.contains("..\\")){
                throw new JeecgBootException("上传目录bizPath，非法！");
            }
        }
        try {
            String fileName;
            // Builds uploadpath/bizPath/ and creates missing parent folders. The result of mkdirs
            // is not checked.
            File localFile = new File(uploadpath + File.separator + bizPath + File.separator);
            if (!localFile.exists() && !localFile.isDirectory()) {
                // 如果目录不存在，则创建
                localFile.mkdirs();
            }
            fileName = file.getOriginalFilename();
            // 重命名，加时间戳避免覆盖同名文件
            fileName = CommonUtils.getFileName(fileName);
            String filePath = "";
            // The timestamp goes before the last dot. For example, "report.v2.pdf" at millis 1000
            // becomes "report.v2_1000.pdf", and "notes" with no dot becomes "notes_1000".
            if (fileName.indexOf(".") != -1) {
                filePath = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + fileName.substring(fileName.lastIndexOf("."));
            } else {
                filePath = fileName + "_" + System.currentTimeMillis();
            }
            // 进行文件上传
            localFile = new File(localFile.getPath() + File.separator + filePath);
            FileCopyUtils.copy(file.getBytes(), localFile);

            if (oConvertUtils.isNotEmpty(bizPath)) {
                // The returned path is relative to uploadpath and is what clients later pass
                // through buildFileUrl.
                dbPath = bizPath + File.separator + filePath;
            } else {
                dbPath = filePath;
            }
            // Normalises separators for URLs. For example, "biz/user_imgs\a_1000.png" on Windows
            // becomes "biz/user_imgs/a_1000.png".
            if (dbPath.contains("\\")) {
                dbPath = dbPath.replace("\\", "/");
            }

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // An I/O failure is logged and yields "" instead of an exception, so the caller still
            // answers with code 0.
            return "";
        }
        return dbPath;
    }

    /**
     * 拼接返回前端文件Url
     *
     * @param request
     * @param fileUrl
     * @return
     */
    private String buildFileUrl(HttpServletRequest request, String fileUrl) {
        // Any value starting with "http", https included, passes through unchanged. Otherwise
        // "biz/user_imgs/a_1000.png" becomes the request base URL + "/biz/user_imgs/a_1000.png".
        if (oConvertUtils.isNotEmpty(fileUrl) && fileUrl.startsWith("http")) {
            // 已是完整地址，直接返回
            return fileUrl;
        }
        return CommonUtils.getBaseUrl(request) + "/" + fileUrl;
    }

}
