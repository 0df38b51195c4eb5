package org.jeecg.modules.splfi.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A fabric packing list with its lines, as the export writes and the import reads it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SyPackingListFabricPage extends SyPackingListFabric {
    private List<SyPackingListFabricItem> syPackingListFabricItemList;

    /** A list read from a sheet holds the lines the sheet gives: none, as its rows are headers. */
    public SyPackingListFabricPage() {
        setSyPackingListFabricItem(new ArrayList<>());
    }
}
