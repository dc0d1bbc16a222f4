package solsara;

/**
 * Where the table of a TableLoadConfig was found by the extent scan: sequence id, data key, table
 * number in its cluster, and two descriptive strings.
 */
public class TableMeta {
    public long seqid;
    public long dk;
    public int tabno;
    public String dg;
    public String ep;
    public boolean isClusterTable;
}
