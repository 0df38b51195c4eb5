package org.jeecg.modules.documents.letterDeposit.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDeposit;
import org.jeecg.modules.documents.letterDeposit.entity.VO.SyPreAssembledPackingListVo;

/**
 * @Description: 预托书
 */
public interface ISyLetterDepositService extends IService<SyLetterDeposit> {

    /**
     * 预托书列表
     * @param page
     * @param queryWrapper
     * @return
     */
    IPage<SyLetterDeposit> querySyLetterDeposit(IPage<SyLetterDeposit> page,
                                                QueryWrapper<SyLetterDeposit> queryWrapper);
    /**
     * 委托单选择按钮
     * @param page
     * @param queryWrapper
     * @return
     */
    IPage<SyPreAssembledPackingListVo> querySyPreAssembledPackingList(IPage<SyPreAssembledPackingListVo> page,
                                                                      QueryWrapper<SyPreAssembledPackingListVo>queryWrapper);

    /**
     * 新增预托书
     * @param syLetterDeposit
     */
    SyLetterDeposit syLetterDepositAdd(SyLetterDeposit syLetterDeposit);
    /**
     * 编辑预托书
     * @param syLetterDeposit
     */
    SyLetterDeposit syLetterDepositEdit(SyLetterDeposit syLetterDeposit);
    /**
     * 单证提交
     * @param id
     */
    int syLetterDepositSubmit(String id,String type);
    /**预托书子表删除
     * @param letterId
     */
    void syLetterDepositItemDelete(String letterId);
    /**
     * 删除预托书
     * @param id
     * @return
     */
    int syLetterDepositDelete(String id);

    /**
     * 预托书选择合单装箱单按钮
     * @param page
     * @param queryWrapper
     * @return
     */
    IPage<SyPreAssembledPackingListVo> mergeSyPreAssembledPackingList(IPage<SyPreAssembledPackingListVo> page,
                                                                      QueryWrapper<SyPreAssembledPackingListVo> queryWrapper);
}
