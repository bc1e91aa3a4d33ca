package api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The company server's API called through Retrofit: a POST of the request body to the given path.
 */
public interface ApiService {
    @POST
    Call<ApiResponse> post(@Url String url, @Body GroupProjectsRequest body);
}
