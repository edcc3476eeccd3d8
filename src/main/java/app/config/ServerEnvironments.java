package app.config;

/**
 * List of all server configurations available to the application.
 */
public final class ServerEnvironments {
    /**
     * Index-aligned with endpointUrls. Adding or reordering an entry in one array needs the same
     * change in the other.
     */
    public static final String[] environmentNames = {
            "Dev",
            "Staging",
            "Prod"
    };

    /**
     * The list of endpoint URLs corresponding to {@link #environmentNames}.
     */
    public static final String[] endpointUrls = {
            "http://dev.backend.example/Receive/Client.aspx",
            "https://sandbox.backend.example/Receive/Client.aspx",
            "https://client.backend.example/Receive/Client.aspx"
    };
}
