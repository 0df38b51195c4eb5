// Stands in for the outside PKI sign-in service (its validateusertoken, queryusertoken, queryPerson and
// queryorg calls); a sign-in service is not rebuilt here. It accepts a call only with the application
// token of the setting pki.app-token, and a user token "idcard:positionCode:userName:orgCode", and
// answers from what that token holds.
package org.jeecg.modules.system.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jeecg.modules.system.vo.OrgVo;
import org.jeecg.modules.system.vo.PersonVo;
import org.jeecg.modules.system.vo.UserTokenVo;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PKILogin {

    @Value("${pki.app-token:}")
    private String appToken;

    private final Map<String, PersonVo> persons = new ConcurrentHashMap<>();

    /** The user token when both tokens are accepted, else null. */
    public String validateusertoken(String appToken, String userToken) {
        if (this.appToken.isEmpty() || !this.appToken.equals(appToken) || parts(userToken) == null) {
            return null;
        }
        return userToken;
    }

    public UserTokenVo queryusertoken(String userToken) {
        String[] p = parts(userToken);
        PersonVo person = new PersonVo();
        person.setIdcard(p[0]);
        person.setPositionCode(p[1]);
        person.setUserName(p[2]);
        person.setDutyCode(p[1]);
        person.setOrgCode(p[3]);
        persons.put(p[0], person);
        UserTokenVo vo = new UserTokenVo();
        vo.setId(p[0]);
        vo.setOrgCode(p[3]);
        return vo;
    }

    public PersonVo queryPerson(String id) {
        return persons.get(id);
    }

    /** The organisation of that code; its id is the code itself. */
    public OrgVo queryorg(String orgId, String orgCode) {
        OrgVo org = new OrgVo();
        org.setId(orgCode);
        org.setOrgCode(orgCode);
        return org;
    }

    private static String[] parts(String userToken) {
        if (userToken == null) {
            return null;
        }
        String[] p = userToken.split(":");
        if (p.length != 4) {
            return null;
        }
        for (String s : p) {
            if (s.isEmpty()) {
                return null;
            }
        }
        return p;
    }
}
