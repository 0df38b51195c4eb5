/*
 * Listens to Flowable engine events and, for each newly created task whose node is flagged for
 * notification, records a to-do Notification row for every person the task is addressed to.
 * onEvent resolves its collaborators lazily from the Spring context and derives the process key.
 * It then asks isNotifyMessage whether the node's message status is "1". On the event thread it
 * gathers recipients via getUsernameList and a data map via getFlowData, then hands sendBpmMessage
 * to a shared thread pool. sendBpmMessage reads the instance id back out of the JSON summary built
 * by getRouteInfo and fills each row with details from the linked document. The URL and notify-way
 * helpers build links and channel lists from configured domains and node settings.
 */
package org.jeecg.modules.listener;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.flowable.common.engine.api.delegate.event.AbstractFlowableEventListener;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.impl.event.FlowableEntityEventImpl;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.identitylink.api.IdentityLink;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.DomainUrl;
import org.jeecg.modules.ddzh.dto.XyrbhInfoDto;
import org.jeecg.modules.ddzh.entity.DdglDdlc;
import org.jeecg.modules.ddzh.entity.Notification;
import org.jeecg.modules.ddzh.mapper.DdglDdlcMapper;
import org.jeecg.modules.ddzh.mapper.NotificationMapper;
import org.jeecg.modules.listener.mapper.OaTaskMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实战平台用于入所，出所创建全局监听 —— 给任务负责人，发送通知消息
 * @Description: 实战平台用于入所，出所创建全局监听 —— 给任务负责人，发送通知消息
 */
public class SzptTaskCreateGlobalListener  extends AbstractFlowableEventListener {

    private static final Logger log = LoggerFactory.getLogger(SzptTaskCreateGlobalListener.class);
    /**
     * 任务服务类
     */
    private OaTaskMapper oaTaskMapper;
    /**
     * These fields start null and are filled from SpringContextUtils on first use, because nothing
     * here injects them. Later events on this instance then reuse them.
     */
    private ISysBaseAPI baseApi;
    private JeecgBaseConfig jeecgBaseConfig;
    private NotificationMapper notificationMapper;
    private DdglDdlcMapper ddglDdlcMapper;

    /**
     * 跳转到PC的URL
     */
    public static final String PC_TOKEN_LOGIN_PAGE = "/tokenLogin";
    /**
     * 跳转到app的URL
     */
    public static final String APP_FLOW_PAGE = "/pages/process/my-task-detail";

