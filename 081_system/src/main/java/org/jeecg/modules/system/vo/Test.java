/*
 * Runnable form of the same single-user sync: it resolves the post name, builds the JSON body and
 * checks user/get. It then posts to update when that reply's errcode is "0" and to create
 * otherwise. It returns nothing and has no latch, so its only output is the success and error
 * counts printed to standard out.
 */
package org.jeecg.modules.system.vo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.MyHttpUtils;
import org.jeecg.modules.system.util.UrlData;

public class Test implements Runnable {


    private ISysUserService sysUserService;

    private String id;
    // 姓名
    private String realName;
    // 英文名
    private String egName;
    // 手机
    private String Phone;
    // 部门
    private List<String> userDepart;
    // 职位
    private String postName;
    //性别
    private String sex;
    // 邮箱
    private String Email;
    //座机
    private String Telephone;
    //状态
    private String Status;
    // 任职
    private List<String> idents;

    /**
     * Set only by the one-argument constructor; run never reads it.
     */
    private List<SysUser> sysUsers;

    /**
     * Leaves sysUserService and all user fields null. run on such an instance skips the post
     * lookup, because postName is null, and sends null values for the other fields.
     */
    public Test(List<SysUser> sysUsers){
        this.sysUsers = sysUsers;
    }

    public Test(ISysUserService sysUserService, String id, String realName, String egName, String phone,
                List<String> userDepart, String postName, String sex, String email, String telephone, String status,
                List<String> idents) {
        this.sysUserService = sysUserService;
        this.id = id;
        this.realName = realName;
        this.egName = egName;
        this.Phone = phone;
        this.userDepart = userDepart;
        this.postName = postName;
        this.sex = sex;
        this.Email = email;
        this.Telephone = telephone;
        this.Status = status;
        this.idents = idents;
    }

    /**
     * Checked exceptions escape run without being declared. Nothing catches them here, so a failed
     * request or a missing errcode ends the task before the print.
     */
    @SneakyThrows
    @Override
    public void run() {
        // Both counters are locals reset on each run, and only one save happens per run. They
        // therefore finish as 1 and 0 on success, or 0 and 1 on failure.
        int count = 0;
        int errCount = 0;
        String token = UrlData.getToken();
        Map<String, Object> headers = Maps.newHashMap();
        headers.put("Content-Type", "application/json; charset=utf-8");
        Map<String, Object> params = Maps.newHashMap();
        String post = "";
        // The post lookup runs only for a non-empty postName; otherwise position is sent as "".
        if (postName != null && !postName.equals("")) {
            post = sysUserService.getPostName(postName);
        } else {
            post = "";
        }
        params.put("userid", id);
        params.put("name", realName);
        params.put("alias", egName);
        params.put("mobile", Phone);
        params.put("department", userDepart);
        params.put("position", post);
        params.put("gender", sex);
        params.put("email", Email);
        params.put("telephone", Telephone);
        params.put("enable", Status);
        params.put("is_leader_in_dept", idents);
        String userUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/get?access_token=" + token + "&userid=" + id;
        // Any errcode other than "0" from this lookup, not just user-not-found, sends the save to
        // create.
        String res = MyHttpUtils.httpPutRequestWithJson(userUrl, headers, null);
        Map mapTypes = null;
        mapTypes = JSON.parseObject(res);
        String errcode = "";
        errcode = mapTypes.get("errcode").toString();
        if (errcode.equals("0")) {
            userUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/update?access_token=" + token + "";
        } else {
            userUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/create?access_token=" + token + "";
        }
        String saveResponse = MyHttpUtils.httpPostRequestWithJson(userUrl, headers, params);
        mapTypes = JSON.parseObject(saveResponse);
        errcode = mapTypes.get("errcode").toString();
        if (errcode.equals("0")) {
            count++;
        } else {
            errCount++;
        }
        // The "" forces string concatenation rather than addition, so a success prints "10" and a
        // failure prints "01".
        System.out.println(count + "" + errCount);
    }
}
