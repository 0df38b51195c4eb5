/*
 * Pulls departments, users, check-in records, leave quotas and leave approvals from the WeChat
 * Work server API and saves them through the injected services. Each sync method builds a URL with
 * an access_token from UrlData and sends it through MyHttpUtils. It parses the JSON reply with
 * fastjson or Jackson, goes on only when errcode reads "0", and maps each record into an entity.
 * Each save's Boolean result is counted as a success or a failure. The three synchronization
 * methods also time themselves and write one Datatb run record under the caller's id, type and
 * typeGo. dg follows approval-list cursors, and getKeyAndValue reads any object's own fields by
 * reflection.
 */
package org.jeecg.modules.system.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.util.FillRuleUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.geke.attendance.entity.Attendance;
import org.jeecg.modules.geke.attendance.service.IAttendanceService;
import org.jeecg.modules.geke.vacation.entity.Vacation;
import org.jeecg.modules.geke.vacation.mapper.VacationMapper;
import org.jeecg.modules.geke.vacation.service.IVacationService;
import org.jeecg.modules.system.entity.Datatb;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.entity.SysUserDepart;
import org.jeecg.modules.system.mapper.SysPositionMapper;
import org.jeecg.modules.system.service.IDatatbService;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysUserDepartService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.service.IWeixinUserService;
import org.jeecg.modules.system.util.MyHttpUtils;
import org.jeecg.modules.system.util.UrlData;
import org.jeecg.modules.system.vo.FatureTest;
import org.jeecg.modules.system.vo.ObjetVo;
import org.jeecg.modules.system.vo.WeixinApp;
import org.jeecg.modules.system.vo.WeixinApproval;
import org.jeecg.modules.system.vo.WeixinDepart;
import org.jeecg.modules.system.vo.WeixinSign;
import org.jeecg.modules.system.vo.WeixinUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean whose only fields are injected collaborators; every method keeps its
 * counters, lists and request maps in locals, so nothing carries over from one call to the next.
 */
@Service
public class WeixinUserImpl implements IWeixinUserService {
    @Autowired
    private ISysUserService sysUserService;
    /**
     * Receives each department built in pullData through saveDepart.
     */
    @Autowired
    private ISysDepartService sysDepartService;

    /**
     * Stores user-to-department links in pullData and, in synchronizationWeixin, returns the
     * department ids of each local user.
     */
    @Autowired
    private ISysUserDepartService sysUserDepartService;
    /**
     * Receives one Datatb run record at the end of each synchronization method, whether or not its
     * fetch loop failed.
     */
    @Autowired
    private IDatatbService datatbService;
    @Autowired
    private IAttendanceService attendanceService;
    /**
     * Saves quota head rows and leave rows in synchronizationVacation.
     */
    @Autowired
    private IVacationService vacationService;
    /**
     * Used only to find the quota head id that a leave row is attached to.
     */
    @Autowired
    private VacationMapper vacationMapper;
    /**
     * Maps a directory position name to a local post value in pullData.
     */
    @Autowired
    private SysPositionMapper sysPositionMapper;
    @Autowired
    private RedisUtil redisUtil;

