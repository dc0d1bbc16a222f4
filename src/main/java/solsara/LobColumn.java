package solsara;

import java.util.HashMap;
import java.util.Map;

/**
 * A LOB column of a data table on screen: its view column index and, by row, the stored LOB value
 * (the locator text) that the LOB viewer resolves.
 */
public class LobColumn {
    public int columnIndex;
    public Map<Integer, String> valuesByRow = new HashMap<>();
}
