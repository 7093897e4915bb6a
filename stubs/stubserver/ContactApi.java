package stubserver;

/**
 * Part of the stand-in backend server (stubs/): the handlers of one area, with their state in memory.
 */
public class ContactApi {
	final StubServer server;

	ContactApi(StubServer server) {
		this.server = server;
	}
}
