/*
 * Holds one router's settings in public string fields, built empty, from a Routers row, or from a
 * name, address, port and https flag. Equality and toString use address, which only the
 * four-argument constructor sets.
 */
package kr.co.torrorex.wol.utils;

import android.database.Cursor;

public class EFMRouter {
	public String serial;
	public String name;
	public String lan_mac;
	public String lan_ip;
	public String lan_mask;
	public String wl_mac;
	public String wan_ip;
	public String ddns_address;
	public String ddns_status;
	public String remote_port;
	public String username;
	public String pass;
	public String system_type;
	public String firmware_version;
	/**
	 * Default used by the no-argument constructor; the Cursor constructor overwrites it with the
	 * column value.
	 */
	public String admin_port = "80";
	/**
	 * Not a table column, so it stays null for routers read from a Cursor.
	 */
	public String address;
	public boolean useHttps;
	public boolean useWanHttps;

	public EFMRouter() {
		super();
	}
	
	public EFMRouter(Cursor cursor) {
		// The cursor must contain every column read here by name, because getColumnIndex returns
		// -1 for a missing one.
		serial = cursor.getString(cursor.getColumnIndex("serial"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		// Stored as integers: 1 gives true and any other value gives false.
		useHttps = cursor.getInt(cursor.getColumnIndex("useHttps")) == 1;			
		lan_ip = cursor.getString(cursor.getColumnIndex("lan_ip"));
		lan_mac = cursor.getString(cursor.getColumnIndex("lan_mac"));
		lan_mask = cursor.getString(cursor.getColumnIndex("lan_mask"));
		wl_mac = cursor.getString(cursor.getColumnIndex("wl_mac"));
		useWanHttps = cursor.getInt(cursor.getColumnIndex("useWanHttps")) == 1;
		ddns_address = cursor.getString(cursor.getColumnIndex("ddns_address"));
		remote_port = cursor.getString(cursor.getColumnIndex("remote_port"));
		username = cursor.getString(cursor.getColumnIndex("username"));
		pass = cursor.getString(cursor.getColumnIndex("pass"));
		system_type = cursor.getString(cursor.getColumnIndex("system_type"));
		firmware_version = cursor.getString(cursor.getColumnIndex("firmware_version"));
		admin_port = cursor.getString(cursor.getColumnIndex("admin_port"));
	}
	
	public EFMRouter(String name, String address, int port, boolean useHttps) {
		super();
		this.address = address;
		this.name = name;
		// For example, port 8080 is stored as "8080".
		this.admin_port = String.valueOf(port);
		this.useHttps = useHttps;
	}

	
	@Override
	public boolean equals(Object o) {
		try {
			// The same object is equal before address is read. A non-EFMRouter argument or a null
			// address throws inside the try, is printed and gives false, so for Cursor-built
			// routers only the identity check can return true.
			EFMRouter router = (EFMRouter) o;
			if (router == this || address.equalsIgnoreCase(router.address))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String toString() {
		// For example, name "Home" with address "host" gives "Home (host)", and null fields print
		// as "null".
		return name + " (" + address + ")";
	}
}
