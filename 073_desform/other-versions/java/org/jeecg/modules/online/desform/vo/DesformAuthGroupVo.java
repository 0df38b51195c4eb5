/*
 * Extends the form auth entity with one extra field, ea, that holds another DesignFormAuth, and
 * overrides equality, hashing and text output to take it into account. equals requires the other
 * object to be this type and to accept this one through canEqual, then defers to the parent's
 * equals before it compares the ea fields.
 */
package org.jeecg.modules.online.desform.vo;

import org.jeecg.modules.online.desform.entity.DesignFormAuth;

public class DesformAuthGroupVo extends DesignFormAuth{

    DesignFormAuth ea;

    public DesignFormAuth getEa() {
        return ea;
    }

    public void setEa(DesignFormAuth ea) {
        this.ea = ea;
    }

    @Override
    public String toString() {
        // Prints only the ea field, so the inherited fields do not appear in this text.
        return "DesformAuthGroupVo(ea=" + this.getEa() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DesformAuthGroupVo)) return false;
        final DesformAuthGroupVo other = (DesformAuthGroupVo) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$ea = this.getEa();
        final Object other$ea = other.getEa();
        if (this$ea == null ? other$ea != null : !this$ea.equals(other$ea))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof DesformAuthGroupVo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Starts from the parent's hash and folds in ea with a multiplier of 59, using 43 when ea
        // is null.
        int result = super.hashCode();
        final Object $ea = this.getEa();
        result = result * PRIME + ($ea == null ? 43 : $ea.hashCode());
        return result;
    }
}
