/*
 * An immutable URL and login pair; MediaSession reads only urls from each one.
 */
package unnamed;

/**
 * A STUN or TURN server that a call may use.
 */
public final class IceServer {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServer(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
