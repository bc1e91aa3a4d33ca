/*
 * Moves survey projects between the local Room database and a remote service. Uploads send the
 * session's credentials and a serialized project through Volley, and the response may return a
 * global id to store plus a "sync" list of elements to merge in. Group projects are fetched with a
 * synchronous Retrofit call, saved as local projects, and their point lists are expanded into
 * typed borehole, core or probe records. Several entry points push database work onto a new
 * single-thread executor and then block on get(), so the caller still waits. Merging drops remote
 * elements whose names match the user's own stored elements, and reuses the ids of same-named
 * elements that belong to others.
 */
package com.pr.itsolutions.geoaid.helper;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.pr.itsolutions.geoaid.activity.LoginActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.GroupProject;
import com.pr.itsolutions.geoaid.types.GroupProjectPoint;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.VSS;

import api.ApiResponse;
import api.ApiService;
import api.GroupProjectsRequest;

import app.geo.dictionary.GeoDictionaries;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds only static methods and keeps no state of its own; each method that needs user data builds
 * a new UserSession from the application context.
 */
public class ProjectRemoteManager {

    /**
     * Runs the import on a new single-thread executor and waits for it, so the caller is still
     * blocked.
     */
    public static boolean importProjectElementsAsync(String data, Project project) throws InterruptedException, ExecutionException {
        // Parse failures inside importProjectElements come back as false, not as an exception;
        // only unexpected runtime errors reach the caller, wrapped in ExecutionException by get().
        FutureTask<Boolean> task = new FutureTask<>(
                () -> {
                    return importProjectElements(project, data);
                }
        );
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        // shutdown() still lets the task that was already submitted run to the end, and lets the
        // worker thread stop once it finishes.
        executor.shutdown();
        return task.get();
    }

    /**
     * Sends the request and returns at once; the outcome is handled later in the Volley callbacks,
     * and on any local conversion failure the method shows a toast and sends nothing.
     */
    public static void uploadProject(Project project){

        UserSession userSession = new UserSession(AppController.appContext);
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", userSession.getEmail());
            jsonBody.put("password", userSession.getPassword());

            String jsonProject = projectToJson(project);
            // projectToJson returns an empty string only when writing the wrapper object fails,
            // and that case aborts the upload here.
            if(jsonProject == null || jsonProject.isEmpty()) {
                AppUtils.showErrorToast("Przesłanie projektu nie powiodło się [PCONVI]");
                return;
            }

            // The value is a string holding an object whose "project" member is itself the project
            // serialized as a string, so the project JSON is nested as text inside text.
            jsonBody.put("project", jsonProject);
            jsonBody.put("hardware_id", LoginActivity.getAndroidId());
        } catch (JSONException exception) {
            exception.printStackTrace();
            AppUtils.showErrorToast("Przesłanie projektu nie powiodło się [PCONVO]");
            return;
        }

