/*
 * Walks a template document and sends run, picture, pict-image and chart elements to one
 * ElementPolicyProcessor. All four kinds are therefore rendered through its policy lookup, with
 * the same data compute, environment model and configuration.
 */
package org.jeecg.modules.online.desform.render.visitor;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.render.compute.EnvModel;
import com.deepoove.poi.render.compute.RenderDataCompute;
import com.deepoove.poi.render.processor.DocumentProcessor;
import com.deepoove.poi.resolver.Resolver;
import com.deepoove.poi.template.ChartTemplate;
import com.deepoove.poi.template.PictImageTemplate;
import com.deepoove.poi.template.PictureTemplate;
import com.deepoove.poi.template.run.RunTemplate;

public class RenderVisitor extends DocumentProcessor {

    private final ElementPolicyProcessor elementProcessor;

    private final Configure configure;

    public RenderVisitor(XWPFTemplate template, Resolver resolver, RenderDataCompute renderDataCompute,
                         EnvModel envModel, Configure configure) {
        super(template, resolver, renderDataCompute);
        // Null falls back to the template's configuration before it is stored and passed on, so
        // the visitor and its element processor use the same configuration.
        if (configure == null) {
            configure = template.getConfig();
        }
        this.configure = configure;
        // Created once per visitor and reused for every element visited.
        this.elementProcessor = new ElementPolicyProcessor(template, resolver, renderDataCompute, envModel, configure);
    }

    @Override
    public void visit(RunTemplate runTemplate) {
        runTemplate.accept(elementProcessor);
    }

    @Override
    public void visit(PictureTemplate pictureTemplate) {
        pictureTemplate.accept(elementProcessor);
    }

    @Override
    public void visit(PictImageTemplate pictImageTemplate) {
        pictImageTemplate.accept(elementProcessor);
    }

    @Override
    public void visit(ChartTemplate chartTemplate) {
        chartTemplate.accept(elementProcessor);
    }

}
