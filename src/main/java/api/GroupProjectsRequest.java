package api;

/**
 * The body asking for the user's group projects; onlyNew leaves out those already taken part in.
 */
public class GroupProjectsRequest {
    /**
     * The credentials travel in the body, not in headers.
     */
    public String email;
    public String password;
    public boolean onlyNew;
}
