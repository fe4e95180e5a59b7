package com.lanronia.dbconnection;

/**
 * Stand-in for the maker's connection library: a server version, major and
 * minor.
 */
public class ServerVersion implements Comparable<ServerVersion>
{
	public static final ServerVersion V9_0 = new ServerVersion(9, 0);
	public static final ServerVersion V9_2 = new ServerVersion(9, 2);
	public static final ServerVersion V10_0 = new ServerVersion(10, 0);
	public static final ServerVersion V10_2 = new ServerVersion(10, 2);
	public static final ServerVersion V11_0 = new ServerVersion(11, 0);

	private final int major;
	private final int minor;

	public ServerVersion(int major, int minor)
	{
		this.major = major;
		this.minor = minor;
	}

	public int getMajor()
	{
		return major;
	}

	/** @return -1, 0 or 1 */
	public int compareTo(ServerVersion other)
	{
		int diff = major != other.major ? major - other.major : minor - other.minor;
		return Integer.signum(diff);
	}
}
