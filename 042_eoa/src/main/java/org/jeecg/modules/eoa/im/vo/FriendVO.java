/*
 * Bundles a list of chat users under an id, groupidx and groupname.
 */
package org.jeecg.modules.eoa.im.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;

@Data
public class FriendVO {

    private String id;

    private String groupidx;

    private String groupname;

    private List<EoaChatUser> list;

}
