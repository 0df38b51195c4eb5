package org.jeecg.modules.online.desform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormVersion;

/**
 * <p>
 * 表单版本号 服务类
 * </p>
 */
public interface IDesignFormVersionService extends IService<DesignFormVersion> {
    /**
     * 根据表单编码和版本号查询版本快照
     *
     * @param desformCode 表单编码 或 ID
     * @param version     版本号
     * @return 版本快照
     */
    DesignFormVersion queryVersion(String desformCode, int version);

    /**
     * 创建表单版本
     *
     * @param desformCode 表单编码
     * @param remark      表单备注信息
     * @return 版本号
     */
    int createVersion(String desformCode, String remark);

    /**
     * 创建表单版本
     *
     * @param formInfo 表单
     * @param remark   表单备注信息
     * @return 版本号
     */
    int createVersion(DesignForm formInfo, String remark);

    /**
     * 生成最新的版本号
     *
     * @param desformCode 表单编码
     * @return 最新版本号
     */
    int nextVersionNum(String desformCode);

    /**
     * 如果之后一次修改的时间比最新版本的创建时间还晚，则版本号无更新必要
     *
     * @param desformCode 编码
     * @return 需要更新的版本号
     */
    Integer queryLatestVersionIfNoChange(String desformCode);

    /**
     * 批量删除表单版本
     *
     * @param desformCodes 编码
     * @return 删除成功
     */
    boolean removeByDesformCodes(Collection<String> desformCodes);

    /**
     * 回滚数据
     *
     * @param id 表单编码
     * @return 当前的表单
     */
    DesignForm rollback(String id);

}
