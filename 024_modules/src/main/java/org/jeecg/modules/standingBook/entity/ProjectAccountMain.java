/*
 * Serializable holder for one list of BusDivisionLabour records, with accessors, toString, equals
 * and hashCode generated by Lombok.
 */
package org.jeecg.modules.standingBook.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;

@Data
@ToString
@EqualsAndHashCode(callSuper = false)
public class ProjectAccountMain implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only instance field, so generated equals and hashCode compare by this list alone; it
     * stays null until a setter assigns it.
     */
    private List<BusDivisionLabour> busDivisionLabourList;
}
