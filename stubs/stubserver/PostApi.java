package stubserver;

/**
 * Part of the stand-in backend server (stubs/): the handlers of one area, with their state in memory.
 */
public class PostApi {
	final StubServer server;

	PostApi(StubServer server) {
		this.server = server;
	}
}
