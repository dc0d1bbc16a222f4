/*
 * Looks up size details for one column, keyed by owner, table and column name, in the pd_tab_col
 * table of a SQLite database, and turns them into a type suffix or a length. Each method opens its
 * own JDBC connection, runs prepared queries, uses only the first matching row and closes the
 * statement and connection in finally, so calls share no state.
 */
package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从 SQLite 元数据库查询列的精度、标度和长度信息。
 */
final class ColumnMetadata {

    private static final Logger log = LoggerFactory.getLogger(ColumnMetadata.class);

    private ColumnMetadata() {
    }

    /**
     * Returns "float(p)" when a type-2 row has a precision but no scale, otherwise a parenthesised
     * precision and scale from a type-2 row with either one set, a single space when no type-2 row
     * matches, or null when any step throws.
     */
    static String getNumberPrecisionScale(String owner, String tableName, String colName)
    {
        String numScale="";
        Connection sqconn = null;
        PreparedStatement sqstmt =null;
        ResultSet sqrs =null;
        try {
             // The metadata database file is named after AppConfig.sqlitePath and resolved
             // against the working directory.
             sqconn = DriverManager.getConnection("jdbc:sqlite:" + AppConfig.sqlitePath + ".db");
             sqstmt = sqconn.prepareStatement("select dbr_precision, dbr_scale from pd_tab_col where table_name=? and table_owner=? and column_name=?  and (dbr_precision is not null and   dbr_scale is  null) and dbr_type=2");
             sqstmt.setString(1, tableName);
             sqstmt.setString(2, owner);
             sqstmt.setString(3, colName);
             sqrs = sqstmt.executeQuery();
             if(sqrs.next())
             {
                numScale = "float("+sqrs.getInt("dbr_precision")+")";
             }
             else
             {
                // The first statement is closed before its variable is reused, because the finally
                // block only closes the statement held last.
                sqstmt.close();
                sqstmt = sqconn.prepareStatement("select dbr_precision, dbr_scale from pd_tab_col where table_name=? and table_owner=? and column_name=?  and (dbr_precision is not null or   dbr_scale is not null) and dbr_type=2");
                sqstmt.setString(1, tableName);
                sqstmt.setString(2, owner);
                sqstmt.setString(3, colName);
                sqrs = sqstmt.executeQuery();
                if(sqrs.next())
                {
                    // JDBC getInt yields 0 for SQL NULL, so a missing precision or scale reads as
                    // 0 here.
                    int precision = sqrs.getInt("dbr_precision");
                    int scal = sqrs.getInt("dbr_scale");
                    // For example precision 0 with scale 0 gives "(38)", precision 10 with scale 0
                    // gives "(10)", and precision 10 with scale 2 gives "(10,2)"; precision 0 with
                    // scale 5 falls to the last branch and gives "(0,5)".
                    if((precision==0) && (scal==0)){
                        numScale = "(38)";
                    }
                    else if((precision!=0) && (scal==0)){
                        numScale = "("+precision+")";
                    }
                    else{
                        numScale = "("+precision+","+scal+")";
                    }
                }
                else
                {
                    // A single space, not an empty string, marks a column with no numeric
                    // metadata, which keeps it apart from the null returned on error.
                    numScale=" ";
                }
             }
         }catch(Exception e){
            log.error("error in getNumberPrecisionScale{}",e.getMessage());
            return null;
        }
        finally
        {
            if(sqstmt!=null)
            {
                try
                {
                    sqstmt.close();
                }catch(Exception e) {}
            }

            if(sqconn!=null)
            {
                try
                {
                    sqconn.close();
                }catch(Exception e) {}
            }
        }
        return numScale;
    }

    /**
     * Returns dbr_length from the first row whose type is 1, 96 or 23, with NULL read as 0; when
     * no row matches or any step throws, it returns 300.
     */
    static int getCharLength(String owner, String tableName, String colName)
    {
        int pre=0;
        Connection sqconn = null;
        PreparedStatement sqstmt =null;
        ResultSet sqrs =null;
        try {
            sqconn = DriverManager.getConnection("jdbc:sqlite:" + AppConfig.sqlitePath + ".db");
            sqstmt = sqconn.prepareStatement("select dbr_length from pd_tab_col where table_name=? and table_owner=? and column_name=?   and dbr_type in (1,96,23) ");
            sqstmt.setString(1, tableName);
            sqstmt.setString(2, owner);
            sqstmt.setString(3, colName);
            sqrs = sqstmt.executeQuery();
            if(sqrs.next())
            {
                pre= sqrs.getInt("dbr_length");
            }
            else
            {
                pre=300;
            }
        }catch(Exception e){
            log.error("getCharLength{}",e.getMessage());
            return 300;
        }
        finally
        {
            if(sqstmt!=null)
            {
                try
                {
                    sqstmt.close();
                }catch(Exception e) {}
            }

            if(sqconn!=null)
            {
                try
                {
                    sqconn.close();
                }catch(Exception e) {}
            }
        }
        return pre;
    }
}
