package org.jeecg.modules.airag.flow.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.airag.flow.entity.AiragFlow;

public interface IAiragFlowService extends IService<AiragFlow> {

    /** Runs the flow with the given input; the result holds the flow's output, or why it failed. */
    Result<?> runFlow(AiragFlowDTO airagFlowDTO);
}
