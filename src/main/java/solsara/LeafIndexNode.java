package solsara;

import java.util.ArrayList;

/** LOB index leaf node: next/previous leaf addresses ("00000000" for none) and its rows (IndexListEntry). */
public class LeafIndexNode extends IndexNode {
    public String nextRdba;
    public String prevRdba;
    public ArrayList entries;
}
