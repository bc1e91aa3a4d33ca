package com.pr.itsolutions.geoaid.helper;

import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.DictionaryEntry;

import d2.s_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import o6.t_2;

import q6.o_2;

import t1.p_2;
import t1.u_2;

public class DictionaryLoader {
    private final UserSession settings;
    private final DictionaryApi dictionaryApi;
    private ExecutorService executor;

    public DictionaryLoader() {
        settings = new UserSession(AppController.appContext);
        dictionaryApi = ApiFactory.create(DictionaryApi.class);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Parses the JSON list and replaces null ec_fg, ec_fd1 and ec_fd2 with "" so callers can use
     * them without null checks. Malformed JSON shows a toast and returns an empty list, never
     * null.
     */
    private List<DictionaryEntry> parseDictionary(String result) {
        List<DictionaryEntry> dictionary;
        s_2 mapper = new s_2();
        try {
            dictionary = mapper.w(result, new b2.b_2<List<DictionaryEntry>>(){});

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
            dictionary = new ArrayList<>();
        }
        return dictionary;
    }

    /**
     * Posts the stored credentials and returns the dictionary string. A non-successful response or
     * an I/O error returns null.
     */
    private String fetchDictionaryJson() {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.email = settings.getEmail();
        loginRequest.password = settings.getPassword();

        o6.b_2<DictionaryResponse> call = dictionaryApi.getDictionary("https://geoaid.pl/android/api/getDictionary", loginRequest);
        try {
            t_2<DictionaryResponse> response = call.b();
            if (response.e()) {
                return response.a().dictionary;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request pattern as the dictionary fetch. Returns null when the response fails or the
     * request cannot be sent.
     */
    private Integer fetchVersionNumber() {
        CredentialsRequest credentialsRequest = new CredentialsRequest();
        credentialsRequest.email = settings.getEmail();
        credentialsRequest.password = settings.getPassword();

        o6.b_2<VersionResponse> call = dictionaryApi.getVersion("https://geoaid.pl/android/api/getDictionaryVersion", credentialsRequest);
        try {
            t_2<VersionResponse> response = call.b();
            if (response.e()) {
                return response.a().version;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @p_2(ignoreUnknown = true)
    public static class DictionaryResponse{
        @u_2("dictionary")
        public String dictionary;
    }

    @p_2(ignoreUnknown = true)
    public static class VersionResponse{
        @u_2("version")
        public Integer version;
    }

    @p_2(ignoreUnknown = true)
    private class LoginRequest {
        @u_2("email")
        public String email;

        @u_2("password")
        public String password;
    }

    @p_2(ignoreUnknown = true)
    private class CredentialsRequest {
        @u_2("email")
        public String email;

        @u_2("password")
        public String password;
    }

    private interface DictionaryApi {
        @o_2
        o6.b_2<VersionResponse> getVersion(@q6.y_2 String url, @q6.a_2 CredentialsRequest credentials);

        @o_2
        o6.b_2<DictionaryResponse> getDictionary(@q6.y_2 String url, @q6.a_2 LoginRequest credentials);
    }

    private String fetchDictionaryRaw() {
        return fetchDictionaryJson();
    }

    private Integer fetchVersionRaw() {
        return fetchVersionNumber();
    }

    /**
     * Blocks the caller until the single worker thread has finished the network call. Returns null
     * after a fetch error and shows a toast; a successful fetch gives a non-null list.
     */
    public List<DictionaryEntry> getDictionary() {
        FutureTask<String> futureTask = new FutureTask<>(this::fetchDictionaryRaw);
        executor.execute(futureTask);
        String response = null;

        try {
            // Runs on the executor so the network call is never made on the caller's thread, even
            // though the caller still waits for the result.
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
     * Returns null on any fetch failure, with no toast, unlike getDictionary.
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