    /**同步部门、同事**/
    @Override
    public Map<String, Object> pullData() throws IOException {
        // The department loop and the user loop both add to userCount and userErrCount, so the
        // returned totals cover departments and users together.
        int depCount=0;
        int depErrCount=0;
        int userCount=0;
        int userErrCount=0;
        String msg="";
        Map<String, Object> map = Maps.newHashMap();
        Map<String, Object> headers = Maps.newHashMap();
        // The same JSON content-type header goes with both directory requests.
        headers.put("Content-Type", "application/json; charset=utf-8");
        String createDeptUrl = "https://qyapi.weixin.qq.com/cgi-bin/department/list?access_token="+ UrlData.getToken();//返回部门接口
        Map<String, Object> params = Maps.newHashMap();
        // The department list is requested with no body; on success the reply holds errcode and a
        // department array.
        String departResponse = MyHttpUtils.httpPutRequestWithJson(createDeptUrl, headers,
                null);

        Map mapTypes = null;
        mapTypes = JSON.parseObject(departResponse);
        ObjectMapper mapper = new ObjectMapper();
        String errcode="";
        // errcode is compared as text, so a numeric 0 in the reply becomes "0" through toString. A
        // reply without errcode throws a NullPointerException out of pullData, because this method
        // has no catch.
        errcode = mapTypes.get("errcode").toString();

        if(errcode.equals("0")){
            String department = mapTypes.get("department").toString();
            // Jackson maps each array element onto WeixinDepart, whose getters supply the id, the
            // names and the parentid used below.
            List<WeixinDepart> list = mapper.readValue(department, new TypeReference<List<WeixinDepart>>() {});//json转list集合
        if(list.size()>0){//部门数据
            String depid="";
            for(WeixinDepart depart : list){
                SysDepart sysDepart = new SysDepart();
                sysDepart.setId(depart.getId());
                sysDepart.setDepartName(depart.getName());
                sysDepart.setDepartNameEn(depart.getName_en());
                if(!depart.getParentid().equals("0")){
                    depid=depart.getParentid();
                }
                sysDepart.setParentId(depid);
                // pid is reset on every pass, so a top-level department (parentid "0") gives the
                // fill rule an empty parentId, while a child department passes its parent's id.
                String pid="";
                if(!depart.getParentid().equals("0")){
                    pid=depart.getParentid();
                }
                JSONObject formData = new JSONObject();
                formData.put("parentId", pid);
                // The org_num_role fill rule works from the parentId in formData. Element 0 of the
                // array it returns becomes the org code and element 1 the org type.
                String[] codeArray = (String[]) FillRuleUtil.executeRule("org_num_role", formData);
                sysDepart.setOrgCode(codeArray[0]);
                String orgType=codeArray[1];
                sysDepart.setOrgType(String.valueOf(orgType));
                sysDepart.setCreateTime(new Date());
                sysDepart.setDelFlag(CommonConstant.DEL_FLAG_0.toString());
                // Departments are saved one at a time in the order the API returned them; a failed
                // save is only counted, not retried.
                Boolean saved = sysDepartService.saveDepart(sysDepart);
                if(saved){
                    userCount++;
                }else{
                    userErrCount++;
                }
            }
        }
            msg=errcode;
        }else{
            msg=errcode;
        }
//返回同事接口，
         createDeptUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/list?access_token="+ UrlData.getToken()+"&department_id=1&fetch_child=1";
        String res = MyHttpUtils.httpPutRequestWithJson(createDeptUrl, headers,
                null);
        mapTypes = JSON.parseObject(res);
        errcode = mapTypes.get("errcode").toString();

        if(errcode.equals("0")) {
            String userlist = mapTypes.get("userlist").toString();
            List<WeixinUser> list = mapper.readValue(userlist, new TypeReference<List<WeixinUser>>() {});//json转list集合
            if(list.size()>0) {//同事数据
                for (WeixinUser weixinUser : list) {
                    String depids="";
                    SysUser sysUser = new SysUser();
                    sysUser.setId(weixinUser.getUserid());
                    sysUser.setRealname(weixinUser.getName());
                    // gender is parsed as an integer; a null or non-numeric value throws
                    // NumberFormatException out of pullData before any counts are returned.
                    sysUser.setSex(Integer.parseInt(weixinUser.getGender()));
                    sysUser.setEmail(weixinUser.getEmail());
                    sysUser.setPhone(weixinUser.getMobile());
                    sysUser.setDelFlag(Integer.parseInt(CommonConstant.DEL_FLAG_0.toString()));
                    sysUser.setStatus(CommonConstant.USER_UNFREEZE);
                    sysUser.setCreateTime(new Date());
                    // The post is set only when the directory gives a non-empty position and
                    // sysPositionMapper maps it to a non-empty value; otherwise it stays unset.
                    if(!"".equals(weixinUser.getPosition())&&weixinUser.getPosition()!=null){
                        String one = sysPositionMapper.getOne(weixinUser.getPosition());
                        if(!"".equals(one)&&one!=null) {
                            sysUser.setPost(one);
                        }
                    }

                    //保存部门和同事关联表
                    String[] department = weixinUser.getDepartment();
                    // Every department link is saved before the user is added. depids joins the
                    // ids with a trailing comma, e.g. departments 1 and 5 give "1,5,".
                    if (department.length > 0) {
                        for (String depId : department) {
                            SysUserDepart sysUserDepart = new SysUserDepart();
                            sysUserDepart.setUserId(weixinUser.getUserid());
                            sysUserDepart.setDepId(depId);
                            depids=depids+depId+",";
                            sysUserDepartService.saveUserDepart(sysUserDepart);
                        }
                    }
                    sysUser.setDepartIds(depids);
                    // The Boolean from sysUserService.add decides which counter is raised.
                    Boolean add = sysUserService.add(sysUser);
                    depids="";
                    if(add){
                        userCount++;
                    }else{
                        userErrCount++;
                    }
                  }

            }
            msg=errcode;
        }else{
            msg=errcode;
        }
        map.put("userCount",userCount);
        map.put("userErrCount",userErrCount);
        // The reported errCode comes from the user-list request, because the department request's
        // code was overwritten before this point.
        map.put("errCode",errcode);
        return map;
    }

