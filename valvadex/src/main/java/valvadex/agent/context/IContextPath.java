/*
 * Maps a request URL, with its hash, to an application context path; PathMatch and PathPrefix
 * implement it.
 */
package valvadex.agent.context;

public interface IContextPath {
	String path(int hash, String url);

	void update();

	String name();
}
