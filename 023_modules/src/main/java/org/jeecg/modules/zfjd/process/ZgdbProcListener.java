/*
 * Process listener for the supervision and rectification flow. Each public method takes a
 * DelegateExecution and reads the record id from process variables. It then loads the
 * TAB_ZFJD_ZGDB_PROC row through the mapper, fills in units, numbers, times and deadlines, writes
 * the row back and copies unit codes and levels into process variables. start must run first,
 * because getDepartParent reads the SHDW variables it sets and zgtzs reads the issuing unit code
 * it stores. setHcfksj and setZgfksj only stamp the current time on the row.
 */
package org.jeecg.modules.zfjd.process;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.boot.starter.lock.annotation.JLock;
import org.jeecg.boot.starter.lock.enums.LockModel;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.system.service.ISysConfigService;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.zfjd.entity.TabZfjdZgdbProc;
import org.jeecg.modules.zfjd.mapper.TabZfjdZgdbProcMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * 督办整改书办结流程监听器，流程中与数据库交互相关的操作在这里进行，
 */
@RefreshScope
@Service("zgdbProcListener")
public class ZgdbProcListener {
    private final static Logger log = LoggerFactory.getLogger(ZgdbProcListener.class);

    // 下发类型的变量名称
    private static final String XFLX = "xflx";
    // 下发类型：发起人手动选择
    private static final String XFLX_MANUAL = "01";
    // 下发类型：系统根据责任单位自动配置
    private static final String XFLX_SYSTEM = "02";

    // 下发单位的变量名
    private static final String XFDWBH = "xfdwbh";
    /**
     * Names ending in BH carry a unit's department code and names ending in CJ carry its level.
     * start sets all six variables, and later steps rewrite only the SHDW pair.
     */
    private static final String XFDWCJ = "xfdwcj";
    // 责任单位的变量名
    private static final String ZRDWBH = "zrdwbh";
    private static final String ZRDWCJ = "zrdwcj";
    // 审核单位的变量名
    private static final String SHDWBH = "shdwbh";
    private static final String SHDWCJ = "shdwcj";

    @Autowired
    private ISysConfigService sysConfigService;

    /**
     * 反馈期限（小时），来自配置系统
     */
    @Value(value = "${zfjd.zgdb.fkqx:72}")
    private Integer fkqx;
    /**
     * 整改期限（小时），来自配置系统
     */
    @Value(value = "${zfjd.zgdb.zgqx:72}")
    private Integer zgqx;
    /**
     * 下发单位处理规则
     */
    @Value(value = "${zfjd.zgdb.xfdwcl:root}")
    private String xfdwcl;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    private ISysDepartService sysDepartService;

    @Autowired
    private ISysUserService sysUserService;

    @Autowired
    private TabZfjdZgdbProcMapper zgdbProcMapper;

    @Autowired
    IExtActProcessService extActProcessService;

    @Autowired
    private RedisUtil redisUtil;
    
