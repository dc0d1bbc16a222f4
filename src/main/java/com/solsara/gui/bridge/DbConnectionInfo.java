package com.solsara.gui.bridge;

/**
 * One registered target connection: the login and the full JDBC URL that the bridge passes to
 * DriverManager unchanged.
 */
public class DbConnectionInfo {

	private final String userName;
	private final String password;
	private final String connectString;

	public DbConnectionInfo(String userName, String password, String connectString) {
		this.userName = userName;
		this.password = password;
		this.connectString = connectString;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getConnectString() {
		return connectString;
	}
}