        String full_url = "https://service.example/android/api/uploadProject";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                full_url,
                jsonBody,
                response -> {
                    handleUploadResponse(project, response);
                },
                error -> {
                    handleUploadError(error);
                });
        // The request is queued under the tag "upload_project" on the app-wide queue owned by
        // AppController.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "upload_project");
    }

    /**
     * Blocks the caller until saveGroupProject finishes on a worker thread; checked failures,
     * including JSON errors from point parsing, are rethrown unchecked as RuntimeException.
     */
    public static boolean addGroupProject(GroupProject groupProject) {

        FutureTask<Boolean> task = new FutureTask<>(
                () -> {
                    return saveGroupProject(groupProject);
                }
        );
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
        try {
            return task.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first type check that matches runs, in this order: soil layer, rock, CPT, DP, LPD,
     * VSS; a type that matches none of them inserts nothing.
     */
    static void insertGroupProjectPoints(String points, String type, long projectId, String projectName, boolean iso) throws JsonProcessingException {

        List<GroupProjectPoint> pointsList = parseGroupProjectPoints(points);
        // An empty point list returns before the database or the session is touched.
        if (pointsList.isEmpty()) {
            return;
        }

        for (GroupProjectPoint point : pointsList) {
            if (point.notes == null) point.notes = "";
            // Coordinates that are null, zero or negative become DEFAULT_GEO; for example X = -5.0
            // or Z = 0.0 are both replaced, so a zero elevation cannot be stored from here.
            if (point.X == null || point.X <= 0) point.X = ProjectElementBase.DEFAULT_GEO;
            if (point.Y == null || point.Y <= 0) point.Y = ProjectElementBase.DEFAULT_GEO;
            if (point.Z == null || point.Z <= 0) point.Z = ProjectElementBase.DEFAULT_GEO;
        }

        RoomDBInstance DB = RoomDBInstance.getInstance();
        int user_id;
        UserSession userSession;

        userSession = new UserSession(AppController.appContext);
        user_id = userSession.getUserId();

        // Every record copies X into szerokosc_geo, Y into dlugosc_geo and Z into rzedna_geo, and
        // is linked to the new project through projectId and projectName.
        if(AppUtils.isSoilLayer(type)) {

            List<Quabebex> boreholesList = new ArrayList<>();
            Quabebex quabebex;
            for (GroupProjectPoint onePoint : pointsList) {
                quabebex = Quabebex.createQuabebex();
                quabebex.name = onePoint.name;
                quabebex.glebokoscProfilu = onePoint.depth ;
                quabebex.komentarz = onePoint.notes;
                quabebex.rzedna_geo = onePoint.Z;
                quabebex.szerokosc_geo = onePoint.X;
                quabebex.dlugosc_geo = onePoint.Y;
                quabebex.project_id = projectId;
                quabebex.projectName = projectName;
                quabebex.user_id = user_id;
                quabebex.operator = userSession.getOperator();
                quabebex.nadzor = userSession.getSupervisor();
                quabebex.typWiercenia = userSession.getDrillingType();
                quabebex.typWiertnicy = userSession.getRigType();
                // Boreholes start with empty layer lists, for both the iso and the regular layers.
                quabebex.isoLayers = new ArrayList<>();
                quabebex.layers = new ArrayList<>();
                boreholesList.add(quabebex);
            }

            DB.quabebexDao().insertMultiple(boreholesList);
            return;
        }

        if (AppUtils.isRockType(type)) {

            List<Core> coresList = new ArrayList<>();
            Core core;
            for (GroupProjectPoint onePoint : pointsList) {
                // A rock point missing its step or diameter is skipped with a toast, and the
                // remaining points are still processed.
                if (onePoint.coreStep == null || onePoint.coreDiameter == null) {
                    AppUtils.showErrorToast("Brak średnicy wiercenia lub długości kroku w badaniu " + onePoint.name);
                    continue;
                }
                // The step must be positive and the diameter must appear in
                // GeoDictionaries.coreDiameter, where indexOf returns -1 when it is absent; for
                // example a coreStep of 0 skips the point.
                if (onePoint.coreStep <= 0 || AppUtils.indexOf(GeoDictionaries.coreDiameter, onePoint.coreDiameter) == -1) {
                    AppUtils.showErrorToast("Niepoprawna wartość średnicy lub kroku w badaniu " + onePoint.name);
                    continue;
                }
                core = Core.createCore();
                core.name = onePoint.name;
                core.glebokoscOdwiertu = onePoint.depth;
                core.komentarz = onePoint.notes;
                core.rzedna_geo = onePoint.Z;
                core.szerokosc_geo = onePoint.X;
                core.dlugosc_geo = onePoint.Y;
                core.dlugoscKroku = onePoint.coreStep;
                core.srednica = onePoint.coreDiameter;
                core.project_id = projectId;
                core.projectName = projectName;
                core.user_id = user_id;
                core.operator = userSession.getOperator();
                core.nadzor = userSession.getSupervisor();
                core.typWiercenia = userSession.getDrillingType();
                core.typWiertnicy = userSession.getRigType();
                core.coreLevels = new ArrayList<>();
                coresList.add(core);
            }

            // If every point was skipped, insertMultiple receives an empty list.
            DB.coreDao().insertMultiple(coresList);
            return;
        }

        if(AppUtils.isCptType(type)) {

            List<CPT> cptList = new ArrayList<>();
            CPT cpt;
            for (GroupProjectPoint onePoint : pointsList) {
                cpt = CPT.createCPT();
                cpt.name = onePoint.name;
                cpt.komentarz = onePoint.notes;
                cpt.rzedna_geo = onePoint.Z;
                cpt.szerokosc_geo = onePoint.X;
                cpt.dlugosc_geo = onePoint.Y;
                cpt.project_id = projectId;
                cpt.projectName = projectName;
                cpt.user_id = user_id;
                cpt.operator = userSession.getOperator();
                cpt.nadzor = userSession.getSupervisor();
                cpt.levels = new ArrayList<>();
                // A positive depth pre-fills the CPT levels down to that depth; a null or
                // non-positive depth leaves the level list empty.
                if (onePoint.depth != null && onePoint.depth > 0)
                    cpt.fillInitialCPTLevels(onePoint.depth);
                cptList.add(cpt);
            }

            DB.cptDao().insertMultiple(cptList);
            return;
        }

        if(AppUtils.containsDp(type)) {

            List<DPX> probesList = new ArrayList<>();
            DPX dpxProbe;
            for (GroupProjectPoint onePoint : pointsList) {
                dpxProbe = DPX.createDpx();
                dpxProbe.name = onePoint.name;
                dpxProbe.komentarz = onePoint.notes;
                dpxProbe.rzedna_geo = onePoint.Z;
                dpxProbe.szerokosc_geo = onePoint.X;
                dpxProbe.dlugosc_geo = onePoint.Y;
                dpxProbe.project_id = projectId;
                dpxProbe.projectName = projectName;
                dpxProbe.user_id = user_id;
                dpxProbe.levels = new ArrayList<>();
                // Same rule as for CPT: levels are pre-filled only when the depth is positive.
                if (onePoint.depth != null && onePoint.depth > 0)
                    dpxProbe.fillInitialDpxLevels(onePoint.depth);
                probesList.add(dpxProbe);
            }

            DB.dpxDao().insertMultiple(probesList);
            return;
        }

        if(AppUtils.isLpdType(type)) {

            List<LPD> probesList = new ArrayList<>();
            LPD lpdProbe;
            for (GroupProjectPoint onePoint : pointsList) {
                lpdProbe = LPD.createLPD();
                lpdProbe.name = onePoint.name;
                lpdProbe.komentarz = onePoint.notes;
                lpdProbe.rzedna_geo = onePoint.Z;
                lpdProbe.szerokosc_geo = onePoint.X;
                lpdProbe.dlugosc_geo = onePoint.Y;
                lpdProbe.project_id = projectId;
                lpdProbe.projectName = projectName;
                lpdProbe.user_id = user_id;
                // Unlike CPT and DP, LPD records always start with no levels, whatever the depth.
                lpdProbe.levels = new ArrayList<>();
                probesList.add(lpdProbe);
            }

            DB.lpdDao().insertMultiple(probesList);
            return;
        }

        if(AppUtils.isVssType(type)) {

            List<VSS> probesList = new ArrayList<>();
            VSS vssProbe;
            for (GroupProjectPoint onePoint : pointsList) {
                // The pressure must be exactly 25, 35 or 45; for example a vssType of 30 or null
                // skips the point with a toast.
                if (onePoint.vssType == null || (onePoint.vssType != 25 && onePoint.vssType != 35 && onePoint.vssType != 45)) {
                    AppUtils.showErrorToast("Brak zadanego ciśnienia w badaniu " + onePoint.name);
                    continue;
                }
                vssProbe = VSS.createVSS();
                vssProbe.name = onePoint.name;
                vssProbe.komentarz = onePoint.notes;
                vssProbe.rzedna_geo = onePoint.Z;
                vssProbe.szerokosc_geo = onePoint.X;
                vssProbe.dlugosc_geo = onePoint.Y;
                vssProbe.vssType = onePoint.vssType;
                vssProbe.project_id = projectId;
                vssProbe.projectName = projectName;
                vssProbe.user_id = user_id;
                vssProbe.levels = new ArrayList<>();
                probesList.add(vssProbe);
            }
            DB.vssDao().insertMultiple(probesList);
        }
    }

    /**
     * On a serialization failure the error is only logged and the node is left without a "project"
     * member, so the caller then serializes an object without it.
     */
    private static void putProjectJson(
            ObjectMapper mapper,
            ObjectNode j,
            Project project
    ) {
        try {
            j.put("project", mapper.writeValueAsString(project));
        } catch (JsonProcessingException exception) {
            Log.e("JSON CONVERSION ERROR", "Could not convert project object to string");
            exception.printStackTrace();
        }
    }

    /**
     * Because of type erasure, TypeReference<List<T>> alone carries no element class; overriding
     * getType supplies List<cls> from the type factory, so Jackson builds cls instances rather
     * than maps.
     */
    private static <T> List<T> parseJsonList(String data, Class<T> cls) throws JsonProcessingException {
       ObjectMapper mapper = new ObjectMapper();
       // Unknown JSON fields are ignored here, whereas the group-project parsers below use a
       // default mapper, which throws on unknown fields.
       mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
       return mapper.readValue(data, new TypeReference<List<T>>() {
            @Override
            public Type getType() {
                return mapper
                        .getTypeFactory()
                        .constructCollectionType( List.class, cls);
            }
        });
    }

    // Removes and returns the first element matching the predicate, or null if none matches.
    public static <T> T removeFirstMatching(Iterable<? extends T> values, Predicate<? super T> predicate) {
        // Modifies the passed collection, so its iterator must support remove(); only the first
        // match is removed and later duplicates stay.
        Iterator<? extends T> iterator = values.iterator();

        while(iterator.hasNext()) {
            T value = iterator.next();
            if (predicate.test(value)) {
                iterator.remove();
                return value;
            }
        }

        return null;
    }

    /**
     * Returns the parsed list, or null after showing a toast on any network, HTTP, server-side or
     * parsing failure; call.execute() is synchronous, so the caller waits for the round trip.
     */
    public static List<GroupProject> fetchGroupProjects() {
        Call<ApiResponse> call;
        UserSession userSession = new UserSession(AppController.appContext);
        GroupProjectsRequest json = new GroupProjectsRequest();
        json.email = userSession.getEmail();
        json.password = userSession.getPassword();
        // Asks the server only for group projects not delivered before.
        json.onlyNew = true;
        ApiService api = ApiFactory.create(ApiService.class);
        call = api.post( "/android/api/getGroupProjects", json);
        Response<ApiResponse> result;
        try {
            result = call.execute();
        } catch (IOException e) {
            // The message depends on whether the device currently has a connection, so a failure
            // while offline is reported differently from other I/O errors.
            AppUtils.showErrorToast( !AppUtils.isNetworkConnected() ? "Nie udało się pobrać nowych grupowych projektów. Brak dostępu do internetu." : "Nie udało się pobrać nowych grupowych projektów[C].");
            return null;
        }
        // Non-2xx responses and empty bodies are treated the same way.
        if(result == null || !result.isSuccessful() || result.body() == null) {
            AppUtils.showErrorToast("Nie udało się odczytać nowych grupowych projektów[N].");
            return null;
        }
        try {
            // The server can answer successfully yet flag an error; its own message is then shown
            // unchanged.
            if(result.body().error) {
                AppUtils.showErrorToast(result.body().message);
                return null;
            }
            // data is a JSON string that is parsed separately into GroupProject objects.
            return parseGroupProjects(result.body().data);
        } catch (JsonProcessingException exception) {
            exception.printStackTrace();
            Log.i("Project remote manager", exception.getMessage());
            AppUtils.showErrorToast("Nie udało się odczytać nowych grupowych projektów[J].");
        } catch(Exception exception) {
            Log.e("Project remote manager", "Unexpected error", exception);
            AppUtils.showErrorToast("Wystąpił nieoczekiwany błąd.");
        }

        return null;
    }

    /**
     * Uses a default mapper, so a point JSON with a field GroupProjectPoint lacks throws
     * JsonProcessingException.
     */
    public static List<GroupProjectPoint> parseGroupProjectPoints(String data) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(data, new TypeReference<List<GroupProjectPoint>>() {
        });
    }

    private static List<GroupProject> parseGroupProjects(String data) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(data, new TypeReference<List<GroupProject>>() {
        });
    }

    private static void showAddedProjects(StringBuilder projects) {
        String message =  "Dodano projekt grupowy: " + projects;
        AppUtils.showSuccessToast(message);
    }

    /**
     * Returns false when an iso project is not of a soil-layer type or the group project was
     * already added for this user; it returns true otherwise, even when the insert yields a
     * negative id.
     */
    private static Boolean saveGroupProject(GroupProject groupProject) throws JsonProcessingException {

        RoomDBInstance DB = RoomDBInstance.getInstance();
        UserSession userSession = new UserSession(AppController.appContext);
        StringBuilder projects = new StringBuilder();

        // A null iso counts as non-iso, so such projects pass this check for any type.
        if (groupProject.iso != null && groupProject.iso && !AppUtils.isSoilLayer(groupProject.type)) {
            AppUtils.showErrorToast("Niepoprawny typ badania. Nie udało się dodać projektu: " + groupProject.project_name);
            return false;
        }

        // Duplicates are detected by masterId per user, not by project name.
        if(DB.projectDao().groupProjectAlreadyAdded(groupProject.masterId, userSession.getUserId())) {
            AppUtils.showWarningToast("Projekt już został wcześniej dodany: " + groupProject.project_name);
            return false;
        }

        // masterId is passed for the last two constructor arguments.
        Project project = new Project(
                groupProject.project_name,
                userSession.getUserId(),
                groupProject.inwestor,
                groupProject.zleceniodawca,
                groupProject.rejon,
                groupProject.miasto,
                groupProject.gmina,
                groupProject.powiat,
                groupProject.projectDate,
                userSession.getEmail(),
                groupProject.type,
                groupProject.master,
                groupProject.iso,
                groupProject.masterId,
                groupProject.masterId
        );

        Long id = DB.projectDao().insertProject(project);
        // A negative row id is treated as the project already existing, and no points are
        // inserted.
        if(id >= 0) {
            String masterName = groupProject.master;
            projects.append(groupProject.project_name + " - " + masterName + "\n");
            String points = groupProject.points;
            if (points != null) {
                // The new row id links every inserted point record to the project just created.
                insertGroupProjectPoints(points, groupProject.type, id, groupProject.project_name, groupProject.iso != null && groupProject.iso);
            }
        } else {
            AppUtils.showWarningToast("Dodanie projektu " + groupProject.project_name + " nie jest możliwe gdyż taki projekt już istnieje.");
        }

        // This runs on a worker thread, so the success toast is posted to the current activity's
        // UI thread, and only when the project row was inserted.
        if (!projects.toString().isEmpty()) AppController.getCurrentActivity().runOnUiThread(() -> showAddedProjects(projects));

        return true;
    }

    /**
     * A raw Set; membership is tested by the element's name only.
     */
    private static boolean containsElementName(Set listToTest, ProjectElementBase element) {
        return listToTest.contains(element.name);
    }

    private static boolean hasSameName(ProjectElementBase remoteElement, ProjectElementBase dbElement) {
        return dbElement.name.equals(remoteElement.name);
    }

    /**
     * Returns false only when the JSON cannot be parsed; a project type that matches no branch
     * returns true without doing anything.
     */
    private static Boolean importProjectElements(Project project, String json){

        long id = project.id;

        String type = project.projectType;
        RoomDBInstance DB = RoomDBInstance.getInstance();

        try {
            // Branch order here (soil, DP, CPT, LPD, VSS, rock) differs from
            // insertGroupProjectPoints, which matters only if a type satisfies more than one
            // check.
            if(AppUtils.isSoilLayer(type)) {
                List<Quabebex> boreholes = parseJsonList(json, Quabebex.class);
                // The stored list includes elements from every user of the project;
                // mergeElementsWithDb splits them by owner.
                List<Quabebex> others = DB.quabebexDao().getAllProjectBoreholesSimpleList(id);
                boreholes = mergeElementsWithDb(boreholes, others, id, project.user_id, project.nazwa);

                // save to DB
                if(!boreholes.isEmpty()) DB.quabebexDao().insertMultiple(boreholes);
           } else if(AppUtils.containsDp(type)) {
                List<DPX> probes = parseJsonList(json, DPX.class);
                List<DPX> others = DB.dpxDao().getAllProjectDPXsSimpleList(id);
                probes = mergeElementsWithDb(probes, others, id, project.user_id, project.nazwa);

                // save to DB
               if(!probes.isEmpty()) DB.dpxDao().insertMultiple(probes);
            } else if(AppUtils.isCptType(type)) {
                List<CPT> probes = parseJsonList(json, CPT.class);
                List<CPT> others = DB.cptDao().getAllProjectCPTsSimpleList(id);
                probes = mergeElementsWithDb(probes, others, id, project.user_id, project.nazwa);

                // save to DB
               if(!probes.isEmpty()) DB.cptDao().insertMultiple(probes);
            } else if(AppUtils.isLpdType(type))  {
                List<LPD> probes = parseJsonList(json, LPD.class);
                List<LPD> others = DB.lpdDao().getAllProjectLPDsSimpleList(id);
                probes = mergeElementsWithDb(probes, others, id, project.user_id, project.nazwa);

                // save to DB
                if(!probes.isEmpty()) DB.lpdDao().insertMultiple(probes);
            } else if(AppUtils.isVssType(type)) {
                List<VSS> probes = parseJsonList(json, VSS.class);
                List<VSS> others = DB.vssDao().getAllProjectVSSsSimpleList(id);
                probes = mergeElementsWithDb(probes, others, id, project.user_id, project.nazwa);

                // save to DB
                if(!probes.isEmpty()) DB.vssDao().insertMultiple(probes);
            } else if(AppUtils.isRockType(type)) {
                List<Core> probes = parseJsonList(json, Core.class);
                List<Core> others = DB.coreDao().getAllProjectCoresSimpleList(id);
                probes = mergeElementsWithDb(probes, others, id, project.user_id, project.nazwa);

                // save to DB
               if(!probes.isEmpty()) DB.coreDao().insertMultiple(probes);
            }

        } catch (JsonProcessingException exception) {
           exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the count reported by the DAO update for the project's local id.
     */
    private static Integer setProjectGlobalId(Long globalId, Project project) {
        RoomDBInstance DB = RoomDBInstance.getInstance();
        return DB.projectDao().updateProjectGlobalId(globalId, project.id);
    }

    /**
     * Runs in the Volley success callback and blocks there on both the global-id update and the
     * sync import.
     */
    private static void handleUploadResponse(Project project, JSONObject response) {
        try {
            // getBoolean throws when "error" is missing, which falls through to the generic error
            // toast below.
            if(response.getBoolean("error") != true) {
                // optLong returns -1 when "globalId" is absent, and that value skips the update.
                Long globalId = response.optLong("globalId", -1);
                if(globalId != -1) {
                    FutureTask<Integer> task = new FutureTask<>(
                            () -> {
                                return setProjectGlobalId(globalId, project);
                            }
                    );
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(task);
                    executor.shutdown();
                    // Waiting here ensures the global id is stored before any sync import starts.
                    task.get();
                }

                // With a null fallback, optString yields null only when "sync" is absent.
                String sync = response.optString("sync", null);
                if(sync != null) {
                    // Only projects with a masterId, which are group projects, import the returned
                    // elements; the boolean result of the import is ignored.
                    if(project.masterId != null) {
                        importProjectElementsAsync(sync, project);
                    }
                }

                // The success toast is shown even when the sync import returned false.
                AppUtils.showSuccessToast(response.getString("message"));
            } else {
                AppUtils.showErrorToast(response.getString("message"));
            }
        } catch (JSONException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
            AppUtils.showErrorToast("Błąd podczas dodawania projektu");
            Log.i("Project remote manager", e.getMessage());
        }
    }

    private static void handleUploadError(VolleyError error) {
        // The class is compared exactly, so a subclass of AuthFailureError gets the generic
        // message.
        AppUtils.showErrorToast(
                error.getClass().equals(AuthFailureError.class)
                        ? "Nie udało się przesłać projektu. Jeżeli zmieniano ostatnio hasło należy ponownie zalogować się w aplikacji."
                        : "Nie udało się przesłać projektu.[C]"
        );
    }

    /**
     * Example: the DB holds A (mine) and B (another user's, id 7); a remote list of A, B, C
     * becomes B with id 7 and C with id 0. Both input lists are modified in place.
     */
    private static <T extends ProjectElementBase> List<T> mergeElementsWithDb(List<T> remoteElements, List<T> dbElements, long projectId, int userId, String projectName) {
        // separate names of all project elements in db into mine and someone else's
        Set<String> myNames = new LinkedHashSet<>();
        Set<String> othersNames = new LinkedHashSet<>();
        for (T other : dbElements) {
            // Elements with a null global_user_id are counted as someone else's.
            if (other.global_user_id != null && other.global_user_id == userId)
                myNames.add(other.name);
            else othersNames.add(other.name);
        }

        // remove all elements that are mine from remote array
        remoteElements.removeIf(element -> containsElementName(myNames, element));

        for(T remoteElement : remoteElements) {
            remoteElement.project_id = projectId;
            remoteElement.user_id = userId;
            remoteElement.projectName = projectName;
            // Remote ids are discarded so they cannot collide with local row ids; 0 stays unless a
            // same-named element of another user supplies an id.
            remoteElement.id = 0;

            // if pt exist in other user data, then try to take it's id
            if(othersNames.contains(remoteElement.name)) {
                // Taking the match out of dbElements stops two remote elements with the same name
                // from both claiming one stored row; the second gets another same-named row's id
                // or keeps 0.
                T found = removeFirstMatching(dbElements, (T elT) -> ProjectRemoteManager.hasSameName(remoteElement, elT));
                if(found != null) remoteElement.id = found.id;
            }
        }

        return remoteElements;
    }

    /**
     * Wraps the project as a string under "project" and returns the wrapper's JSON, or an empty
     * string if writing the wrapper fails.
     */
    private static String projectToJson(Project project) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        putProjectJson(mapper, json, project);
        try {
            return mapper.writer().writeValueAsString(json);
        } catch (JsonProcessingException exception) {
            Log.e("JSON CONVERSION ERROR", "Could not read json string from array node");
            exception.printStackTrace();
            return "";
        }
    }
}
