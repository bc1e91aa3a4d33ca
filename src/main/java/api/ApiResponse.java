package api;

/**
 * The server's answer: the error flag, its message and the data as a JSON string.
 */
public class ApiResponse {
    public boolean error;
    public String message;
    /**
     * Kept as a raw string, so each caller chooses the type it parses into.
     */
    public String data;
}
