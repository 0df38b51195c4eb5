/*
 * Renders each visited element by looking up its policy in the chosen configuration. Desform
 * policies are given the shared environment model, and the policy is then invoked with data
 * computed from the element's tag name. Elements whose policy is a DocxRenderPolicy are skipped
 * without rendering.
 */
package org.jeecg.modules.online.desform.render.visitor;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.DocxRenderPolicy;
import com.deepoove.poi.policy.RenderPolicy;
import com.deepoove.poi.render.compute.EnvModel;
import com.deepoove.poi.render.compute.RenderDataCompute;
import com.deepoove.poi.render.processor.DelegatePolicy;
import com.deepoove.poi.render.processor.ElementProcessor;
import com.deepoove.poi.resolver.Resolver;
import com.deepoove.poi.template.ElementTemplate;
import com.deepoove.poi.template.run.RunTemplate;

import org.jeecg.modules.online.desform.render.policy.BaseDesformRenderPolicy;

public class ElementPolicyProcessor extends ElementProcessor {

    private final EnvModel envModel;

    private final Configure configure;

    public ElementPolicyProcessor(
            XWPFTemplate template,
            Resolver resolver,
            RenderDataCompute renderDataCompute,
            EnvModel envModel,
            Configure configure) {
        super(template, resolver, renderDataCompute);
        this.envModel = envModel;
        // A null configure falls back to the template's own configuration, so callers may pass
        // null.
        if (configure == null) {
            configure = template.getConfig();
        }
        this.configure = configure;

    }

    public void visit(RunTemplate runTemplate) {
        this.applyPolicy(runTemplate);
    }

    void applyPolicy(ElementTemplate eleTemplate) {
        RenderPolicy policy = eleTemplate.findPolicy(this.configure);
        if(policy instanceof DocxRenderPolicy){
            return;
        }
        if (policy instanceof BaseDesformRenderPolicy) {
            BaseDesformRenderPolicy dictPolicy = (BaseDesformRenderPolicy) policy;
            // Set just before invoke, so the policy reads this processor's environment model while
            // rendering this element.
            dictPolicy.setEnvModel(envModel);
        }
        // The data is looked up by tag name through the processor's render data compute at the
        // moment of rendering.
        DelegatePolicy.invoke(policy, eleTemplate, this.renderDataCompute.compute(eleTemplate.getTagName()), this.template);
    }

}
