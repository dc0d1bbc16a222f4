/*
 * Holds process-wide static state: column index constants for a table view, the recoverer model,
 * the Swing frame and panels, a concurrent key set, a pending-state value and a highlight colour
 * value.
 */
package solsara;

import com.solsara.gui.core.DBRMainPanel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class AppState {
    /**
     * Column positions 0 through 11 of a row; code that builds rows and code that reads them must
     * use the same order.
     */
    public static final int COL_TABLE = 0;
    public static final int COL_USED = 1;
    public static final int COL_ROWS = 2;
    public static final int COL_COLUMNS = 3;
    public static final int COL_COL_NAME = 4;
    public static final int COL_COL_TYPE = 5;
    public static final int COL_COL_MAX_LEN = 6;
    public static final int COL_COL_NULL = 7;
    public static final int COL_SOURCE = 8;
    public static final int COL_STATUS = 9;
    public static final int COL_ERROR = 10;
    public static final int COL_RECOVERED_ROWS = 11;
    public static DbRecoverer appModel;
    public static JPanel panel = null;
    /**
     * Backed by ConcurrentHashMap, so threads can add and remove keys without outside locking.
     */
    public static final Set activeKeys = ConcurrentHashMap.newKeySet();
    public static JFrame frame = null;
    public static DBRMainPanel mainPanel = null;
    public static int pendingState = -1;
    public static int highlightColor = -808911;
    /**
     * Writes the static field, so each new AppState replaces the model that every caller sees.
     */
    public AppState(DbRecoverer appModel) {
        this.appModel = appModel;
    }

}
