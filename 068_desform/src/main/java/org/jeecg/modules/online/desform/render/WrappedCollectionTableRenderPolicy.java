/*
 * Works like the plain collection policy, but the rows come from the value wrapped in a
 * DataHolder. Data that is not a holder, or a holder without a collection, returns null and so
 * gives the empty-data tip.
 */
package org.jeecg.modules.online.desform.render;

import com.deepoove.poi.render.RenderContext;
import org.jeecg.modules.online.desform.render.data.DataHolder;

import java.util.Collection;

public class WrappedCollectionTableRenderPolicy<T> extends AbstractTableRenderPolicy<DataHolder<Collection<T>>> {

    @Override
    protected Collection<?> collectData(RenderContext<?> context) {
        Object data = context.getData();
        if (data instanceof DataHolder holder) {
            Object holderData = holder.getData();
            if (holderData instanceof Collection dataRows) {
                return dataRows;
            }
        }
        return null;
    }

}
