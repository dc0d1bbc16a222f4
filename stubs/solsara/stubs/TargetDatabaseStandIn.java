/*
 * Registers a JDBC driver for jdbc:standin: URLs that passes calls through proxies to SQLite,
 * rewriting some statements and Oracle-specific binds on the way.
 */
package solsara.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * STAND-IN for the target Oracle database of the data bridge (no Oracle server runs here). A JDBC
 * driver for URLs {@code jdbc:standin:<file>} that keeps the rows in an embedded SQLite file, so
 * they can be read back with {@code jdbc:sqlite:<file>}. The build leaves it in target/stubs, whose
 * META-INF/services entry lets DriverManager find it there.
 * <ul>
 * <li>{@code executeQuery} also runs DDL; {@code alter session ...} is accepted and does nothing;
 * {@code truncate table T} becomes {@code delete from T}.</li>
 * <li>{@code prepareStatement} returns an {@link OraclePreparedStatement}: setNUMBER, setDATE,
 * setRAW and the TIMESTAMP binds store a decimal, "yyyy-MM-dd HH:mm:ss", bytes and timestamp
 * text; other Oracle-only calls (temporary LOBs among them) are refused.</li>
 * </ul>
 */
public final class TargetDatabaseStandIn implements Driver {

    public static final String PREFIX = "jdbc:standin:";
    private static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static {
        try {
            DriverManager.registerDriver(new TargetDatabaseStandIn());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection inner = DriverManager.getConnection("jdbc:sqlite:" + url.substring(PREFIX.length()));
        return proxy(Connection.class, inner, (m, args) -> {
            if (m.getName().equals("createStatement") && args == null) {
                Statement st = inner.createStatement();
                return proxy(Statement.class, st, (sm, sargs) -> statementCall(st, sm, sargs));
            }
            if (m.getName().equals("prepareStatement") && args.length == 1) {
                PreparedStatement ps = inner.prepareStatement((String) args[0]);
                return proxy(OraclePreparedStatement.class, ps, (pm, pargs) -> bind(ps, pm, pargs));
            }
            return m.invoke(inner, args);
        });
    }

    private static Object statementCall(Statement st, Method m, Object[] args) throws Exception {
        if (m.getName().startsWith("execute") && args != null && args.length == 1) {
            String sql = ((String) args[0]).trim();
            String lower = sql.toLowerCase();
            if (lower.startsWith("alter session")) {
                // An alter session statement is dropped here and gives an empty result or false,
                // whereas Oracle would apply the session setting.
                return m.getName().equals("executeQuery") ? st.executeQuery("select 1 where 1 = 2") : Boolean.FALSE;
            }
            if (lower.startsWith("truncate table ")) {
                // Truncate becomes a delete, which, unlike Oracle's truncate, is not DDL and does
                // not commit on its own.
                sql = "delete from " + sql.substring("truncate table ".length());
            }
            if (m.getName().equals("executeQuery") && !lower.startsWith("select")) {
                st.execute(sql);
                return st.executeQuery("select 1 where 1 = 2");
            }
            return m.invoke(st, sql);
        }
        return m.invoke(st, args);
    }

    private static Object bind(PreparedStatement ps, Method m, Object[] args) throws Exception {
        Method plain = m.getDeclaringClass() == Object.class ? m : null;
        try {
            plain = PreparedStatement.class.getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
            // an Oracle-only call, handled below
        }
        if (plain != null) {
            return plain.invoke(ps, args);
        }
        int i = (Integer) args[0];
        Object v = args[1];
        if (v == null) {
            ps.setNull(i, Types.NULL);
            return null;
        }
        switch (m.getName()) {
            case "setNUMBER" -> ps.setBigDecimal(i, ((NUMBER) v).bigDecimalValue());
            case "setDATE" -> ps.setString(i, ((DATE) v).timestampValue().toLocalDateTime().format(DATE_TEXT));
            case "setRAW" -> ps.setBytes(i, ((RAW) v).getBytes());
            case "setTIMESTAMP" -> ps.setString(i, ((TIMESTAMP) v).timestampValue().toString());
            case "setTIMESTAMPTZ" -> ps.setString(i, TIMESTAMPTZ.toZonedDateTime(((TIMESTAMPTZ) v).toBytes()).toString());
            case "setTIMESTAMPLTZ" -> ps.setString(i, new TIMESTAMP(((TIMESTAMPLTZ) v).toBytes()).timestampValue().toString());
            // Any other Oracle-only call throws here, where the Oracle driver would carry it out.
            default -> throw new SQLFeatureNotSupportedException("stand-in target: " + m.getName());
        }
        return null;
    }

    private interface Call {
        Object apply(Method m, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Object inner, Call call) {
        InvocationHandler h = (p, m, args) -> {
            try {
                return call.apply(m, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return type.cast(Proxy.newProxyInstance(TargetDatabaseStandIn.class.getClassLoader(), new Class<?>[] {type}, h));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
