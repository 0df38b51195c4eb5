/*
 * MyBatis mapper that reads everything belonging to one app and writes such rows back in batches.
 * The reads cover menus, design forms, flows and their nodes, drag pages and their components,
 * dictionaries and permission settings. Methods with an annotation carry their SQL inline, and the
 * rest are bound to mapped statements by method name. Child tables are found through a subquery on
 * their parent's low_app_id or app_id, so children follow their parent rows without needing their
 * own app column. Most reads return raw column maps, which is the shape the insert methods take
 * back.
 */
package org.jeecg.modules.online.low.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.entity.LowAppMenu;

public interface ExportLowAppMapper {

    /**
     * 查询应用菜单
     *
     * @param appId
     * @return
     */
    @Select("select id,menu_name,menu_url,type,parent_id,icon_type,order_num,del_flag," +
            "desform_code,hide_flag,menu_note,add_button_label from low_app_menu where app_id = #{appId} and del_flag = '0' " +
            "order by parent_id,order_num asc")
    List<LowAppMenu> getAppMenuByAppId(@Param("appId") String appId);

    /**
     * Only an app that is not deleted (del_flag = 0) matches, so a deleted or unknown id yields
     * null.
     */
    @Select("select id,app_name,app_cover_img,app_label,icon_type,icon_back_color,app_note,star_status,maint_status,maint_status,open_status from low_app where id = #{id} and del_flag = 0")
    LowApp selectByIdAndDelFlag(@Param("id") String appId);

    /**
     * Selects all columns as a map per row, newest first, so the caller does not depend on a fixed
     * entity shape.
     */
    @Select("select * from design_form where low_app_id=#{lowAppId} order by create_time desc")
    List<Map<String,Object>> getDesignFormByAppId(@Param("lowAppId") String lowAppId);

    @Select("select * from ext_act_process where low_app_id=#{lowAppId} order by create_time desc")
    List<Map<String,Object>> getFlowListByAppId(@Param("lowAppId") String lowAppId);

    /**
     * Nodes of all the app's flows come back in one list, linked to their flow only through
     * process_id.
     */
    @Select("select * from ext_act_process_node where process_id in (select id from ext_act_process where low_app_id=#{lowAppId} order by create_time desc)")
    List<Map<String,Object>> getFlowNodeListByAppId(@Param("lowAppId") String lowAppId);

    @Select("select * from ext_act_process_form where process_id in (select id from ext_act_process where low_app_id=#{lowAppId} order by create_time desc)")
    List<Map<String,Object>> getFlowFormListByAppId(@Param("lowAppId") String lowAppId);

    @Select("select * from ext_act_process_node_auth where process_id in (select id from ext_act_process where low_app_id=#{lowAppId} order by create_time desc)")
    List<Map<String,Object>> getFlowNodeAuthListByAppId(@Param("lowAppId") String lowAppId);

    @Select("select * from ext_act_process_node_deploy where process_id in (select id from ext_act_process where low_app_id=#{lowAppId} order by create_time desc)")
    List<Map<String,Object>> getFlowNodeDeployListByAppId(@Param("lowAppId") String lowAppId);

    /**
     * Only the listed drag page columns are copied, not every column of onl_drag_page.
     */
    @Select("select id,name,path,design_type,template,iz_template,style,type from onl_drag_page where low_app_id=#{lowAppId} order by create_time desc")
    List<Map<String,Object>> getDragListByAppId(@Param("lowAppId") String lowAppId);

    /**
     * Components are found through the app's drag page ids, so the component table needs no app
     * column of its own.
     */
    @Select("select id,page_Id,component,config from onl_drag_page_comp where page_id in (select id from onl_drag_page where low_app_id=#{lowAppId} order by create_time desc)")
    List<Map<String,Object>> getDragComponentListByAppId(@Param("lowAppId") String lowAppId);

    @Select("select id,dict_name,dict_code,del_flag,type from sys_dict where low_app_id=#{lowAppId} order by create_time desc")
    List<Map<String,Object>> getDictListByAppId(@Param("lowAppId") String lowAppId);

    /**
     * Dictionary items are reached through the app's dictionaries, keyed by dict_id.
     */
    @Select("select id,dict_id,item_color,item_text,item_value,sort_order,status from sys_dict_item where dict_id in (select id from sys_dict where low_app_id=#{lowAppId} order by create_time desc)")
    List<Map<String,Object>> getDictItemByAppId(@Param("lowAppId") String lowAppId);

    /**
     * Takes rows as column maps, such as those returned by getDesignFormByAppId, and inserts them
     * as one batch.
     */
    void insertDesignForm(@Param("designFormList") List<Map<String,Object>> designFormList);

    void insertDragBatch(@Param("dragList") List<Map<String,Object>> dragList);

    void insertDragComponentBatch(@Param("dragCompList") List<Map<String,Object>> dragCompList);

    void insertDictBatch(@Param("dictList") List<Map<String,Object>> dictList);

    void insertDictItemBatch(@Param("dictItemList") List<Map<String,Object>> dictItemList);

    void insertFlowBatch(@Param("flowList") List<Map<String,Object>> flowList);

    void insertFlowNodeBatch(@Param("flowNodeList") List<Map<String,Object>> flowNodeList);

    void insertFlowFormBatch(@Param("flowFormList") List<Map<String,Object>> flowFormList);

    /**
     * Takes the node deploy rows read by getFlowNodeDeployListByAppId in the same map form.
     */
    void insertFlowNodeDeploy(@Param("flowNodeDeployList") List<Map<String,Object>> flowNodeDeployList);

    void insertFlowNodeAuth(@Param("flowNodeAuthList") List<Map<String,Object>> flowNodeAuthList);

    /**
     * Despite its name, the argument is a list of drag page ids, matching the parent side of the
     * component rows.
     */
    List<Map<String,Object>> getDragComponentListByDragCompIdList(@Param("dragIdList") List<String> dragIdList);

    /**
     * There is no delete-flag condition here, so every role row of the app is returned.
     */
    @Select("select id,create_by,create_time,name,description,auth_mode,app_id,tenant_id,code,order_num from low_app_auth_role where app_id = #{appId}")
    List<LowAppAuthRole> getLowAppAuthRole(@Param("appId") String appId);

    List<LowAppAuthRoleUser> getLowAppAuthUserRole(@Param("appId") String appId);

    List<LowAppAuthForm> getLowAppAuthForm(@Param("appId") String appId);

    List<LowAppAuthField> getLowAppAuthFormField(@Param("appId") String appId);

    List<LowAppAuthOperation> getLowAppAuthFormOperation(@Param("appId") String appId);

    List<LowAppAuthRecord> getLowAppAuthFormRecord(@Param("appId") String appId);

    /**
     * A result of 0 means no dictionary with that id exists yet, which a caller can check before
     * calling insertDict.
     */
    @Select("select count(1) from sys_dict where id = #{dictId}")
    long selectDictCountByDictId(@Param("dictId") String dictId);

    void insertDict(@Param("dict") Map<String, Object> dict);
}
