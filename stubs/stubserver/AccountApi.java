package stubserver;

/**
 * Part of the stand-in backend server (stubs/): the handlers of one area, with their state in memory.
 */
public class AccountApi {
	final StubServer server;

	AccountApi(StubServer server) {
		this.server = server;
	}
}
