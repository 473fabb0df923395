package scripts;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

/**
 * The script's DSC_INDEX_TAG array: for each output pixel, the input sample index it shows and a
 * tag that is 1 inside the scanned sector and 0 outside.
 */
public class DscIndexTagField {

    public final Element mElement;
    public Allocation mAllocation;

    public DscIndexTagField(RenderScript rs) {
        mElement = Element.I32_2(rs);
    }

    public Allocation getAllocation() {
        return mAllocation;
    }
}