    /**
     * 获取TAB_ZFJD_ZGDB_PROC表ID
     * ID来自online的表单。在流程设计中获取，如果是第三方项目调用流程，在调用时传参。
     * @param execution
     * @return
     */
    private String getId(DelegateExecution execution) {
        // Tries the variable "id" first, then "online_form_id", and treats blank text as missing.
        // When neither is set it returns null, and the callers in this class pass that result to
        // the mapper unchecked.
        String id = execution.getVariable("id", String.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }
        // 表单设计器的id
        id = execution.getVariable("online_form_id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }
        log.warn("获取ID失败。");
        return null;
    }

    /**
     * 督办整改书办结流程启动环节，主要根据责任单位，通过组织结构自动生成下发单位、审核单位
     * @param execution
     */
    @JLock(lockKey = "zgdb:dbdbh", expireSeconds = 5000, waitTime = 60000, lockModel = LockModel.FAIR)
    public void start(DelegateExecution execution) {
        // The JLock on zgdb:dbdbh is held for the whole method, which covers reading the yearly
        // count and writing the new supervision number. The order is: load the row, resolve the
        // units, build the number, set the deadline, update the row, clear the feedback times,
        // then set the variables.
        String id = getId(execution);
        String xflx = execution.getVariable(XFLX, String.class);
        log.info("整改督办流程启动监听器:{}, ID:{}, 下发类型:{}, variables:{}", execution.getEventName(), id, xflx, execution.getVariables());

        // The row must already exist for this id, because the next line calls a setter on the
        // result.
        TabZfjdZgdbProc tabZfjdZgdbProc = zgdbProcMapper.selectById(id);
        tabZfjdZgdbProc.setProcessInstId(execution.getProcessInstanceId());

        // 点位的责任单位，下发单位，审核单位默认为责任单位
        SysDepartModel zrdw = sysBaseAPI.selectAllByDepartCode(tabZfjdZgdbProc.getZrdwbh());

        // 根据流程界面选择的下发类型，如果是01，表示人工选择，则根据流程变量applyUserId自动生成下发单位，
        // 否则表示根据系统配置自动选择，则根据责任单位查找上级单位作为下发单位
        SysDepartModel xfdw;
        // Only the exact string "01" takes the manual branch. The value "02", a null or any other
        // value uses the system rule.
        if (XFLX_MANUAL.equals(xflx)) {
            // 手工选择，需要根据流程变量的applyUserId获得下发单位
            String applyUserId = execution.getVariable(WorkFlowGlobals.APPLY_USER_ID, String.class);
            // A null result means the applicant has no department, and the exception aborts the
            // start.
            xfdw = getXfdwByApplyUserId(applyUserId);
            if (xfdw == null) {
                log.warn("发起人单位为空:{}", applyUserId);
                throw new JeecgBootException("发起人单位为空");
            }
        } else {
            // 系统选择，根据系统配置的规则选择
            xfdw = getXfdwBySystem(zrdw);
        }
        // xfdw cannot be null here. The manual branch throws on null and getXfdwBySystem falls
        // back to the responsible unit.
        log.info("设置下发单位信息，编号:{}, 名称:{}, 层级:{}", xfdw.getDepartCode(), xfdw.getDepartName(), xfdw.getLevel());

        tabZfjdZgdbProc.setXfdwbh(xfdw.getDepartCode());
        tabZfjdZgdbProc.setXfdwmc(xfdw.getDepartName());
        tabZfjdZgdbProc.setXfdwcj(xfdw.getLevel());

        // 下发的责任单位，审核单位为默认责任单位
        tabZfjdZgdbProc.setZrdwbh(zrdw.getDepartCode());
        tabZfjdZgdbProc.setZrdwmc(zrdw.getDepartName());
        tabZfjdZgdbProc.setZrdwcj(zrdw.getLevel());
        // The reviewing unit starts out equal to the responsible unit. getDepartParent later moves
        // it up one level, and zgtzs sets it back.
        tabZfjdZgdbProc.setShdwbh(zrdw.getDepartCode());
        tabZfjdZgdbProc.setShdwmc(zrdw.getDepartName());
        tabZfjdZgdbProc.setShdwcj(zrdw.getLevel());

        // 生成督办编号，ZY法督[YYYY]_0001号，其中法督中的ZY代表下发单位的简称，需要查部门。
        String addr = xfdw.getDepartNameAbbr();
        // 使用当前年份进行编号
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The sequence number is the count returned for the current year plus one. For example, if
        // 41 records are counted, num becomes 42.
        int num = 1 + zgdbProcMapper.selectDbdCount(year);
        // %04d pads the number to four digits, so 42 becomes 0042 and abbreviation XY gives
        // XY法督[year]_0042号. From 10000 onward the number simply gets wider.
        String dbdbh = String.format("%s法督[%d]_%04d号", addr, year, num);
        log.info("生成督办单编号:{}", dbdbh);

        // A single timestamp feeds dbsj, xfsj and the deadline, so all three match exactly.
        Date now = new Date();
        Integer fkqx;
        tabZfjdZgdbProc.setDbdbh(dbdbh);
        // 反馈期限使用配置的值，未配置则使用默认值
        if (tabZfjdZgdbProc.getFkqx() == null) {
            // A fkqx value already on the row wins. Otherwise the config key is used, and failing
            // that the property default of 72 hours. The local variable hides the field, so the
            // field is reached through this.fkqx.
            fkqx = this.sysConfigService.getIntegerOrDefault("zfjd.zgdb.fkqx", this.fkqx);
            tabZfjdZgdbProc.setFkqx(fkqx);
        } else {
            fkqx = tabZfjdZgdbProc.getFkqx();
        }
        tabZfjdZgdbProc.setDbsj(now);
        // sffqzg is set to 0 here, and zgtzs later sets it to 1.
        tabZfjdZgdbProc.setSffqzg(0);
        // 下发时间、反馈期限
        tabZfjdZgdbProc.setXfsj(now);
        // The deadline is now plus fkqx hours. For example, 72 gives a deadline exactly three days
        // after the issue time.
        tabZfjdZgdbProc.setFkqxsj(DateUtils.addHours(now, fkqx));
        this.zgdbProcMapper.updateById(tabZfjdZgdbProc);

        // 清除工单中的时间，时间会自动设置
        this.zgdbProcMapper.clearFksj(id);

        // 设置流程变量
        execution.setVariable(XFDWBH, xfdw.getDepartCode());
        // The variables are set only after the row is saved. Later steps read the SHDW pair from
        // here rather than from the row.
        execution.setVariable(XFDWCJ, xfdw.getLevel());
        execution.setVariable(ZRDWBH, zrdw.getDepartCode());
        execution.setVariable(ZRDWCJ, zrdw.getLevel());
        execution.setVariable(SHDWBH, zrdw.getDepartCode());
        execution.setVariable(SHDWCJ, zrdw.getLevel());
    }

    /**
     * 根据发起人所在单位，获取下发单位
     * @param applyUserId 发起人账号
     * @return
     */
    private SysDepartModel getXfdwByApplyUserId(String applyUserId) {
        log.info("根据发起人所在单位自动获取下发单位。发起人账号:{}", applyUserId);
        List<String> depIds = this.sysBaseAPI.getDepartIdsByUsername(applyUserId);
        // A null or empty list makes this method return null, and start turns that into an
        // exception.
        if (CollectionUtils.isEmpty(depIds)) {
            return null;
        }
        // When there are several departments, the first in list order is used, so the result
        // depends on the order the lookup returns.
        String depId = depIds.get(0);
        if (depIds.size() > 1) {
            log.warn("发起人所在单位不唯一:{}, 取第一个:{}, 候选部门:{}", applyUserId, depId, depIds);
        }
        return sysBaseAPI.selectAllById(depId);
    }

    /**
     * 根据系统确定的规则，获取下发单位
     * @param zrdw 责任单位
     * @return
     */
    private SysDepartModel getXfdwBySystem(SysDepartModel zrdw) {
        // zrdw comes straight from the department lookup in start and is dereferenced here without
        // a null check.
        log.info("根据系统配置的规则自动获取下发单位。责任单位编号:{}, 名称:{}", zrdw.getDepartCode(), zrdw.getDepartName());

        // 判断责任单位是否是最高级单位，如果是，则下发单位为责任单位
        if (StringUtils.isBlank(zrdw.getParentId())) {
            // A blank parentId marks a top-level unit, which is returned as the issuing unit
            // whatever the rule says.
            return zrdw;
        }

        SysDepartModel xfdw;
        // The config entry overrides the property, whose own default is "root".
        String xfdwcl = this.sysConfigService.getStringOrDefault("zfjd.zgdb.xfdwcl", this.xfdwcl);
        switch (xfdwcl) {
            case "root": {
                // 下发单位是责任单位的最高上级单位
                log.info("下发单位为责任单位的最高上级单位。");
                xfdw = getRootParent(zrdw.getParentId());
                break;
            }
            case "parent": {
                // 下发单位是责任单位的上级单位
                log.info("下发单位为责任单位的上级单位。");
                xfdw = sysBaseAPI.selectAllById(zrdw.getParentId());
                break;
            }
            case "self": {
                // 下发单位就是责任单位
                log.info("下发单位设置为责任单位。");
                xfdw = zrdw;
                break;
            }
            // Any value other than root, parent or self behaves like "root".
            default: {
                // 下发单位是责任单位的最高上级单位
                log.info("下发单位为责任单位的最高上级单位。");
                xfdw = getRootParent(zrdw.getParentId());
                break;
            }
        }
        // A missing parent or root record yields null here, and the fallback to the responsible
        // unit means this method does not return null for a non-null zrdw.
        if (xfdw == null) {
            // 找不到下发单位时，使用责任单位
            log.warn("下发单位为空");
            xfdw = zrdw;
        }

        return xfdw;
    }

    /**
     * 逐级向上查找最高级单位
     * @param parentId 上级单位ID
     * @return
     */
    private SysDepartModel getRootParent(String parentId) {
        // Walks up one record per call until it reaches a blank parentId. For example, in the
        // chain A to B to C where C has no parent, the call returns C. If any record in the chain
        // is missing, the call returns null rather than the last unit found.
        SysDepartModel depart = this.sysBaseAPI.selectAllById(parentId);
        if (depart == null) {
            return null;
        }
        if (StringUtils.isNotBlank(depart.getParentId())) {
            return getRootParent(depart.getParentId());
        }
        return depart;
    }

    /**
     * 获取特定单位内特定角色的所有用户
     * @param departCode 单位编号
     * @param roleCode 角色编号
     * @return
     */
    public List<String> getUsersByDepartRole(String departCode, String roleCode) {
        // The log labels this a node expression. The list comes from the system API and is
        // returned unchanged.
        List<String> users = this.sysBaseAPI.getUserNamesByDepartCodeAndRoleCode(departCode, roleCode);
        log.info("整改督办流程节点表达式。单位编号:{}, 角色编号:{}, users:{}", departCode, roleCode, users);
        return users;
    }

    /**
     * 获取上级部门信息，用于审核单位界面的默认值
     * @param execution
     */
    public void getDepartParent(DelegateExecution execution) {
        // The current reviewing unit is taken from the process variables, not from the row, so it
        // reflects the most recent start, getDepartParent or zgtzs call.
        String id = getId(execution);
        String shdwbh = execution.getVariable(SHDWBH, String.class);
        Integer shdwcj = execution.getVariable(SHDWCJ, Integer.class);
        log.info("审核单位层级监听器:{}, 督办流程ID:{}, 当前审核单位信息。审核单位编号:{}, 审核单位层级:{}", execution.getEventName(), id, shdwbh, shdwcj);

        TabZfjdZgdbProc tabZfjdZgdbProc = this.zgdbProcMapper.selectById(id);
        SysDepartModel sysDepartModel = sysBaseAPI.selectAllByDepartCode(shdwbh);

        String shdwmc;
        // If the unit has a parent, the reviewing unit moves exactly one level up, for example
        // from a district unit to its city unit. A top-level unit instead falls back to the
        // issuing unit that start stored on the row.
        if (StringUtils.isNotBlank(sysDepartModel.getParentId())) {
            sysDepartModel = sysBaseAPI.selectAllById(sysDepartModel.getParentId());
            shdwbh = sysDepartModel.getDepartCode();
            shdwmc = sysDepartModel.getDepartName();
            shdwcj = sysDepartModel.getLevel();
            log.info("ID:{}, 追溯上级部门。审核单位编号:{}, 审核单位名称:{}, 审核单位层级:{}", id, shdwbh, shdwmc, shdwcj);
        } else {
            shdwbh = tabZfjdZgdbProc.getXfdwbh();
            shdwmc = tabZfjdZgdbProc.getXfdwmc();
            shdwcj = tabZfjdZgdbProc.getXfdwcj();
            log.info("ID:{}, 没有上级部门，追溯到下发单位。审核单位编号:{}, 审核单位名称:{}, 审核单位层级:{}", id, shdwbh, shdwmc, shdwcj);
        }

        // The row and the variables are updated with the same values so the next task and the
        // stored record agree.
        tabZfjdZgdbProc.setShdwbh(shdwbh);
        tabZfjdZgdbProc.setShdwmc(shdwmc);
        tabZfjdZgdbProc.setShdwcj(shdwcj);
        this.zgdbProcMapper.updateById(tabZfjdZgdbProc);

        execution.setVariable(SHDWBH, shdwbh);
        execution.setVariable(SHDWCJ, shdwcj);
    }

    /**
     * 生成整改通知以后设置流程变量
     * @param execution
     */
    @JLock(lockKey = "zgdb:tzsbh", expireSeconds = 5000, waitTime = 60000, lockModel = LockModel.FAIR)
    public void zgtzs(DelegateExecution execution) {
        // The lock key zgdb:tzsbh differs from the one on start, so notice numbering and
        // supervision numbering each have their own lock and their own yearly count.
        String id = getId(execution);
        log.info("整改通知书监听器:{}, ID:{}", execution.getEventName(), id);

        TabZfjdZgdbProc tabZfjdZgdbProc = this.zgdbProcMapper.selectById(id);

        // The reviewing unit is set back to the responsible unit from the row, which undoes any
        // earlier moves made by getDepartParent.
        String shdwbh = tabZfjdZgdbProc.getZrdwbh();

        String shdwmc = tabZfjdZgdbProc.getZrdwmc();

        Integer shdwcj = tabZfjdZgdbProc.getZrdwcj();

        // 整改通知书的上报和审核单位为责任单位
        tabZfjdZgdbProc.setShdwbh(shdwbh);
        tabZfjdZgdbProc.setShdwmc(shdwmc);
        tabZfjdZgdbProc.setShdwcj(shdwcj);

        // 更新整改通知书编号，格式为：ZY法整[YYYY]_0001号，其中ZY是下发单位的简称。
        SysDepartModel xfdw = sysBaseAPI.selectAllByDepartCode(tabZfjdZgdbProc.getXfdwbh());
        // The abbreviation comes from the issuing unit code that start saved, looked up again here
        // by code.
        String addr = xfdw.getDepartNameAbbr();
        // 使用当前年份进行编号
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // This uses the same count-plus-one scheme as in start, so for example 7 notices counted
        // gives num 8 and the string …法整[year]_0008号.
        int num = 1 + this.zgdbProcMapper.selectZgtzsCount(year);
        String tzsbh = String.format("%s法整[%d]_%04d号", addr, year, num);
        log.info("生成整改通知书编号:{}", tzsbh);

        Date now = new Date();
        Integer zgqx;
        tabZfjdZgdbProc.setTzsbh(tzsbh);
        tabZfjdZgdbProc.setTzsj(now);
        // 整改期限使用配置值，未配置则使用默认值
        if (tabZfjdZgdbProc.getZgqx() == null) {
            // A zgqx value already on the row wins, then the config key, then the property default
            // of 72 hours.
            zgqx = this.sysConfigService.getIntegerOrDefault("zfjd.zgdb.zgqx", this.zgqx);
            tabZfjdZgdbProc.setZgqx(zgqx);
        } else {
            zgqx = tabZfjdZgdbProc.getZgqx();
        }
        tabZfjdZgdbProc.setSffqzg(1);
        // 本次下发时间，整改期限
        tabZfjdZgdbProc.setXfsj(now);
        // The rectification deadline is written into fkqxsj, the same field that holds the
        // feedback deadline set in start, so this replaces that value. xfsj is reset to now as
        // well.
        tabZfjdZgdbProc.setFkqxsj(DateUtils.addHours(now, zgqx));
        this.zgdbProcMapper.updateById(tabZfjdZgdbProc);

        // 清除工单中的反馈时间，由系统设置
        this.zgdbProcMapper.clearFksj(id);

        // Only the SHDW pair changes here, while the issuing and responsible unit variables keep
        // the values set by start.
        execution.setVariable(SHDWBH, shdwbh);
        execution.setVariable(SHDWCJ, shdwcj);
    }

    /**
     * 补充反馈核查反馈时间
     * @param execution
     */
    public void setHcfksj(DelegateExecution execution) {
        // The time stamped is the moment the listener runs, and the id goes to the mapper even
        // when getId returned null.
        String id = getId(execution);
        log.info("更新核查反馈时间:{}", id);
        this.zgdbProcMapper.setHcfksj(id, new Date());
    }

    /**
     * 补充反馈整改反馈时间
     * @param execution
     */
    public void setZgfksj(DelegateExecution execution) {
        // Works the same way as setHcfksj, but it writes the rectification feedback time.
        String id = getId(execution);
        log.info("更新整改反馈时间:{}", id);
        this.zgdbProcMapper.setZgfksj(id, new Date());
    }
}
