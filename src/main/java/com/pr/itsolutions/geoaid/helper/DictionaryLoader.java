/*
 * Downloads the dictionary and its version number with the credentials stored in the session, and
 * turns the dictionary JSON into DictionaryEntry objects. Each public getter hands a blocking
 * Retrofit call to a single-thread executor and waits on its FutureTask. The request runs on the
 * worker thread, but the caller still blocks until it ends. Network or HTTP failures come back as
 * null, while a dictionary that arrives but cannot be parsed becomes an empty list after an error
 * toast.
 */
package com.pr.itsolutions.geoaid.helper;

import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.DictionaryEntry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import retrofit2.Call;
import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class DictionaryLoader {
    private final UserSession settings;
    private final DictionaryApi dictionaryApi;
    /**
     * One worker thread per loader, so dictionary and version requests from the same loader run
     * one at a time in submission order.
     */
    private ExecutorService executor;

    public DictionaryLoader() {
        settings = new UserSession(AppController.appContext);
        dictionaryApi = ApiFactory.create(DictionaryApi.class);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The server sends the dictionary as a JSON array inside a string field, so it is parsed here
     * separately. Null ec_fg, ec_fd1 and ec_fd2 are replaced with empty strings, so after parsing
     * those three fields are never null.
     */
    private List<DictionaryEntry> parseDictionary(String result) {
        List<DictionaryEntry> dictionary;
        ObjectMapper mapper = new ObjectMapper();
        try {
            dictionary = mapper.readValue(result, new TypeReference<List<DictionaryEntry>>(){});

            for (int i = 0; i < dictionary.size(); i++) {
                if (dictionary.get(i).ec_fg == null) {
                    dictionary.get(i).ec_fg = "";
                }

                if (dictionary.get(i).ec_fd1 == null) {
                    dictionary.get(i).ec_fd1 = "";
                }

                if (dictionary.get(i).ec_fd2 == null) {
                    dictionary.get(i).ec_fd2 = "";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.showErrorToast("Konwersja słownika się nie powiodła, niepoprawnny format");
            // An empty list, not null, so in getDictionary a parse failure is distinguishable from
            // a failed download.
            dictionary = new ArrayList<>();
        }
        return dictionary;
    }

    private String fetchDictionaryJson() {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.email = settings.getEmail();
        loginRequest.password = settings.getPassword();

        Call<DictionaryResponse> call = dictionaryApi.getDictionary("https://geoaid.pl/android/api/getDictionary", loginRequest);
        try {
            Response<DictionaryResponse> response = call.execute();
            if (response.isSuccessful()) {
                return response.body().dictionary;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request pattern as fetchDictionaryJson against the version endpoint; returns null on
     * any failure or when the body carries no version.
     */
    private Integer fetchVersionNumber() {
        CredentialsRequest credentialsRequest = new CredentialsRequest();
        credentialsRequest.email = settings.getEmail();
        credentialsRequest.password = settings.getPassword();

        Call<VersionResponse> call = dictionaryApi.getVersion("https://geoaid.pl/android/api/getDictionaryVersion", credentialsRequest);
        try {
            Response<VersionResponse> response = call.execute();
            if (response.isSuccessful()) {
                return response.body().version;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unknown response properties are ignored, so only the dictionary text is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DictionaryResponse{
        @JsonProperty("dictionary")
        public String dictionary;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VersionResponse{
        @JsonProperty("version")
        public Integer version;
    }

    /**
     * Both request bodies serialise to the same two properties, email and password.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private class LoginRequest {
        @JsonProperty("email")
        public String email;

        @JsonProperty("password")
        public String password;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private class CredentialsRequest {
        @JsonProperty("email")
        public String email;

        @JsonProperty("password")
        public String password;
    }

    private interface DictionaryApi {
        @POST
        Call<VersionResponse> getVersion(@Url String url, @Body CredentialsRequest credentials);

        @POST
        Call<DictionaryResponse> getDictionary(@Url String url, @Body LoginRequest credentials);
    }

    private String fetchDictionaryRaw() {
        return fetchDictionaryJson();
    }

    private Integer fetchVersionRaw() {
        return fetchVersionNumber();
    }

    /**
     * Blocks the calling thread until the download finishes. Shows a toast and returns null when
     * the fetch yields null or the task fails. Otherwise returns the parseDictionary result, which
     * may be empty.
     */
    public List<DictionaryEntry> getDictionary() {
        FutureTask<String> futureTask = new FutureTask<>(this::fetchDictionaryRaw);
        executor.execute(futureTask);
        String response = null;

        try {
            response = futureTask.get();
            if (response == null) {
                AppUtils.showErrorToast("Błąd podczas pobierania słownika[N]");
                return null;
            }
        } catch (InterruptedException | ExecutionException e) {
            AppUtils.showErrorToast("Błąd podczas pobierania słownika");
            e.printStackTrace();
            return null;
        }

        return parseDictionary(response);
    }

    /**
     * Same blocking pattern as getDictionary but silent: any failure returns null without a toast.
     */
    public Integer getDictionaryVersion() {
        FutureTask<Integer> futureTask = new FutureTask<>(this::fetchVersionRaw);
        executor.execute(futureTask);
        Integer version = null;

        try {
            version = futureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

        if (version == null) {
            return null;
        }

        return version;
    }
}
