package solsara;

import java.util.ArrayList;

/** LOB index branch node: leftmost child address and the keyed child entries (ObjectListEntry). */
public class BranchIndexNode extends IndexNode {
    public String blockHeader;
    public ArrayList childRdbas;
}