    /**
     * Shared by all listener instances. With zero core threads and a SynchronousQueue, each task
     * is handed straight to an idle or new thread, up to 1024 at once. Idle threads exit after 60
     * seconds. Under the default abort policy, a 1025th concurrent task makes execute throw
     * RejectedExecutionException.
     */
    public static ExecutorService cachedThreadPool = new ThreadPoolExecutor(0, 1024,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    @Override
    public void onEvent(FlowableEvent event) {

        log.info("实战平台任务用于入所，出所创建全局监听 —— 给任务负责人，发送通知消息------------，{}"+ event);
        //【TASK_CREATED =创建流程任务事件】.获取事件的类型
        if(FlowableEngineEventType.TASK_CREATED == event.getType()){
            // Only TASK_CREATED events do any work. Each lookup below runs once per field, the
            // first time such an event arrives.
            if(baseApi == null){
                baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
            }
            if(oaTaskMapper == null){
                oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
            }
            if(jeecgBaseConfig==null){
                jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
            }
            if(notificationMapper == null){
                notificationMapper = SpringContextUtils.getBean(NotificationMapper.class);
            }
            if(ddglDdlcMapper == null){
                ddglDdlcMapper = SpringContextUtils.getBean(DdglDdlcMapper.class);
            }
            //使用FlowableEntityEventImpl来获取实体类对象以及实体信息
            FlowableEntityEventImpl eventImpl = (FlowableEntityEventImpl)event;

            //获取任务实体对象
            TaskEntity taskEntity = (TaskEntity)eventImpl.getEntity();
            //获取流程定义ID
            String definitionId  = taskEntity.getProcessDefinitionId();
            //截取出流程定义的key
            String processKey = definitionId.substring(0,definitionId.indexOf(":"));

            //判断该任务节点是否是通知节点
            boolean flag = isNotifyMessage(processKey,taskEntity.getTaskDefinitionKey());
            //如果flag=true，发送代办给任务负责人
            if (flag){
                // Recipients and data are computed here, on the engine thread while the TaskEntity
                // is live, and only these plain values go to the pool. processKey above is the
                // definition id cut before its first colon, so "leave:3:1001" gives "leave".
                List<String> userList = getUsernameList(taskEntity);
                Map<String, Object> data = getFlowData(taskEntity);
                // The inserts run asynchronously, so their failures do not reach the engine and
                // task creation does not wait for them.
                cachedThreadPool.execute(()->{
                    this.sendBpmMessage(processKey,userList, data);
                });
            }
        }
    }

    private void sendBpmMessage(String processKey, List<String> userList, Map<String, Object> data) {
        log.info("实战平台任务用于入所，出所创建全局监听 —— 给任务负责人，流程节点消息通知------------，userList:{},"+userList , data);
        // Nothing is written when no recipient was found, for example when a candidate group's
        // role lookup returns no users.
        if(userList!=null && userList.size()>0){
            // 将NOTICE_MSG_SUMMARY字段中的JSON格式转为JSONObject
            JSONObject messageJson = JSONObject.parseObject(data.get("NOTICE_MSG_SUMMARY").toString());
            // 得到procInsId
            String procInsId = messageJson.getString("procInsId").toString();
            // 根据procInsId查询出对应的单据流程
            List<DdglDdlc> ddlcList = ddglDdlcMapper.selectList(new LambdaQueryWrapper<DdglDdlc>().eq(DdglDdlc::getProcessInstId, procInsId));
            // 查询出对应的嫌疑人信息
            XyrbhInfoDto xyrbhInfo = null;
            // Only the first document row for the instance is used. BpmType "1" passes its glyw
            // straight to getXyrbhInfo. Type "2" first maps glyw through getGlyw and passes that
            // result. Any other type, or no row at all, leaves xyrbhInfo null.
            if(!ddlcList.isEmpty() && ddlcList.get(0).getBpmType().equals("1")){
                // 入所登记办理
                xyrbhInfo = ddglDdlcMapper.getXyrbhInfo(ddlcList.get(0).getGlyw());
            } else if(!ddlcList.isEmpty() && ddlcList.get(0).getBpmType().equals("2")){
                // 出所审核办理，先查询出嫌疑人编号
                String xyrbh = ddglDdlcMapper.getGlyw(ddlcList.get(0).getGlyw());
                xyrbhInfo = ddglDdlcMapper.getXyrbhInfo(xyrbh);
            }
            for(String username:userList){
                Notification notification = new Notification();
                // Each recipient gets its own row with a fresh IdWorker id. Blank or missing jsh,
                // jqh and xm fall back to "-", while xyrbh stays null. userId is null when
                // getUserByName finds no user. IsTransact "1" keeps the row open until
                // NotificationService.updateStatus sets it to "0".
                notification.setId(String.valueOf(IdWorker.getId()))
                        .setProcId(messageJson.getString("procInsId").toString())
                        .setJsh(xyrbhInfo != null && StringUtils.isNotBlank(xyrbhInfo.getJsh())?xyrbhInfo.getJsh():"-")
                        .setJqh(xyrbhInfo != null && StringUtils.isNotBlank(xyrbhInfo.getJqh())?xyrbhInfo.getJqh():"-")
                        .setXyrbh(Objects.nonNull(xyrbhInfo) ? xyrbhInfo.getXyrbh() : null)
                        .setXm(xyrbhInfo != null && StringUtils.isNotBlank(xyrbhInfo.getXm())?xyrbhInfo.getXm():"-")
                        .setSendTime(new Date())
                        .setCreateTime(new Date())
                        .setUserId(Objects.nonNull(baseApi.getUserByName(username)) ? baseApi.getUserByName(username).getId() : null)
                        .setIsTransact("1");
                // An empty document list maps to "", which falls to default and leaves the content
                // unset. Type "2" also stores glyw as csId.
                switch (ddlcList.isEmpty() ? "" : ddlcList.get(0).getBpmType()){
                    case "1":
                        notification.setConent("入所登记办理");
                        break;
                    case "2":
                        notification.setConent("出所审核办理");
                        notification.setCsId(ddlcList.get(0).getGlyw());
                        break;
                    default:
                        break;
                }
                notificationMapper.insert(notification);
                log.info("实战平台任务用于入所，出所创建全局监听 —— 给任务负责人，流程节点消息通知插入成功------------，userList:{},"+userList , data);
            }
        }

    }

    /*
     * 获取任务的接收人的账号信息
     * */
    private List<String> getUsernameList(TaskEntity taskEntity){
        // The assignee wins when present; candidates are read only for unassigned tasks.
        List<String> list = new ArrayList<>();
        //获取Assignee接收人信息
        String username = taskEntity.getAssignee();
        if(username==null){
            //获取任务的所有人（任务的候选者 这里可能是角色信息，需要单独再查）
            Set<IdentityLink> set = taskEntity.getCandidates();
            // User links are added as they are. Group links are expanded through
            // queryUsernameListByRoleSift, with the group id as the role code. Nothing removes
            // duplicates, so a user named directly and also through a role gets two notifications.
            for (IdentityLink identityLink : set) {
                //从候选者信息中获取用户账号信息
                String partUsername = identityLink.getUserId();
                //判断如果用户账号为null，则需要在进行查询一次
                if (partUsername == null){
                    String roleCode = identityLink.getGroupId();
                    if(oaTaskMapper == null){
                        oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
                    }
                    List<String> ls = oaTaskMapper.queryUsernameListByRoleSift(roleCode);
                    list.addAll(ls);
                }else {
                    list.add(partUsername);
                }
            }
        }else { list.add(username); }
        // An unassigned task with no candidates returns an empty list.
        return list;
    }

    @Override
    public boolean isFailOnException() {
        // Returning false makes Flowable log and ignore exceptions thrown by this listener instead
        // of failing the operation that raised the event.
        return false;
    }



    /**
     * 是否是通知节点
     * @return
     */
    private boolean isNotifyMessage(String processKey, String processNodeCode){
        if(oaTaskMapper == null){
            oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
        }
        // Only the first returned status counts, and only the exact string "1" enables
        // notification. No rows, or any other value, returns false.
        List<String> list = oaTaskMapper.queryNodeMsgStatus(processKey, processNodeCode);
        String notifyStatus = "1";
        if(null!=list && list.size()>0) {
            String status = list.get(0);
            if(notifyStatus.equals(status)){
                return true;
            }
        }
        return false;
    }

    /**
     * 获取流程需要发送通知消息的方式
     * @return
     */
    private List<String> getProcessNotifyWay(String processKey){
        if(oaTaskMapper == null){
            oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
        }
        // Only the first row is read. No row, or a null value, gives ["system"]. Otherwise the
        // value is split on commas as it stands, so "system,email" gives ["system", "email"].
        List<String> list = oaTaskMapper.queryProcessNotifyWay(processKey);
        List<String> notifyWayList = new ArrayList<>();
        if(list==null||list.size()==0){
            //空的，发送系统消息
            notifyWayList.add("system");
            return notifyWayList;
        }
        String notifyWays = list.get(0);
        if(notifyWays==null){
            notifyWayList.add("system");
            return notifyWayList;
        }
        //存在多个的情况，集合存入
        String[] arr = notifyWays.split(",");
        for(String str:arr){
            notifyWayList.add(str);
        }
        return notifyWayList;
    }

    /**
     * 组装消息内容 map
     * @return
     */
    private Map<String, Object> getFlowData(TaskEntity taskEntity){
        // title comes from the bpm_biz_title variable and name from the BPMN process model.
        // NOTICE_MSG_SUMMARY holds the JSON from getRouteInfo, which sendBpmMessage and the URL
        // helpers read back.
        Map<String, Object> data = new HashMap<>();
        data.put("title", taskEntity.getVariable("bpm_biz_title"));
        data.put("task", taskEntity.getName());
        //获取流程定义模型
        org.flowable.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId());
        //获取流程的名字
        String processName = process.getName();
        data.put("name", processName);
        //消息摘要 存储taskId
        data.put("NOTICE_MSG_SUMMARY", getRouteInfo(taskEntity));
        //业务ID 存储任务的id
        data.put("NOTICE_MSG_BUS_ID", taskEntity.getId());
        return data;
    }

