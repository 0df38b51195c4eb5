package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.DesformAuthGroupVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;

/**
 * @Description: 自定义表单权限
 */
public interface IDesignFormAuthService extends IService<DesignFormAuth> {

    /**
     * 查询所有权限
     *
     * @param desformCode
     * @param hasFuncAuth 是否使用授权按钮
     * @return
     */
    List<DesignFormAuth> queryByCode(String desformCode, boolean hasFuncAuth);


    /**
     * 查询所有权限
     *
     * @param desformCode
     * @param userId      用户id
     * @param hasFuncAuth 是否使用授权按钮
     * @param simple      true-只返回权限的关键字段  false-返回完整的字段
     * @return
     */
    List<DesignFormAuth> queryByCode(String desformCode, String userId, boolean hasFuncAuth, boolean simple);

    /**
     * 根据表单编码查询下面的权限数据，处理为vo
     *
     * @param desformCode 表单编码
     * @return 数据列表
     */
    List<DesformAuthGroupVo> queryByCodeMerge(String desformCode);

    /**
     * 根据表单编码查询下面的权限
     *
     * @param desformCode 表单编码
     * @return 数据列表
     */
    List<DesignFormAuth> queryByCode(String desformCode);


    /**
     * 根据表单编码和权限类型查询权限集合
     *
     * @param desformCode
     * @param type        权限类型
     * @return
     */
    List<DesignFormAuth> queryByCodeAndAuthComKey(String desformCode, String type);

    /**
     * 根据task_id及业务标识获取权限设定
     *
     * @param desformCode 表单编码
     * @param taskId      taskId
     * @return 获取到的权限
     */
    List<DesignFormAuth> queryByTaskId(String desformCode, String taskId);

    /**
     * 批量更新表单权限
     *
     * @param authList
     * @return
     */
    boolean updateBatch(List<DesignFormAuth> authList);

    /**
     * 清除临时授权
     *
     * @param desformCode
     * @return
     */
    boolean deleteTempAuth(String desformCode);

    /**
     * 根据表单编码和相关的人员信息获取。主要是为了处理前端的auth-panel
     *
     * @param exp
     * @return
     */
    JSONObject getUserInfoByUsername(String exp);

    /**
     * 初始化权限数据
     *
     * @param designFormAuth 权限对象
     * @return 初始化结果
     */
    boolean initialAuthInfo(DesignFormAuth designFormAuth);

    /**
     * 解析权限表达式
     *
     * @param designFormAuth
     * @return
     */
    List<DesignFormAuth> parseAuths(DesignFormAuth designFormAuth);

    /**
     * 判断传入的权限类型是否合法
     *
     * @param permissionType
     * @return
     */
    boolean checkPermissionType(String permissionType);

    /**
     * 分页列表查询
     *
     * @param pageNo
     * @param pageSize
     * @param wrapper
     * @return
     */
    IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> wrapper);

    /**
     * 根据权限类型添加权限
     *
     * @param designFormAuth
     * @param permissionType
     * @return
     */
    boolean addAuthByPermissionType(DesignFormAuth designFormAuth, String permissionType);

    /**
     * 根据权限类型编辑权限
     *
     * @param designFormAuth
     * @param permissionType
     * @return
     */
    boolean editAuthByPermissionType(DesignFormAuth designFormAuth, String permissionType);

    /**
     * 参数有两个，一个是表单编码，还有一个是用户名
     * 这个接口的功能：通过参数设计：最终要拿到某个表单对某个人所有的数据权限
     *
     * @param desformCode 表单编码
     * @param username    用户名
     * @return
     */
    JSONObject queryButtonsAuth(String desformCode, String username);


    /**
     * 封装操作权限
     *
     * @param desformCode 表单编码
     * @return
     */
    void queryDataAuth(String desformCode, String username,
                       QueryWrapper<DesignFormData> queryWrapper,
                       DesformSuperQuery superQuery);

    /**
     * 构建数据高级查询参数
     *
     * @param desformCode 表单编码
     * @return 高级查询参数
     */
    DesformSuperQuery queryAuthData(String desformCode, String username);

    /**
     * 添加一条权限信息
     *
     * @param desformCode    表单编码
     * @param permissionType 权限类型
     * @param designFormAuth 权限数据
     * @param taskId         taskId
     * @return 处理结果
     */
    Result buildResultByPermissionType(String desformCode, String permissionType, DesignFormAuth designFormAuth,
                                       String username, String taskId, HttpServletRequest req);

    /**
     * 数据字段权限做查询
     *
     * @param wrapper        权限查询条件
     * @param desformCode    表单编码
     * @param username       用户名
     * @param permissionType 权限类型，此处为数据字段
     */
    Result buildDataFieldResult(QueryWrapper<DesignFormAuth> wrapper, String desformCode,
                                String username, PermissionTypeEnum permissionType);


    /**
     * 按钮权限做查询
     *
     * @param wrapper     权限查询条件
     * @param desformCode 表单编码
     * @param username    用户名
     */
    Result buildButtonResult(QueryWrapper<DesignFormAuth> wrapper, String desformCode, String username);


    /**
     * 构造权限查询范围
     *
     * @param wrapper
     * @return
     */
    QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> wrapper, String desformCode, String username);

    /**
     * 根据表单编码删除权限设定
     *
     * @param desformCode
     * @return
     */
    boolean removeByCode(String desformCode);
}
