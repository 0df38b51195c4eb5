/*
 * String constants shared by the IM module: session type codes, group roles, chat types, online
 * states, message content kinds and categories, and socket event names. The controller matches
 * request parameters and stored message fields against TYPE_FRIEND, TYPE_GROUP and MSG_CHAT with
 * equals, so changing one of these values changes which branch those checks take; the stored and
 * sent data must use the same literal text.
 */
package org.jeecg.modules.eoa.im.constant;

public class ChatConstants {

    /**
     * Session types are kept as the strings "1" and "2", so they must be compared as text and not
     * as numbers.
     */
    public static final String SESSION_TYPE_ONE = "1";

    public static final String SESSION_TYPE_TWO ="2";

    /**
     * Role names for a member's place in a group, stored and compared as plain lowercase strings.
     */
    public static final String ROLE_LEADER = "leader";

    public static final String ROLE_ADMIN = "admin";

    public static final String ROLE_MEMBER = "member";

     /** 聊天 */
     public static final String CATEGORY_CHAT = "chat";

     /** 单聊 */
     public static final String TYPE_FRIEND = "friend";

     /** 群聊 */
     public static final String TYPE_GROUP = "group";

     /** 讨论组 */
     public static final String TYPE_DISCUSSION = "discussion";


     /** 离线 */
     public static final String STATUS_OFFLINE = "offline";

     /** 在线 */
     public static final String STATUS_ONLINE = "online";

     /** 撤回消息 */
     public static final String ACTION_REVOKE = "revoke";


     /** 图片 */
     public static final String CONTENT_IMAGE = "image";

     /** 文件 */
     public static final String CONTENT_FILE = "file";

     /** 语音 */
     public static final String CONTENT_VOICE = "voice";

     /** 系统消息 */
     public static final String CONTENT_SYSTEM_MESSAGE = "systemMessage";


     /** 系统通知 */
     public static final String CATEGORY_SYSTEM_NOTICE = "systemNotice";

     /** 文件 */
     public static final String CATEGORY_FILE = "file";

     /**
      * The EVENT_* values from here down name socket events, and the client must send and expect
      * exactly these strings.
      */
     public static final String EVENT_PING = "ping";

    /**
     * An offline message whose msgType equals this value is rebuilt into a full chat payload when
     * it is delivered, and every other msgType is replayed as it was stored.
     */
    public static final String MSG_CHAT = "chatMessage";

    public static final String EVENT_CHAT_TALK = "event_chat_talk";

    public static final String EVENT_TALK_REVOKE = "event_talk_revoke";

    public static final String EVENT_CHAT_ADD_LIST = "event_chat_add_list";

    public static final String EVENT_CHAT_DELETE_LIST = "event_chat_delete_list";

    public static final String EVENT_CHAT_UPDATE_LIST = "event_chat_update_list";

    public static final String EVENT_CHAT_ONLINE = "event_chat_online";

    public static final String EVENT_CHAT_ADD_DIALOGUE = "event_chat_add_dialogue";

    public static final String OPAQUE_TOKEN = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF93LsD35E78vWkmcUpSlRihIUX2Q+f5NM03fLzbT1eBerPMI5kTgf5a6JY/0fIQ+CvJ48V3tqtbdr+Im4L3rbhnSNwME1B+1yrbLeAWkMuO0Zw==";

    public static final String EVENT_CONNECT = "connect";

    public static final String EVENT_HEARTBEAT = "heartbeat";

    public static final String CATEGORY_SYSTEM = "system";

}
