/*
 * Groups advanced-query conditions that are combined under a single match type, which is AND
 * unless it is changed. The list starts as null and is created on the first addSuperQuery call,
 * and hasQuery treats a null list and an empty list alike. equals, hashCode and toString all cover
 * both the match type and the list.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.query.MatchTypeEnum;

public class DesformSuperQueryGroup {

    private MatchTypeEnum matchType = MatchTypeEnum.AND;
    /**
     * Package-private field that stays null until an item is added or a list is set.
     */
    List<DesformSuperQuery> superQueryGroup;

    /**
     * 是否有查询条件
     */
    public boolean hasQuery(){
        // True only when the list exists and holds at least one condition.
        return this.superQueryGroup != null && !this.superQueryGroup.isEmpty();
    }

    public void addSuperQuery(DesformSuperQuery item){
        // If setSuperQueryGroup supplied a list, new items are appended to that same list object,
        // so the caller's list changes as well.
        if (this.superQueryGroup == null){
            this.superQueryGroup = new ArrayList<>();
        }
        this.superQueryGroup.add(item);
    }

    public MatchTypeEnum getMatchType() {
        return matchType;
    }

    public List<DesformSuperQuery> getSuperQueryGroup() {
        return superQueryGroup;
    }

    public void setMatchType(MatchTypeEnum matchType) {
        this.matchType = matchType;
    }

    public void setSuperQueryGroup(List<DesformSuperQuery> superQueryGroup) {
        this.superQueryGroup = superQueryGroup;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DesformSuperQueryGroup)) return false;
        final DesformSuperQueryGroup other = (DesformSuperQueryGroup) o;
        // canEqual lets a subclass refuse equality with this class even when the fields match.
        if (!other.canEqual((Object) this)) return false;
        final Object this$matchType = this.getMatchType();
        final Object other$matchType = other.getMatchType();
        if (this$matchType == null ? other$matchType != null : !this$matchType.equals(other$matchType)) return false;
        final Object this$superQueryGroup = this.getSuperQueryGroup();
        final Object other$superQueryGroup = other.getSuperQueryGroup();
        if (this$superQueryGroup == null ? other$superQueryGroup != null : !this$superQueryGroup.equals(other$superQueryGroup))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DesformSuperQueryGroup;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Each field is folded in with a multiplier of 59, and 43 stands in for a null field, so
        // two empty groups with the same match type hash equally.
        int result = 1;
        final Object $matchType = this.getMatchType();
        result = result * PRIME + ($matchType == null ? 43 : $matchType.hashCode());
        final Object $superQueryGroup = this.getSuperQueryGroup();
        result = result * PRIME + ($superQueryGroup == null ? 43 : $superQueryGroup.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DesformSuperQueryGroup(matchType=" + this.getMatchType() + ", superQueryGroup=" + this.getSuperQueryGroup() + ")";
    }
}
