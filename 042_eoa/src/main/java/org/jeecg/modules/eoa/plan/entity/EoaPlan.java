package org.jeecg.modules.eoa.plan.entity;

import lombok.Data;

@Data
public class EoaPlan {
}
