package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in backend server (stubs/): the users and their tokens, shared by every area.
 */
public class Store {

	public static class User {
		public long id;
		public String idStr;
		public String userName;
		public String nickName;
		public String password;
		public String token;
		public boolean isTemp;
		public boolean isAdmin;
		public String mobile = "";
		public String avatarUrl = "";
		public int points;
	}

	public final Map<String, User> usersByName = new LinkedHashMap<String, User>();
	private final Map<String, User> usersByToken = new LinkedHashMap<String, User>();
	private long nextId = 1000;

	public long nextId() {
		return ++nextId;
	}

	public User addUser(String userName, String password, boolean isTemp) {
		User u = new User();
		u.id = nextId();
		u.idStr = Long.toString(u.id);
		u.userName = userName;
		u.nickName = userName;
		u.password = password;
		u.isTemp = isTemp;
		usersByName.put(userName, u);
		return u;
	}

	/** A fresh token for the user; the older one stops working. */
	public String newToken(User u) {
		if (u.token != null)
			usersByToken.remove(u.token);
		u.token = UUID.randomUUID().toString().replace("-", "");
		usersByToken.put(u.token, u);
		return u.token;
	}

	public User userByToken(String token) {
		return token == null ? null : usersByToken.get(token.trim());
	}

	public User userById(String idStr) {
		for (User u : usersByName.values())
			if (u.idStr.equals(idStr))
				return u;
		return null;
	}
}
