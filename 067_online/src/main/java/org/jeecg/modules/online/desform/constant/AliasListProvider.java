package org.jeecg.modules.online.desform.constant;

import java.util.Collections;
import java.util.List;

/**
 * The alias list of a widget type, and the index of one alias inside it, as
 * {@link WidgetTypes#compareAlias(String, AliasIndex)} reads them.
 */
public interface AliasListProvider {

    List<String> getAliasList();

    /** The position of one alias in a widget type's alias list. */
    interface AliasIndex {
        int getIndex();
    }

    /** The aliases of {@link WidgetTypes#DATE}: "datetime". */
    class DateAliasList implements AliasListProvider {
        /** The index of "datetime". */
        public final AliasIndex aliases = () -> 0;

        @Override
        public List<String> getAliasList() {
            return Collections.singletonList("datetime");
        }
    }
}
