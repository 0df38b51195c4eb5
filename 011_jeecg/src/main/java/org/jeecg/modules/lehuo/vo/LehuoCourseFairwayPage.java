package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;

@Data
public class LehuoCourseFairwayPage {
    private List<LehuoCourseHole> lehuoCourseHoleList;
}
