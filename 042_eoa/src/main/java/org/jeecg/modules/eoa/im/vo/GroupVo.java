/*
 * Pairs a group id, groupname and avatar with a list of chat users.
 */
package org.jeecg.modules.eoa.im.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;

@Data
public class GroupVo {

    private String id;

    private String groupname;

    private String avatar;

    private List<EoaChatUser> list;

}
