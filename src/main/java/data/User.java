package data;

import java.util.LinkedHashMap;

/**
 * A user, whose account is its id, with its homes by id in stored order.
 */
public class User {

	private String id;
	private LinkedHashMap<String, Home> homes;

	public User(String id, LinkedHashMap<String, Home> homes) {
		this.id = id;
		this.homes = homes;
	}

	public String getId() {
		return id;
	}

	public String getAccount() {
		return id;
	}

	public LinkedHashMap<String, Home> getHomes() {
		return homes;
	}

}
