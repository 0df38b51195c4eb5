/*
 * Hands the tag's data to the inherited table rendering when it is a collection; any other value
 * returns null, so the empty-data tip is rendered.
 */
package org.jeecg.modules.online.desform.render;

import com.deepoove.poi.render.RenderContext;

import java.util.Collection;

public class CollectionTableRenderPolicy<T> extends AbstractTableRenderPolicy<Collection<T>> {

    @Override
    protected Collection<?> collectData(RenderContext<?> context) {
        Object data = context.getData();
        if (data instanceof Collection dataRows) {
            return dataRows;
        }
        return null;
    }

}
