/*
 * Holds the filters for querying withdrawal records and extends QueryBaseDTO, with Swagger text
 * for the API docs. The setters and getters pass values through unchanged with no validation.
 * equals, canEqual and hashCode agree over the four fields declared here.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("提现记录查询参数")
public class WithdrawalDTO extends QueryBaseDTO {

    /**
     * Declared as Integer so that null is possible. No range is enforced, so a value other than
     * the described ones is stored as given.
     */
    @ApiModelProperty("状态（-1：被驳回，0：处理中，1：成功）")
    private Integer state;

    @ApiModelProperty("用户ID")
    private String userId;

    @ApiModelProperty("提现账号")
    private String withdrawAccount;

    @ApiModelProperty("提现姓名")
    private String trueName;

    public Integer getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public String getWithdrawAccount() {
        return withdrawAccount;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setState(final Integer state) {
        this.state = state;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setWithdrawAccount(final String withdrawAccount) {
        this.withdrawAccount = withdrawAccount;
    }

    public void setTrueName(final String trueName) {
        this.trueName = trueName;
    }

    /**
     * Equal only when state, userId, withdrawAccount and trueName all match, with null matching
     * only null. State inherited from QueryBaseDTO, if any, is not compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof WithdrawalDTO)) return false;
        final WithdrawalDTO other = (WithdrawalDTO) o;
        // Consulting the other side's canEqual lets a subclass refuse comparison in both
        // directions and so keep equality symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$state = this.getState();
        final Object other$state = other.getState();
        if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$withdrawAccount = this.getWithdrawAccount();
        final Object other$withdrawAccount = other.getWithdrawAccount();
        if (this$withdrawAccount == null ? other$withdrawAccount != null : !this$withdrawAccount.equals(other$withdrawAccount)) return false;
        final Object this$trueName = this.getTrueName();
        final Object other$trueName = other.getTrueName();
        if (this$trueName == null ? other$trueName != null : !this$trueName.equals(other$trueName)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof WithdrawalDTO;
    }

    /**
     * Each field is folded in as result*59 plus its hash, or 43 when it is null. With all four
     * fields null the steps are 102, 6061, 357642 and 21100921, which stays within int range.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $state = this.getState();
        result = result * PRIME + ($state == null ? 43 : $state.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $withdrawAccount = this.getWithdrawAccount();
        result = result * PRIME + ($withdrawAccount == null ? 43 : $withdrawAccount.hashCode());
        final Object $trueName = this.getTrueName();
        result = result * PRIME + ($trueName == null ? 43 : $trueName.hashCode());
        return result;
    }

    /**
     * Prints withdrawAccount and trueName in full, so the output holds whatever the caller
     * supplied.
     */
    @Override
    public String toString() {
        return "WithdrawalDTO(state=" + this.getState() + ", userId=" + this.getUserId() + ", withdrawAccount=" + this.getWithdrawAccount() + ", trueName=" + this.getTrueName() + ")";
    }
}
