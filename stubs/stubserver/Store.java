package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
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
		public String invCode;
		public boolean isSetInvCode;
		public String invitedBy = "";
		public int gender = 1, babyGender = 1, height, weight, skinTypeId, nurseSchemeState;
		public String babyBirthday = "", dueDate = "", birthday = "", skinAnswer = "";
		public int[] followCategory = new int[0], skinProblem = new int[0];
		public boolean pushBirthdayFlag = true, pushPostFlag = true, pushProductFlag = true;
		/** The day (yyyy-MM-dd) of the last daily sign-in. */
		public String signedDay = "";
	}

	public final Map<String, User> usersByName = new LinkedHashMap<String, User>();
	private final Map<String, User> usersByToken = new LinkedHashMap<String, User>();
	private final Random random = new Random();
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
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++)
				sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			u.invCode = sb.toString();
		} while (userByInvCode(u.invCode) != null);
		usersByName.put(userName, u);
		return u;
	}

	/** Gives the user a new user name (a temporary user turned official). */
	public void rename(User u, String userName) {
		usersByName.remove(u.userName);
		u.userName = userName;
		usersByName.put(userName, u);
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

	public User userByMobile(String mobile) {
		for (User u : usersByName.values())
			if (mobile != null && mobile.length() > 0 && mobile.equals(u.mobile))
				return u;
		return null;
	}

	public User userByInvCode(String code) {
		for (User u : usersByName.values())
			if (u.invCode.equalsIgnoreCase(code))
				return u;
		return null;
	}
}
