package unnamed;

/**
 * Where the platform's HTTP API is; the app sets baseUrl before it connects.
 */
public final class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    public String baseUrl;

    public static ServerConfig getInstance() {
        return instance;
    }
}