    /**
     * 构造摘要信息
     * @return
     */
    private String getRouteInfo (TaskEntity taskEntity){
        // The summary is a JSON string carrying taskId, taskDefKey and procInsId. claim 1 is added
        // when the assignee is null or empty, which marks a task that has to be claimed first.
        JSONObject msgAbstract = new JSONObject();
        msgAbstract.put("taskId", taskEntity.getId());
        msgAbstract.put("taskDefKey", taskEntity.getTaskDefinitionKey());
        msgAbstract.put("procInsId", taskEntity.getProcessInstanceId());
        String assignee = taskEntity.getAssignee();
        if(assignee==null || "".equals(assignee)){
            //无办理人时需要签收
            msgAbstract.put("claim", 1);
        }
        return msgAbstract.toJSONString();
    }

    /**
     * 获取邮件跳转URL
     * @param data
     * @return
     */
    private String getEmailHrefUrl(Map<String, Object> data){
        // The result is the domain plus /tokenLogin?loginToken={LOGIN_TOKEN}, followed by &info=
        // and the URL-encoded summary when one is present. The {LOGIN_TOKEN} placeholder is left
        // as literal text. With no PC domain configured, the URL starts at /tokenLogin.
        String domain = getPcDomainUrl();
        String url = domain + PC_TOKEN_LOGIN_PAGE ;
        try {
            // pc端 地址栏可以取token自动登录 因此发送邮件，带上{LOGIN_TOKEN}即可
            url += "?loginToken={LOGIN_TOKEN}";
            Object msgAbstract = data.get("NOTICE_MSG_SUMMARY");
            if(msgAbstract!=null){
                url+="&info="+ URLEncoder.encode(msgAbstract.toString(),"UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 获取 APP 跳转URL
     * 消息模板（ NOTICE_MSG_SUMMARY ）
     * @return
     */
    private String getAppHrefUrl(Map<String, Object> data){
        String domain = getAppDomainUrl();
        // getAppDomainUrl returns "" rather than null when unconfigured, so this branch is always
        // taken. The result is then a relative /pages/process/my-task-detail link.
        if (domain != null) {
            // app端直接跳任务页面
            String url = domain + APP_FLOW_PAGE;
            Object msgAbstract = data.get("NOTICE_MSG_SUMMARY");
            if (msgAbstract != null) {
                try {
                    url += "?info=" + URLEncoder.encode(msgAbstract.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("参数加密错误", e);
                }
            }
            return url;
        }
        return "";
    }

    /**
     * 取配置的APP域名
     * @return
     */
    private String getAppDomainUrl() {
        // A missing domainUrl or an empty app entry is logged and turned into "", so callers get a
        // string in every case.
        if(jeecgBaseConfig==null){
            jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgBaseConfig.getDomainUrl();
        if (domain != null && !oConvertUtils.isEmpty(domain.getApp())) {
            return domain.getApp();
        } else {
            log.error("缺少配置：jeecg.domainUrl.app!");
            return "";
        }
    }

    /**
     * 取配置的PC域名
     * @return
     */
    private String getPcDomainUrl() {
        // Follows the same rule as getAppDomainUrl, but reads the pc entry instead.
        if(jeecgBaseConfig==null){
            jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgBaseConfig.getDomainUrl();
        if (domain != null && !oConvertUtils.isEmpty(domain.getPc())) {
            return domain.getPc();
        } else {
            log.error("缺少配置：jeecg.domainUrl.pc！");
            return "";
        }
    }
}
