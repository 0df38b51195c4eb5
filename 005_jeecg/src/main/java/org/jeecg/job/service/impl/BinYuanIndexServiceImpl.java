/*
 * Serves the public pages of a mini-program backend. It returns shown config rows by key, paged
 * article and activity lists, and activity details with click logging. It also handles event
 * sign-up, which writes an enroll row and then an order row, and job-release submissions scoped to
 * the calling member. Each method builds a MyBatis-Plus lambda query on one injected service and
 * wraps the outcome in a Result, with code 500 for every validation failure. Methods that take a
 * token first resolve a HanHaiMember through ShiroRealm and use its id to filter by owner and to
 * stamp records. In saveEnroll the order row needs the enroll id, so the enroll is written first.
 */
package org.jeecg.job.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.config.shiro.ShiroRealm;
import org.jeecg.job.req.EnrollReq;
import org.jeecg.job.req.PageReq;
import org.jeecg.job.service.BinYuanIndexService;
import org.jeecg.modules.binyuanActivity.entity.BinyuanActivity;
import org.jeecg.modules.binyuanActivity.service.IBinyuanActivityService;
import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;
import org.jeecg.modules.binyuanConfig.service.IBinyuanConfigService;
import org.jeecg.modules.binyuanEnroll.entity.BinyuanEnroll;
import org.jeecg.modules.binyuanEnroll.service.IBinyuanEnrollService;
import org.jeecg.modules.binyuanInform.entity.BinyuanInform;
import org.jeecg.modules.binyuanInform.service.IBinyuanInformService;
import org.jeecg.modules.binyuanOrder.entity.BinyuanOrder;
import org.jeecg.modules.binyuanOrder.service.IBinyuanOrderService;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.jeecg.modules.jobAddress.entity.JobAddress;
import org.jeecg.modules.jobAddress.service.IJobAddressService;
import org.jeecg.modules.jobCheck.entity.JobCheck;
import org.jeecg.modules.jobCheck.service.IJobCheckService;
import org.jeecg.modules.jobRelease.entity.JobRelease;
import org.jeecg.modules.jobRelease.service.IJobReleaseService;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinYuanIndexServiceImpl implements BinYuanIndexService {

    /**
     * Resolves the calling member from a token; every token-taking method here calls it before
     * doing anything else.
     */
    @Resource
    private ShiroRealm shiroRealm;

    @Resource
    private IBinyuanInformService informService;
    @Resource
    private IBinyuanEnrollService enrollService;
    @Resource
    private IBinyuanOrderService orderService;
    @Resource
    private IBinyuanActivityService activityService;
    @Resource
    private IBinyuanConfigService configService;

    @Resource
    private IHanHaiMemberService hanHaiMemberService;

    @Resource
    private IJobCheckService jobCheckService;

    @Resource
    private IJobAddressService addressService;

    @Resource
    private IJobReleaseService jobReleaseService;

    @Override
    public Result<?> cityMarketing() {
        // Returns only rows flagged as shown under this key, in ascending sqeue order; no matching
        // rows gives an OK with an empty list, not an error.
        List<BinyuanConfig> list = configService.lambdaQuery()
                .eq(BinyuanConfig::getConfigKey,"city_marketing")
                .eq(BinyuanConfig::getIsShow,1)
                .orderByAsc(BinyuanConfig::getSqeue)
                .list();
        return Result.OK("全城营销查询成功",list);
    }

    @Override
    public Result<?> findAgree() {
        // Expects at most one shown row for this key: zero rows yields an OK with a null payload,
        // and MyBatis-Plus one() throws if several rows match.
        BinyuanConfig one = configService.lambdaQuery()
                .eq(BinyuanConfig::getConfigKey, "treaty_policy")
                .eq(BinyuanConfig::getIsShow, 1)
                .one();
        return Result.OK("查询成功",one);
    }

    @Override
    public Result<?> moviesMake() {
        // Same filter and ordering as cityMarketing, under a different config key.
        List<BinyuanConfig> list = configService.lambdaQuery()
                .eq(BinyuanConfig::getConfigKey,"movies_make")
                .eq(BinyuanConfig::getIsShow,1)
                .orderByAsc(BinyuanConfig::getSqeue)
                .list();
        return Result.OK("影视制作查询成功",list);
    }

    @Override
    public Result<?> activityFindById(String token, String id) {
        //校验token
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        // The token is resolved before the id is checked, so the member lookup runs even when the
        // id is blank.
        if (StringUtils.isBlank(id)){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"标识错误");
        }
        BinyuanActivity one = activityService.lambdaQuery().eq(BinyuanActivity::getId, id).one();
        if (one == null){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"该活动不存在");
        }

        // The activity's labelClass holds a JobAddress id, and an activity whose label has no
        // address row is answered as not found, so a detail view needs both rows.
        JobAddress byId = addressService.lambdaQuery().eq(JobAddress::getId, one.getLabelClass()).one();
        if (byId == null){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"该活动不存在");
        }
        //统计点击量
        JobCheck jobCheck = new JobCheck();
        // The click label is the address name in brackets followed by the title; for example,
        // address "Xuhui" and title "Expo" give "【点击了:Xuhui】Expo".
        jobCheck.setName("【点击了:"+byId.getName()+"】"+one.getTitle());
        jobCheck.setCreateTime(new Date());
        jobCheck.setMemberId(hanHaiMember.getId());
        jobCheck.setMemberHeadUrl(hanHaiMember.getHeadImage());
        // One JobCheck row is saved for every successful detail view, so repeated views by the
        // same member add repeated rows.
        jobCheckService.save(jobCheck);

        return Result.OK("详情查询成功",one);
    }

    @Override
    public Result<?> informFindById(String id) {
        if (StringUtils.isBlank(id)){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"标识错误");
        }
        // Unlike activityFindById, a missing row is not an error here: the Result is OK with a
        // null payload.
        BinyuanInform one = informService.lambdaQuery().eq(BinyuanInform::getId, id).one();
        return Result.OK("详情查询成功",one);
    }

    @Override
    public Result<?> knowledge(PageReq pageReq) {
        // Pages through type 0 inform rows not marked deleted, newest first; information does the
        // same for type 1.
        Page<BinyuanInform> page = informService.lambdaQuery().eq(BinyuanInform::getType, 0).eq(BinyuanInform::getIsDelete, "N")
                .orderByDesc(BinyuanInform::getCreateTime)
                .page(new Page<>(pageReq.getPageNo(),pageReq.getPageSize()));
        return Result.OK("知识库查询成功",page);
    }

    @Override
    public Result<?> information(PageReq pageReq) {
        Page<BinyuanInform> page = informService.lambdaQuery().eq(BinyuanInform::getType, 1).eq(BinyuanInform::getIsDelete, "N")
                .orderByDesc(BinyuanInform::getCreateTime)
                .page(new Page<>(pageReq.getPageNo(),pageReq.getPageSize()));
        return Result.OK("资讯查询成功",page);
    }

    @Override
    public Result<?> activity(PageReq pageReq) {
        // Lists only type 0 activities that are listed (isUpper 1) and not deleted; study applies
        // the same filters to type 1.
        Page<BinyuanActivity> page = activityService.lambdaQuery()
                .eq(BinyuanActivity::getType,0)
                .eq(BinyuanActivity::getIsUpper, 1)
                .eq(BinyuanActivity::getIsDelete, "N")
                .orderByDesc(BinyuanActivity::getCreateTime)
                .page(new Page<>(pageReq.getPageNo(),pageReq.getPageSize()));
        return Result.OK("最新活动查询成功",page);
    }

    @Override
    public Result<?> study(PageReq pageReq) {
        Page<BinyuanActivity> page = activityService.lambdaQuery()
                .eq(BinyuanActivity::getType,1)
                .eq(BinyuanActivity::getIsUpper, 1)
                .eq(BinyuanActivity::getIsDelete, "N")
                .orderByDesc(BinyuanActivity::getCreateTime)
                .page(new Page<>(pageReq.getPageNo(),pageReq.getPageSize()));
        return Result.OK("详情",page);
    }

    @Override
    public Result<?> saveEnroll(String token, EnrollReq enrollReq) {
        //校验token
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        //校验用户是否存在
        if (StringUtils.isBlank(hanHaiMember.getId())){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"该用户不存在");
        }
        // An empty string means every field passed, so isNotBlank separates success from the first
        // error found.
        String isError = enrollIsEmpty(enrollReq);
        if (StringUtils.isNotBlank(isError)){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,isError);
        }
        BinyuanEnroll enroll = new BinyuanEnroll();
        enroll.setName(enrollReq.getName());
        enroll.setPhone(enrollReq.getPhone());
        enroll.setCompanyName(enrollReq.getCompanyName());
        enroll.setCompanyPost(enrollReq.getCompanyPost());
        // A blank enrollId creates a new enroll owned by the caller. Otherwise the id must name an
        // enroll whose memberId equals the caller's id, or the call stops before any write.
        if (StringUtils.isBlank(enrollReq.getEnrollId())){
            //先新增报名者信息得到主键和用户标识
            enroll.setMemberId(hanHaiMember.getId());
            enrollService.save(enroll);
        }else {
            BinyuanEnroll existing = enrollService.getById(enrollReq.getEnrollId());
            if (existing == null || !StringUtils.equals(existing.getMemberId(), hanHaiMember.getId())){
                return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"该报名信息不存在");
            }
            // Setting the request id on the entity lets order.setEnrollId below read
            // enroll.getId() in both branches.
            enroll.setId(enrollReq.getEnrollId());
            enrollService.updateById(enroll);
        }
        //跟着活动标识查询当前活动是否存在，存在的就保存到订单表中
        BinyuanActivity money = activityService.lambdaQuery().eq(BinyuanActivity::getId, enrollReq.getActivityId()).one();
        if (money == null){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"该活动不存在");
        }
        BinyuanOrder order = new BinyuanOrder();
        order.setActivityId(money.getId());
        order.setEnrollId(enroll.getId());
        // The price is copied from the stored activity row, not from the request, so the order
        // amount follows the activity's money.
        order.setMoney(money.getMoney());
        order.setPayType(enrollReq.getPayType());
        orderService.save(order);
        // The payload is the new order id, which save fills in on the entity.
        return Result.OK("报名信息录入成功",order.getId());
    }

    /**
     * Checks activityId, payType, name and phone in that order and returns the message of the
     * first that fails. For example, a request with activityId set but payType null gets the
     * pay-type message even if name is also blank.
     */
    private String enrollIsEmpty(EnrollReq enrollReq) {
        if (StringUtils.isBlank(enrollReq.getActivityId())){
            return  "活动标识不能为空";
        }
        if (enrollReq.getPayType() == null){
            return  "支付方式不能为空";
        }
        if (StringUtils.isBlank(enrollReq.getName())){
            return  "报名人不能为空";
        }
        if (StringUtils.isBlank(enrollReq.getPhone())){
            return "联系电话不能为空";
        }
        return "";
    }

    @Override
    public Result<?> saveJobRelease(String token, JobRelease jobRelease) {
        //校验token
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        // userId and createTime are set on the server, overwriting whatever the client sent in
        // those fields.
        jobRelease.setUserId(hanHaiMember.getId());
        jobRelease.setCreateTime(new Date());
        jobReleaseService.save(jobRelease);
        return Result.OK("提交成功,等待审核");
    }

    @Override
    public Result<?> editJobRelease(String token, JobRelease jobRelease) {
        //校验token
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        if (jobRelease == null || StringUtils.isBlank(jobRelease.getId())){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"标识错误");
        }
        JobRelease existing = jobReleaseService.getById(jobRelease.getId());
        // Only the owner may edit: a missing row and a row whose userId differs from the caller
        // get the same not-found error.
        if (existing == null || !StringUtils.equals(existing.getUserId(), hanHaiMember.getId())){
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"该信息不存在");
        }
        // Forces userId back to the caller so the update cannot move the record to another member.
        jobRelease.setUserId(hanHaiMember.getId());
        jobReleaseService.updateById(jobRelease);
        return Result.OK("修改成功,等待审核");
    }

    @Override
    public Result<?> jobReleaseList(String token, PageReq pageReq) {
        //校验token
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        Page<JobRelease> page = jobReleaseService.lambdaQuery()
                .eq(JobRelease::getState, pageReq.getLabelClass())
                .eq(JobRelease::getUserId,hanHaiMember.getId())
                .orderByDesc(JobRelease::getCreateTime)
                .page(new Page<>(pageReq.getPageNo(),pageReq.getPageSize()));
        return Result.OK("信息查询成功",page);
    }
}
