package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;

/**
 * A LehuoCourseFairway with its child rows, as the add and edit routes receive it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LehuoCourseFairwayPage extends LehuoCourseFairway {
    private List<LehuoCourseHole> lehuoCourseHoleList;
}
