/*
 * Pushes one user's profile to the qyapi.weixin.qq.com user endpoints as a task run on another
 * thread. call fetches a token, resolves the post name through sysUserService and builds the JSON
 * body from the constructor fields. It then asks user/get whether the userid exists, and posts the
 * same body to update or create depending on the reply. The shared CountDownLatch is counted down
 * once per call, whatever the outcome, so a caller can wait for a batch of these tasks.
 */
package org.jeecg.modules.system.vo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.MyHttpUtils;
import org.jeecg.modules.system.util.UrlData;

/**
 * Raw Callable, so call returns Object: "0" when the save reply's errcode is "0", "1" for any
 * other errcode, and null when an exception occurs.
 */
public class FatureTest implements Callable {

    /**
     * orderId and data are set only by the second constructor, and call never reads them.
     */
    private String orderId;
    private Object data;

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

    private List<SysUser> sysUsers;


    /**
     * The caller owns this latch; the finally block counts it down exactly once per call,
     * including when an exception is thrown.
     */
    private CountDownLatch countDownLatch;


    public FatureTest(ISysUserService sysUserService, String id, String realName, String egName, String phone,
                      List<String> userDepart, String postName, String sex, String email, String telephone, String status,
                      List<String> idents, CountDownLatch countDownLatch) {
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
        this.countDownLatch = countDownLatch;
    }

    /**
     * Sets only the order fields and the latch; sysUserService and every user field stay null.
     */
    public FatureTest(String orderId, Object data, CountDownLatch countDownLatch) {
        this.orderId = orderId;
        this.data = data;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public Object call() {
        try {
            // Stays "0" unless the save reply carries a non-zero errcode.
            String count = "0";
            String token = UrlData.getToken();
            Map<String, Object> headers = Maps.newHashMap();
            headers.put("Content-Type", "application/json; charset=utf-8");
            Map<String, Object> params = Maps.newHashMap();
            String post = "";
            // The post lookup runs only for a non-empty postName; otherwise position is sent as
            // "".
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
            // The existence check goes through the PUT helper with no body. A reply errcode of "0"
            // routes the save to update; any other value routes it to create.
            String res = MyHttpUtils.httpPutRequestWithJson(userUrl, headers, null);
            Map mapTypes = null;
            mapTypes = JSON.parseObject(res);
            String errcode = "";
            // If the reply has no errcode key, get returns null and toString throws, which lands
            // in the catch below.
            errcode = mapTypes.get("errcode").toString();
            if (errcode.equals("0")) {
                userUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/update?access_token=" + token + "";
            } else {
                userUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/create?access_token=" + token + "";
            }
            // The same params map is sent for both update and create.
            String saveResponse = MyHttpUtils.httpPostRequestWithJson(userUrl, headers, params);
            mapTypes = JSON.parseObject(saveResponse);
            errcode = mapTypes.get("errcode").toString();
            if (!errcode.equals("0")) {
                count = "1";
            }

            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            countDownLatch.countDown();
        }

    }
}