    /**在职人员**/
    @Override
    public Map<String, Object> synchronizationWeixin(String id,String type,String typeGo) throws IOException, InterruptedException {
        // Wall-clock start for the elapsed time written to Datatb.
        long startTime = System.currentTimeMillis();
        int count=0;
        int errCount=0;
        List<SysUser> lit=new ArrayList<>();
        // Each local user becomes one FatureTest task on this 20-thread pool. The pool is shut
        // down after the latch wait, or after an exception has been caught.
        ExecutorService es = Executors.newFixedThreadPool(20); // 固定20线程的线程池
        Map<String, Object> map = Maps.newHashMap();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String token = UrlData.getToken();
            Map<String, Object> headers = Maps.newHashMap();
            headers.put("Content-Type", "application/json; charset=utf-8");

            Map<String, Object> params = Maps.newHashMap();
            // Every local user is processed, and the latch below gets one count per user.
            List<SysUser> list = sysUserService.list();
            List<String> idents =new ArrayList<>();
            List<Future>  resultList = new ArrayList<Future>();
            CountDownLatch latch= new CountDownLatch(list.size());
            if (list.size() > 0) {
                for (SysUser employee : list) {
                // idents gets one entry per department of the user: "1" when userIdentity is 2 and
                // "0" otherwise, so it lines up index by index with userDepart.
                List<String> userDepart = sysUserDepartService.getUserDepart(employee.getId());//获取用户部门
                    if(userDepart.size()>0){
                        for (String lst : userDepart ){
                            String userIdent ="0";
                            if(!"".equals(employee.getUserIdentity())&& employee.getUserIdentity()!=null
                                    && employee.getUserIdentity().intValue()==2){
                                userIdent = "1";
                            }
                            idents.add(userIdent);
                        }
                    }
                    // The task receives the user's fields, department list, idents and the shared
                    // latch. getSex() and getStatus() are dereferenced here, so a user with a null
                    // sex or status throws into the catch and no later user is submitted.
                    resultList.add(es.submit(new FatureTest(sysUserService,employee.getId(),employee.getRealname(),employee.getEgName(),employee.getPhone(),userDepart,employee.getPost(),employee.getSex().toString(),employee.getEmail(),employee.getTelephone(),employee.getStatus().toString(),idents,latch
                    )));
                    // A fresh list is created after each submission so the task keeps its own
                    // idents and the next user does not add to them.
                    idents =new ArrayList<>();
                }
                // Blocks until the latch, sized to the user count and handed to every task,
                // reaches zero; with no users the wait is skipped.
                latch.await();
            }
        } catch (Exception e) {
            // The failure is printed and swallowed, so the run record below is still written and
            // the map is still returned.
            e.printStackTrace();
        }
        es.shutdown();
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds become seconds as text, e.g. 2350 ms gives "2.35".
        Double elapsedSeconds = (double)(endTime - startTime)/1000;
        String elapsedTime = elapsedSeconds.toString();
        Datatb datatb = new Datatb();
        String state ="1";
        // The state is "0" when errCount is 0 and "1" otherwise.
        if(errCount==0){
            state="0";
        }
        datatb.setState(state);
        datatb.setId(id);
        datatb.setType(type);
        datatb.setTypeGo(typeGo);
        datatb.setDate(new Date());
        datatb.setTime(elapsedTime);
        // The run record is keyed on the caller's id, with type and typeGo copied through
        // unchanged.
        datatbService.saveData(datatb);
            System.out.println("程序总运行时间： " + (endTime - startTime)/1000.0 + "s" + (endTime - startTime) );
            map.put("count",count);
            map.put("errcount",errCount);
        return map;
    }

    /**考勤打卡数据**/
    @Override
    public Map<String, Object> synchronizationSign(String date,String id,String type,String typeGo) throws IOException, ParseException {
        long startTime = System.currentTimeMillis();
        int count=0;
        int errCount=0;
        Map<String, Object> map = Maps.newHashMap();
        String token =UrlData.getToken();
        Map<String, Object> headers = Maps.newHashMap();
        headers.put("Content-Type", "application/json; charset=utf-8");

        try {
            Map<String, Object> params = Maps.newHashMap();
            String createtUrl ="";
            List<WeixinSign> wxls = new ArrayList<>();
            // User ids come from the simplelist call. If that call fails, userIds stays empty and
            // the check-in queries still run with the empty list.
            createtUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/simplelist?access_token="+ token+"&department_id=1&fetch_child=1";//返回同事接口，
            String res = MyHttpUtils.httpPutRequestWithJson(createtUrl, headers,
                    null);
            Map mapTypes = null;
            mapTypes = JSON.parseObject(res);
            String errcode="";
            ObjectMapper mapper = new ObjectMapper();
            errcode = mapTypes.get("errcode").toString();
            List<String> userIds =new ArrayList<>();
            if(errcode.equals("0")) {
                String userlist = mapTypes.get("userlist").toString();
                List<WeixinUser> list = mapper.readValue(userlist, new TypeReference<List<WeixinUser>>() {});//json转list集合
                if(list.size()>0) {//同事数据
                    for (WeixinUser weixinUser : list) {
                        userIds.add(weixinUser.getUserid());
                    }
                }
            }


            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
            SimpleDateFormat sdf2= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // date is parsed as "yyyy-MM", and getActualMaximum gives that month's length, e.g.
            // 31, 30, 29 or 28.
            calendar.setTime(simpleDateFormat.parse(date));
            int actualMaximum = calendar.getActualMaximum(calendar.DAY_OF_MONTH);
            //月份天数不少于30天时分两段查询：1-29日和30日至月末
            if(actualMaximum>=30){
            String sDate="";
            String eDate = "";
            Date stDate = null;
            Date enDate = null;
            // For a 31-day month, the first window runs from day 01 00:00:00 to day 29 23:59:59.
            // Both ends are turned into epoch seconds by dividing getTime() by 1000, in the
            // server's default time zone.
            sDate = date+"-01 00:00:00";
            eDate = date+"-29 23:59:59";
            stDate=sdf2.parse(sDate);
            enDate=sdf2.parse(eDate);
            long startDate = stDate.getTime()/1000;
            long endDate =enDate.getTime()/1000;
            createtUrl = "https://qyapi.weixin.qq.com/cgi-bin/checkin/getcheckindata?access_token="+UrlData.getSignToken();
            // params is reused for the second window: put overwrites starttime and endtime, while
            // the data type and user list stay the same.
            params.put("opencheckindatatype","3");
            params.put("starttime",startDate);
            params.put("endtime",endDate);
            params.put("useridlist",userIds);
            String rows = MyHttpUtils.httpPostRequestWithJson(createtUrl, headers,
                    params);
            mapTypes = JSON.parseObject(rows);
            errcode = mapTypes.get("errcode").toString();
            // First-window records are buffered in wxls and saved only after the second window is
            // fetched. A non-zero errcode for either window just leaves that window's records out.
            if(errcode.equals("0")) {
                String checkindata = mapTypes.get("checkindata").toString();
                List<WeixinSign> list = mapper.readValue(checkindata, new TypeReference<List<WeixinSign>>() {});//json转list集合
                if(list.size()>0) {//打开数据
                    for(WeixinSign sign: list){
                        wxls.add(sign);
                    }
                }
            }

        sDate = date+"-30 00:00:00";
        // The end day is the month length, so a 30-day month gives a second window of day 30
        // alone, and a 31-day month covers days 30 and 31.
        eDate = date+"-"+actualMaximum+" 23:59:59";
        stDate=sdf2.parse(sDate);
        enDate=sdf2.parse(eDate);
        startDate = stDate.getTime()/1000;
        endDate =enDate.getTime()/1000;
        createtUrl = "https://qyapi.weixin.qq.com/cgi-bin/checkin/getcheckindata?access_token="+UrlData.getSignToken();
        params.put("opencheckindatatype","3");
        params.put("starttime",startDate);
        params.put("endtime",endDate);
        params.put("useridlist",userIds);
        String rows2 = MyHttpUtils.httpPostRequestWithJson(createtUrl, headers,
                params);
        mapTypes = JSON.parseObject(rows2);
        errcode = mapTypes.get("errcode").toString();
        if(errcode.equals("0")) {
            String checkindata = mapTypes.get("checkindata").toString();
            List<WeixinSign> list = mapper.readValue(checkindata, new TypeReference<List<WeixinSign>>() {
            });//json转list集合
            if (list.size() > 0) {//打开数据
                for (WeixinSign sign : list) {
                    wxls.add(sign);
                }
            }
        }
                if(wxls.size()>0) {//打开数据
                    for(WeixinSign signRecord:wxls) {
                        Attendance attendance = new Attendance();
                        attendance.setUserId(signRecord.getUserid());
                        attendance.setCheckinType(signRecord.getCheckin_type());
                        attendance.setExceptionType(signRecord.getException_type());
                        attendance.setLocationDetail(signRecord.getLocation_detail());
                        attendance.setNotes(signRecord.getNotes());
                        // checkin_time is in seconds; multiplying by 1000 gives the milliseconds
                        // Date expects, e.g. 3600 s becomes 3600000 ms.
                        long checkinSeconds = new Long(signRecord.getCheckin_time());//秒级时间戳
                        Date checkinDate = new Date(checkinSeconds * 1000);//毫秒级别时间戳
                        attendance.setUserDate(checkinDate);
                        // Each buffered record is saved individually, and saveAcctend's Boolean
                        // picks the counter.
                        Boolean saved = attendanceService.saveAcctend(attendance);
                        if(saved){
                            count++;
                        }else {
                            errCount++;
                        }
                    }
                }
              }else {
                    String sDate="";
                    String eDate = "";
                    Date stDate = null;
                    Date enDate = null;
                    // Months shorter than 30 days are fetched in one window from day 01 to the
                    // last day, and each record is saved as soon as the page is parsed.
                    sDate = date+"-01 00:00:00";
                    eDate = date+"-"+actualMaximum+" 23:59:59";
                    stDate=sdf2.parse(sDate);
                    enDate=sdf2.parse(eDate);
                    long startDate = stDate.getTime()/1000;
                    long endDate =enDate.getTime()/1000;
                createtUrl = "https://qyapi.weixin.qq.com/cgi-bin/checkin/getcheckindata?access_token="+UrlData.getSignToken();
                params.put("opencheckindatatype","3");
                params.put("starttime",startDate);
                params.put("endtime",endDate);
                params.put("useridlist",userIds);
                String rows = MyHttpUtils.httpPostRequestWithJson(createtUrl, headers,
                        params);
                mapTypes = JSON.parseObject(rows);
                errcode = mapTypes.get("errcode").toString();
                if(errcode.equals("0")) {
                    String checkindata = mapTypes.get("checkindata").toString();
                    List<WeixinSign> list = mapper.readValue(checkindata, new TypeReference<List<WeixinSign>>() {
                    });//json转list集合
                    if (list.size() > 0) {//打开数据
                        for (WeixinSign sign : list) {
                            Attendance attendance = new Attendance();
                            attendance.setUserId(sign.getUserid());
                            attendance.setCheckinType(sign.getCheckin_type());
                            attendance.setExceptionType(sign.getException_type());
                            attendance.setLocationDetail(sign.getLocation_detail());
                            attendance.setNotes(sign.getNotes());
                            long checkinSeconds = new Long(sign.getCheckin_time());//秒级时间戳
                            Date checkinDate = new Date(checkinSeconds * 1000);//毫秒级别时间戳
                            attendance.setUserDate(checkinDate);
                            Boolean saved = attendanceService.saveAcctend(attendance);
                            if(saved){
                                count++;
                            }else {
                                errCount++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception anywhere in the fetch or save steps stops the remaining records. The
            // counts reached so far are kept and reported.
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        Double elapsedSeconds = (double)(endTime - startTime)/1000;
        String elapsedTime = elapsedSeconds.toString();
        Datatb datatb = new Datatb();
        String state ="1";
        datatb.setId(id);

        if(errCount==0){
            state="0";
        }
        datatb.setState(state);
        datatb.setType(type);
        datatb.setTypeGo(typeGo);
        datatb.setDate(new Date());
        datatb.setTime(elapsedTime);
        datatbService.saveData(datatb);
        map.put("count",count);
        map.put("errCount",errCount);
        return map;
    }

    /**请假数据**/
    @Override
    public Map<String, Object> synchronizationVacation(String date,String id,String type,String typeGo) throws ParseException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        long startTime = System.currentTimeMillis();
        int count=0;
        int errCount=0;
        Map<String, Object> headers = Maps.newHashMap();//头部
        Map<String, Object> map = Maps.newHashMap();//返回
        List<String> list = new ArrayList<>();
        Map<String, Object> par = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
         Map<String, Object> params = Maps.newHashMap();//参数
        ObjectMapper mapper = new ObjectMapper();
        Map mapTypes = null;
        String errcode="";
        try{
            // Phase one fetches the user list, then requests the leave quota balances of each
            // user, using the vacation token.
            String createUrl ="https://qyapi.weixin.qq.com/cgi-bin/user/simplelist?access_token="+UrlData.getToken()+"&department_id=1&fetch_child=1";//返回同事接口，/*同事数据*/
            String user = MyHttpUtils.httpPutRequestWithJson(createUrl, headers, null);
            mapTypes = JSON.parseObject(user);
            errcode = mapTypes.get("errcode").toString();
            if(errcode.equals("0")) {
                List<WeixinUser> users = mapper.readValue(mapTypes.get("userlist").toString(), new TypeReference<List<WeixinUser>>() {});//json转list集合
                if(users.size()>0){
                    createUrl = "https://qyapi.weixin.qq.com/cgi-bin/oa/vacation/getuservacationquota?access_token="+UrlData.getVacationToken();//假期余额信息

                    // One map is reused for every quota request, and its userid is overwritten
                    // each time, so each request carries only the current user.
                    Map<String, Object> quotaParams = new HashMap<>();
                    for(WeixinUser weixinUser: users){
                        quotaParams.put("userid",weixinUser.getUserid());
                        String quotaResponse = MyHttpUtils.httpPostRequestWithJson(createUrl, headers,
                                quotaParams);
                        mapTypes = JSON.parseObject(quotaResponse);
                        errcode = mapTypes.get("errcode").toString();
                        if(errcode.equals("0")) {
                            List<ObjetVo> quotas = mapper.readValue(mapTypes.get("lists").toString(), new TypeReference<List<ObjetVo>>() {});//json转list集合
                            if(quotas.size()>0){
                                for(ObjetVo quota : quotas){
                                    // Only quota entries whose id is "1" or "4" are stored; other
                                    // leave types are skipped.
                                    if(quota.getId().equals("1")||quota.getId().equals("4")){
                                        long sumDays=0;
                                        long avDays=0;
                                        // Durations arrive in seconds and are cut to whole hours
                                        // by integer division, e.g. 28800 gives 8 and 5400 gives
                                        // 1. A value of "0" is not parsed and stays 0.
                                        if(!quota.getAssignduration().equals("0")){
                                            long sumDay = new Long(quota.getAssignduration());
                                            sumDays=sumDay/3600;
                                        }
                                        if(!quota.getLeftduration().equals("0")){
                                            long avDay = new Long(quota.getLeftduration());
                                            avDays=avDay/3600;
                                        }
                                        // Each quota becomes a head row. It gets a fresh
                                        // 32-character id (a random UUID without its dashes), the
                                        // name, the user id, total and remaining hours as strings,
                                        // and the quota id.
                                        Boolean saved = vacationService.saveVacationHead(UUID.randomUUID().toString().replace("-",""),quota.getVacationname(),weixinUser.getUserid(),sumDays+"",avDays+"",quota.getId());
                                        if(saved){
                                            count++;
                                        }else{
                                            errCount++;
                                        }
                                    }
                                 }
                                }
                        }

                    }
                }


            }
            // Phase two runs even when the user list failed. It asks for every approval from day
            // 01 00:00:00 to the last day 23:59:59 of date's month, e.g. days 1 to 28 for a
            // non-leap February.
            String sDate="";
            String eDate = "";
            Date stDate = null;
            Date enDate = null;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
            SimpleDateFormat sdf2= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            calendar.setTime(simpleDateFormat.parse(date));
            int actualMaximum = calendar.getActualMaximum(calendar.DAY_OF_MONTH);
            sDate = date+"-01 00:00:00";

            eDate = date+"-"+actualMaximum+" 23:59:59";
            stDate=sdf2.parse(sDate);
            enDate=sdf2.parse(eDate);
            long startDate = stDate.getTime()/1000;
            long endDate =enDate.getTime()/1000;
            createUrl = "https://qyapi.weixin.qq.com/cgi-bin/oa/getapprovalinfo?access_token="+ UrlData.getVacationToken();/*审批数据*/
            params.put("starttime",startDate);
            params.put("endtime",endDate);
            // Cursor 0 asks for the first page.
            params.put("cursor",0);
            params.put("size",100);//每页100条，多页时用游标继续获取
            String data = MyHttpUtils.httpPostRequestWithJson(createUrl, headers, params);
            // The whole reply is bound to WeixinApp, whose errcode, sp_no_list and next_cursor
            // drive the paging.
            WeixinApp weixinApp = JSONArray.parseObject(data, WeixinApp.class);
            if(weixinApp.getErrcode().equals("0")){
                if(weixinApp.getSp_no_list().length>0){
                    for(String ret :  weixinApp.getSp_no_list()){
                        list.add(ret);
                    }
                    // When a further page exists, dg adds it and all later pages to the same list
                    // before any approval detail is read.
                    if(!"".equals(weixinApp.getNext_cursor()) &&weixinApp.getNext_cursor()!=null) {
                        list = dg(weixinApp.getNext_cursor(), params, list, createUrl);
                    }
                 for (String spNo : list){
                    createUrl = "https://qyapi.weixin.qq.com/cgi-bin/oa/getapprovaldetail?access_token="+UrlData.getVacationToken();
                    // par is reused, and only sp_no changes from one approval to the next.
                    par.put("sp_no",spNo);
                    String res = MyHttpUtils.httpPostRequestWithJson(createUrl, headers, par);
                    mapTypes = JSON.parseObject(res);
                    errcode = mapTypes.get("errcode").toString();
                     if(errcode.equals("0")) {
                         Vacation vacation = new Vacation();
                         WeixinApproval weixinApproval = JSONArray.parseObject(mapTypes.get("info").toString(),WeixinApproval.class);
                         if(weixinApproval!=null){
                             vacation.setId(weixinApproval.getSp_no());
                             vacation.setState(weixinApproval.getSp_status());
                             // applyer is turned back into JSON text and parsed again so that its
                             // userid can be read.
                             String us = weixinApproval.getApplyer().toString();
                             mapTypes = JSON.parseObject(us);
                             vacation.setUserId(mapTypes.get("userid").toString());
                             List<Object> apply_data = weixinApproval.getApply_data();//假期数据总集合[{0},{1}]
                             // Only the first apply_data entry is read; its contents array holds
                             // the form controls.
                             String firstApplyData= apply_data.get(0).toString();//假期
                             mapTypes = JSON.parseObject(firstApplyData);
                             String contents = mapTypes.get("contents").toString();//控件集合
                             List<Map<String, Object>> controls = mapper.readValue(contents,  new TypeReference<List<Map<String, Object>>>(){});//json转list集合
                             for(Map control:controls){//在Vacation控件中取假期类型和时长
                                 Object controlType = control.get("control");
                                 // Only controls of type "Vacation" produce a saved leave row;
                                 // every other control type is passed over.
                                 if(controlType.equals("Vacation")){
                                     Map value = null;
                                     Map types = null;
                                     value=(Map)control.get("value");
                                     value = (Map)value.get("vacation");
                                     types = (Map)value.get("selector");
                                     List<Map> ty = (List<Map>)types.get("options");
                                     // The holiday type is the key of the first option in the
                                     // selector.
                                     vacation.setHolidayType(ty.get(0).get("key").toString());
                                     value=(Map)value.get("attendance");
                                     value=(Map)value.get("date_range");
                                     // new_begin and new_end are epoch seconds and become Dates
                                     // after multiplying by 1000.
                                     long beginSeconds = new Long(value.get("new_begin").toString());//开始时间时间戳
                                     Date beginDate = new Date(beginSeconds * 1000);//毫秒级别时间戳
                                     long endSeconds = new Long(value.get("new_end").toString());//结束时间时间戳
                                     Date EndDate = new Date(endSeconds * 1000);//毫秒级别时间戳
                                     vacation.setStartDate(beginDate);
                                     vacation.setEndDate(EndDate);

                                     // new_duration is in seconds and is cut to whole hours, e.g.
                                     // 12600 gives 3.
                                     long durationSeconds = new Long(value.get("new_duration").toString());
                                     long durationHours= durationSeconds/3600 ;  //秒数换算成小时数
                                     vacation.setHolidayCount(durationHours+"");

                                     // The head id is looked up by holiday type and user id. When
                                     // no head matches, it stays unset and the leave row is still
                                     // saved.
                                     String oneVacationHead = vacationMapper.getOneVacationHead(vacation.getHolidayType(), vacation.getUserId());
                                     if(!"".equals(oneVacationHead) && oneVacationHead!=null){
                                         vacation.setHeaderId(oneVacationHead);
                                     }
                                     Boolean saved = vacationService.saveVacation(vacation);

                                     if(saved){
                                         count++;
                                     }else{
                                         errCount++;
                                     }

                                 }
                             }
                         }
                    }
                }
            }
        }
        }catch (Exception e){
            // An exception ends both phases at that point. The run record is still written with
            // the counts reached so far.
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        Double elapsedSeconds = (double)(endTime - startTime)/1000;
        String elapsedTime = elapsedSeconds.toString();
        Datatb datatb = new Datatb();
        String state ="1";
        datatb.setId(id);

        if(errCount==0){
            state="0";
        }
        datatb.setState(state);
        datatb.setType(type);
        datatb.setTypeGo(typeGo);
        datatb.setDate(new Date());
        datatb.setTime(elapsedTime);
        datatbService.saveData(datatb);
        map.put("count",count);
        map.put("errCount",errCount);
        return map;
    }


   /**
    * Fetches the approval page for next_cursor, appends its sp_no values to list, and calls itself
    * while the reply carries a non-empty cursor, so the recursion depth equals the number of extra
    * pages. It writes each cursor into the caller's params map and returns the same list it was
    * given. Paging stops quietly on an empty cursor, a non-zero errcode or an empty page.
    */
   public List<String> dg(String next_cursor,Map<String, Object> params,List<String> list,String createUrl) throws IOException {
       ObjectMapper mapper = new ObjectMapper();
       Map<String, Object> headers = Maps.newHashMap();//头部
       headers.put("Content-Type", "application/json; charset=utf-8");
        if(!"".equals(next_cursor)){
          params.put("cursor",next_cursor);
             String res = MyHttpUtils.httpPostRequestWithJson(createUrl, headers, params);
             WeixinApp weixinApp = JSONArray.parseObject(res, WeixinApp.class);
         if(weixinApp.getErrcode().equals("0") && weixinApp.getSp_no_list().length>0){
             for(String spNo: weixinApp.getSp_no_list()){
                 list.add(spNo);
             }
             if(!"".equals(weixinApp.getNext_cursor()) && weixinApp.getNext_cursor() != null){
                 // The recursive result is not reassigned, because every level appends to the same
                 // list object.
                 dg(weixinApp.getNext_cursor(), params, list,createUrl);
             }

          }
        }
       return list;
   }

    /**
     * Copies every field declared on obj's own class, including private and static ones, into a
     * map from name to value; superclass fields are not included. A field whose read fails is
     * printed and left out, and the finished map is printed to standard output.
     */
    public Map<String, Object> getKeyAndValue(Object obj) {
        Map<String, Object> map = new HashMap<>();
        // 得到类对象
        Class userCla = (Class) obj.getClass();
        /* 得到类中的所有属性集合 */
        Field[] fs = userCla.getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            // setAccessible lets private fields be read; without it, f.get would throw
            // IllegalAccessException for them.
            f.setAccessible(true); // 设置些属性是可以访问的
            Object val = new Object();
            try {
                val = f.get(obj);
                // 得到此属性的值
                map.put(f.getName(), val);// 设置键值
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        System.out.println("单个对象的所有键值==反射==" + map.toString());
        return map;
    }
}
