package com.pr.itsolutions.geoaid.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.example.itsolutions.geotech.R;
import com.google.android.material.snackbar.Snackbar;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.Quabebex;
import com.pr.itsolutions.geoaid.types.CPT;
import com.pr.itsolutions.geoaid.types.CPTLevel;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.DPXLevel;
import com.pr.itsolutions.geoaid.types.LPD;
import com.pr.itsolutions.geoaid.types.LPDLevel;
import com.pr.itsolutions.geoaid.types.ProjectElementBase;
import com.pr.itsolutions.geoaid.types.VSS;
import com.pr.itsolutions.geoaid.types.VSSLevel;

import app.geo.dictionary.GeoDictionaries;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.LookupTranslator;

public class AppUtils {
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0", createSymbols());
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", createSymbols());
    public static final DecimalFormat threeDecimalFormat = new DecimalFormat("0.000", createSymbols());
    public static final DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000", createSymbols());

    public static String EM_DASH = "\u2014";
    private static DecimalFormat cachedDecimalFormat = null;
    public static final CharSequenceTranslator escaper;
    private static final String[] illegalFileNameChars = new String[] {
            "[|]",
            "[\\\\]",
            "[\"]",
            "[/]",
            "[']",
            "[?]",
            "[*]",
            "[<]",
            "[:]",
            "[>]",
            "[\\[]",
            "[\\]]",
    };
    private static final String[] quoteChars = { "\"", "'", "`", "\\" };

    static {
        Map escapeMap = new HashMap<>();

        escapeMap.put("\"", "\\\"");
        escapeMap.put("'", "\\'");
        escapeMap.put("\\", "\\\\");
        escapeMap.put("/", "\\/");

        escaper = new AggregateTranslator(new LookupTranslator(Collections.unmodifiableMap(escapeMap) ));

    }


    private static long directorySize(File dir) {
        long size = 0L;
        if (dir == null || !dir.isDirectory()) return 0L;

        File[] files = dir.listFiles();
        if (files == null) return 0L;

        for (File child : files) {
            if (child.isFile()) {
                size += child.length();
            } else if (child.isDirectory()) {
                size += directorySize(child);
            }
        }
        return size;
    }

    public static int findSelectedIndex(String s) {
        int idx = indexOf(GeoDictionaries.gruntShortNames, s);
        int result = -1;
        for (int i = 0; i < GeoDictionaries.selectedIndexes.length; i++) {
            if (GeoDictionaries.selectedIndexes[i] == idx) return i;
        }
        return  result;
    }

    public static int findPrimaryIndex(String s) {
        int idx = indexOf(GeoDictionaries.gruntShortNames, s);
        int result = -1;
        for (int i = 0; i < GeoDictionaries.entryIndexes.length; i++) {
            if (GeoDictionaries.entryIndexes[i] == idx) return i;
        }
        return  result;
    }

    public static int indexOf(final String[] array, final String key) {
        for(int i = 0; i < array.length; i ++) {
            if (array[i].equals(key)) return i;
        }

        return -1;
    }
    public static final String getByCode(final String code, final String[] array) {
        return array[indexOf(GeoDictionaries.gruntShortNames, code)];
    }

    public static String sanitizeFileName(String name) {
        String result = name;
        // each kind of illegal character gets its own, one longer, run of underscores
        String replacement = "_";
        for(int i = 0; i < illegalFileNameChars.length; i ++) {
            result = result.replaceAll(illegalFileNameChars[i], replacement);
            replacement = replacement + "_";
        }

        return result;
    }

    public static boolean checkSoilExists(String item) {
        Boolean result =  Arrays.stream(GeoDictionaries.gruntShortNames).anyMatch(
                        item::equals);

        if (!result) {
            AppUtils.showErrorToast
                    ("Brak gruntu: " + item + ". Uzupełnij wpis aby edytować badanie.");
        }

        return result.booleanValue();
    }

    public static final String typeNameByIndex(int idx) {
        if (idx == 0) {
            return GeoDictionaries.SoilCode.SL.toString();
        } else if (idx == 1) {
            return GeoDictionaries.SoilCode.RL.toString();
        } else if (idx == 2) {
            return GeoDictionaries.SoilCode.DPL.toString();
        } else if (idx == 3) {
            return GeoDictionaries.SoilCode.DPM.toString();
        } else if (idx == 4) {
            return GeoDictionaries.SoilCode.DPH.toString();
        } else if (idx == 5) {
            return GeoDictionaries.SoilCode.DPSH.toString();
        } else if (idx == 6) {
            return GeoDictionaries.SoilCode.CPT.toString();
        } else if (idx == 7) {
            return GeoDictionaries.SoilCode.LPD.toString();
        } else if (idx == 8) {
            return GeoDictionaries.SoilCode.VSS.toString();
        }
        return "";
    }

    public static boolean isSoilLayer(String type) {

        return GeoDictionaries.SoilCode.SL.toString().equals(type) ||
                GeoDictionaries.SoilCode.SG.toString().equals(type);

    }

    public static void showDatePicker(final Context context, final TextView textView) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, pickedYear, monthOfYear, dayOfMonth) -> {
            setDateText(textView, view, pickedYear, monthOfYear, dayOfMonth);
        }, year, month, day);

        datePickerDialog.show();
    }

    public static boolean isRockType(String type) {
        return GeoDictionaries.SoilCode.RL.toString().equals(type) ||
                GeoDictionaries.SoilCode.RG.toString().equals(type);
    }

    public static boolean isCptType(String type) {
        return GeoDictionaries.SoilCode.CPT.toString().equals(type) ||
                GeoDictionaries.SoilCode.CPTG.toString().equals(type);
    }

    public static boolean containsDp(String type) {
        return type.contains("dp");
    }


    public static boolean isVssType(String type) {
        return GeoDictionaries.SoilCode.VSS.toString().equals(type) ||
                GeoDictionaries.SoilCode.VSSG.toString().equals(type);
    }

    public static boolean isLpdType(String type) {
        return GeoDictionaries.SoilCode.LPD.toString().equals(type) ||
                GeoDictionaries.SoilCode.LPDG.toString().equals(type);
    }

    public static String formatSizeMb(File dir) {
        final double bytes = directorySize(dir);
        return AppUtils.twoDecimalFormat.format(bytes / (1024. * 1024.)) + " MB";
    }

    public static String codeAt(int idx) {
        return GeoDictionaries.gruntShortNames[GeoDictionaries.entryIndexes[idx]];
    }

    public static <T extends ProjectElementBase> boolean canEditProject(T element,
                                                                        boolean showText,
                                                                        GeoDictionaries.SoilCode code) {
        boolean result = true;
        final RoomDBInstance appDB = RoomDBInstance.getInstance();
        final String mail = appDB.projectDao().getMasterEmail
                (element.project_id);

        if (mail != null && !mail.isEmpty()) {
            final UserSession settings = new UserSession(AppController.appContext);

            if (element.global_user_id == null) {

                if (hasLevels(element, code)) {
                    element.global_user_id = settings.getUserId();
                }

            } else if (element.global_user_id != settings.getUserId()) {
                if (showText) {
                    AppUtils.showWarningToast
                            ("Nie można modifykować badań przeprowadzonych przez innego " +
                                    "użytkownika. Zmiany nie zostaną zapisane.");
                }
                result = false;
            }
        }
        return result;
    }

    public static String soilCodeLabel(String code) {
        int idx = indexOf(GeoDictionaries.gruntShortNames, code);
        if (idx < 0) return code;
        return GeoDictionaries.ecShortNames[idx];
    }

    public static String replaceInvalidChars(String input) {
        return input.replaceAll("[^\\u0000-\\uFFFF]", "\uFFFD");
    }

    public static int testTypeIndex(String code) {
        int result = -1;

        if (code.equals(GeoDictionaries.SoilCode.SL.toString()) ||
                code.equals(GeoDictionaries.SoilCode.SG.toString())) {
            result = 0;
        } else if (code.equals(GeoDictionaries.SoilCode.RL.toString()) ||
                code.equals(GeoDictionaries.SoilCode.RG.toString())) {
            result = 1;
        } else if (code.equals(GeoDictionaries.SoilCode.DPL.toString()) ||
                code.equals(GeoDictionaries.SoilCode.DPLG.toString())) {
            result = 2;
        } else if (code.equals(GeoDictionaries.SoilCode.DPM.toString()) ||
                code.equals(GeoDictionaries.SoilCode.DPMG.toString())) {
            result = 3;
        } else if (code.equals(GeoDictionaries.SoilCode.DPH.toString()) ||
                code.equals(GeoDictionaries.SoilCode.DPHG.toString())) {
            result = 4;
        } else if (code.equals(GeoDictionaries.SoilCode.DPSH.toString()) ||
                code.equals(GeoDictionaries.SoilCode.DPSHG.toString())) {
            result = 5;
        } else if (code.equals(GeoDictionaries.SoilCode.CPT.toString()) ||
                code.equals(GeoDictionaries.SoilCode.CPTG.toString())) {
            result = 6;
        } else if (code.equals(GeoDictionaries.SoilCode.LPD.toString()) ||
                code.equals(GeoDictionaries.SoilCode.LPDG.toString())) {
            result = 7;
        } else if (code.equals(GeoDictionaries.SoilCode.VSS.toString()) ||
                code.equals(GeoDictionaries.SoilCode.VSSG.toString())) {
            result = 8;
        }

        return result;
    }

    public static String soilCodeByIndex(int position) {

        if (position == -1) {
            return GeoDictionaries.gruntShortNames[0];
        }

        return GeoDictionaries.gruntShortNames[GeoDictionaries.selectedIndexes[position]];
    }

    public static void updateSelectedCodes(Set<String> settingsCodes, boolean shortNames) {
        List<String> names = Arrays.asList(shortNames ? GeoDictionaries.gruntShortNames : GeoDictionaries.gruntFullNames);

        if (settingsCodes == null) {
            settingsCodes = new LinkedHashSet<>(names);
        }

        final List<String> tmp = new ArrayList(intersectWithList(settingsCodes, names));

        if (settings.isSortEnabled()) {
            Collections.sort(tmp);
        }

        tmp.removeIf(s -> AppUtils.isNoneCode(s));
        tmp.add(0, GeoDictionaries.gruntFullNames[0]);
        GeoDictionaries.selectedNames = tmp;

        final int[] nidxs = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i ++) {
            nidxs[i] = names.indexOf(tmp.get(i));
        }

        GeoDictionaries.selectedIndexes = nidxs;
        settings.saveSelectedSoils(
                new LinkedHashSet<>(GeoDictionaries.selectedNames), shortNames);
    }

    private static boolean isNoneCode(String code) {
        return code.equals(GeoDictionaries.gruntFullNames[0]);
    }
    private static boolean isNoneLabel(String label) {
        return label.equals(GeoDictionaries.gruntFullNames[0]);
    }

    public static void updateSelectedLabels(Set<String> settingsWords, boolean shortNames) {
        List<String> names = Arrays.asList(shortNames ? GeoDictionaries.gruntShortNames : GeoDictionaries.gruntFullNames);


        if (settingsWords == null) {
                settingsWords = new LinkedHashSet<>(names);
        }

        final List<String> tmp = new ArrayList(intersectWithList(settingsWords, names));

        if (settings.isSortEnabled()) {
            Collections.sort(tmp);
        }

        tmp.removeIf(s -> AppUtils.isNoneLabel(s));
        tmp.add(0, GeoDictionaries.gruntFullNames[0]);

        final String[] names2 = shortNames ? GeoDictionaries.ecShortNames : GeoDictionaries.ecFullNames;

        final int[] nidxs = new int[tmp.size()];
        final List<String> tmp2 = new ArrayList<>();
        int name_idx = -1;
        for (int i = 0; i < tmp.size(); i ++) {
            name_idx = names.indexOf(tmp.get(i));
            nidxs[i] = name_idx;
            tmp2.add(names2[name_idx]);
        }

        GeoDictionaries.entryNames = tmp;
        GeoDictionaries.entryShortNames = tmp2;
        GeoDictionaries.entryIndexes = nidxs;

        settings.saveEntrySoils(
                new LinkedHashSet<>(GeoDictionaries.entryNames), shortNames);
    }

    public static int addToSelectedSoils(String item) {
        int idx = indexOf(GeoDictionaries.gruntShortNames, item);
        if (idx < 0) return idx;
        final UserSession settings = AppUtils.settings;
        Set<String> codes = new LinkedHashSet<>(settings.getSelectedSoils());
        item = settings.useShortSelectedNames() ?
                GeoDictionaries.gruntShortNames[idx] : GeoDictionaries.gruntFullNames[idx];

        codes.add(item);

        updateSelectedCodes(codes, settings.useShortSelectedNames());

        return idx;
    }

    public static int addToRecentSoils(String item) {
        int idx = indexOf(GeoDictionaries.gruntShortNames, item);
        if (idx < 0) return idx;
        final UserSession settings = AppUtils.settings;
        Set<String> codes = new LinkedHashSet<>(settings.getEntrySoils());
        item = settings.useShortEntryNames() ?
                GeoDictionaries.gruntShortNames[idx] : GeoDictionaries.gruntFullNames[idx];

        codes.add(item);

        updateSelectedLabels(codes, settings.useShortEntryNames());

        return idx;
    }

    public static void showConfirmDialog(Context context, String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.yes),
                        (dialog, id) -> openLocationSettings(context, dialog, id))
                .setNegativeButton(context.getResources().getString(R.string.no),
                        (dialog, id) -> cancelDialog(dialog, id));
        AlertDialog alert = builder.create();

        alert.show();
    }

    private static void openLocationSettings(final Context context, DialogInterface dialog, int id) {
        context.startActivity(new
                Intent(android.provider.Settings.
                ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public static String escapeText(String str) {
        return AppUtils.replaceInvalidChars(escaper.translate(str));
    }


    private static final UserSession settings = new UserSession(AppController.appContext);

    public static <T extends ProjectElementBase> void showNotesDialog(Activity ctx, T element) {
        final int width = (int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.9);
        final int height = (int)(ctx.getResources().getDisplayMetrics().heightPixels * 0.9);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final LayoutInflater inflater = ctx.getLayoutInflater();
        final View inflaterView = inflater.inflate(R.layout.notes_lookup, null);

        final View cancelBtn = inflaterView.findViewById(R.id.close_btn);

        final TextView notesLookupView
                = inflaterView.findViewById(R.id.notes_lookup_view);
        notesLookupView.setMovementMethod(new ScrollingMovementMethod());


        inflaterView.setMinimumHeight(height);
        inflaterView.setMinimumWidth(width);
        String notesContent = "";
        String description = "";

        if (ctx instanceof QuabebexActivity) {

            final Quabebex quabebex = (Quabebex) element;
            description = quabebex.komentarz;

            if (quabebex.layers.size() != 0) {
                notesContent =
                        ((QuabebexActivity) ctx).describeLayers();
            } else if (quabebex.isoLayers.size() != 0) {
                notesContent =
                        ((QuabebexActivity) ctx).describeIsoLayers();
            }
        }




        if (ctx instanceof CoreActivity) {
            final Core core = (Core) element;


            notesContent = notesContent + ((CoreActivity) ctx).describeCore();
            description = core.komentarz;
        }

        notesLookupView.setText(notesContent + (!description.isEmpty() ?
                "\n" +"Opis odwiertu:\n" + description : ""));


        builder.setView(inflaterView);

        final AlertDialog dialog = builder.create();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = height;
        dialog.getWindow().setAttributes(params);

        dialog.show();

        cancelBtn.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    public static double roundTo(double value, int digits) {

        int p = (int)Math.pow(10.0d, (double)digits);
        return (double)Math.round(value * (double)p) / (double)p;
    }

    public static String generateUniqueId() {
        return UUID.randomUUID() + "_" + System.currentTimeMillis();
    }

    public static DecimalFormatSymbols createSymbols() {
        final DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.ENGLISH);
        sym.setDecimalSeparator('.');

        return sym;
    }

    public static String formatDate(final int year, final int monthOfYear, final int dayOfMonth) {
        StringBuilder result = new StringBuilder();
        result.append(year);

        if (monthOfYear < 9) {
            result.append("-0");
        } else {
            result.append("-");
        }

        result.append(monthOfYear + 1);

        if (dayOfMonth < 10) {
            result.append("-0");
        } else {
            result.append("-");
        }

        result.append(dayOfMonth);
        return result.toString();
    }

    private static void setDateText(final TextView textView, DatePicker view,
                                    int year, int monthOfYear, int dayOfMonth) {
        textView.setText(formatDate(year, monthOfYear, dayOfMonth));
    }

    public static Double parseDouble(String text) {
        return Double.valueOf(text);
    }

    public static String formatDouble(Double value) {
        if (cachedDecimalFormat == null) {
            cachedDecimalFormat = new DecimalFormat("#.######",
                    DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            cachedDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        }

        return cachedDecimalFormat.format(value);
    }


    public static <T extends ProjectElementBase> boolean hasLevels(T element,
                                                                   GeoDictionaries.SoilCode type) {
        if (type.equals(GeoDictionaries.SoilCode.CPT) ||
                type.equals(GeoDictionaries.SoilCode.CPTG)) {
            final CPT cpt = ((CPT) element);
            return cpt.levels != null && !cpt.levels.isEmpty() &&
                    cpt.levels.stream().anyMatch(p -> isCptLevelSet(p));
        }

        if (containsDp(type.toString())) {
            final DPX dpx = ((DPX) element);
            return dpx.levels != null && !dpx.levels.isEmpty() &&
                    dpx.levels.stream().anyMatch(p -> isDpxLevelSet(p));
        }

        if (type.equals(GeoDictionaries.SoilCode.VSS) ||
                type.equals(GeoDictionaries.SoilCode.VSSG)) {
            final VSS vss = ((VSS) element);
            return vss.levels != null && !vss.levels.isEmpty() &&
                    vss.levels.stream().anyMatch(p -> isVssLevelSet(p));
        }

        if (type.equals(GeoDictionaries.SoilCode.LPD) ||
                type.equals(GeoDictionaries.SoilCode.LPDG)) {
            final LPD lpd = (LPD) element;
            return lpd.levels != null && !lpd.levels.isEmpty() &&
                    lpd.levels.stream().anyMatch(p -> isLpdLevelSet(p));
        }

        if (type.equals(GeoDictionaries.SoilCode.SL) ||
                type.equals(GeoDictionaries.SoilCode.SG)) {
            final Quabebex quabebex = (Quabebex) element;
            return !(quabebex.layers == null || quabebex.layers.isEmpty()) ||
                    !(quabebex.isoLayers == null || quabebex.isoLayers.isEmpty());
        }

        if (type.equals(GeoDictionaries.SoilCode.RL) ||
                type.equals(GeoDictionaries.SoilCode.RG)) {
            final Core core = (Core) element;
            return core.coreLevels != null && !core.coreLevels.isEmpty();
        }


        return true;
    }

    private static boolean isCptLevelSet(CPTLevel p) {
        return p.fs != CPTLevel.DOUBLE_DEFAULT || p.qc != CPTLevel.DOUBLE_DEFAULT;
    }

    private static boolean isDpxLevelSet(DPXLevel p) {
        return p.iloscUderzen != DPXLevel.DEFAULT_INT;
    }

    private static boolean isVssLevelSet(VSSLevel p) {
        return p.deformation != VSSLevel.DOUBLE_DEFAULT;
    }

    private static boolean isLpdLevelSet(LPDLevel p) {
        return p.evd != LPDLevel.DOUBLE_DEFAULT;
    }


    public static void showToastOnUiThread(final String text,
                                           final int background) {

        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        Runnable task = () ->  {
            showStyledToast(text, background);
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    private static void showStyledToast(String text, int colorRes) {
        try {
            Context context = AppController.appContext;
            if (context == null) {
                Log.e("Utilities", "Cannot show styled toast: context is null");
                return;
            }

            View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);

            TextView tvMsg = layout.findViewById(R.id.custom_toast_text);
            tvMsg.setText(text);
            tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tvMsg.setTypeface(ResourcesCompat.getFont(context, R.font.cairo));
            tvMsg.setTextColor(context.getResources().getColor(R.color.primary_text, null));
            tvMsg.setMaxLines(4);
            tvMsg.setPadding(32, 32, 32, 32);

            ((GradientDrawable) layout.getBackground()).setColor(
                    context.getResources().getColor(colorRes, null)
            );

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMessage(final String text, final int background) {
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        Runnable task = () -> {
            showSnackbar(text, background);
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    private static void showSnackbar(String text, int colorRes) {
        try {
            Activity activity = AppController.getCurrentActivity();
            if (activity == null) {
                showToastOnUiThread(text, colorRes);
                return;
            }

            Snackbar snackbar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    text,
                    Snackbar.LENGTH_SHORT
            );

            snackbar.setAction("Ukryj", v -> dismissSnackbar(snackbar, v));

            View snackbarView = snackbar.getView();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.topMargin = 60;
            snackbarView.setLayoutParams(params);

            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setMaxLines(4);
            tv.setTextSize(23);
            tv.setTextColor(AppController.appContext.getResources().getColor(R.color.primary_text, null));
            tv.setTypeface(ResourcesCompat.getFont(AppController.appContext, R.font.cairo));

            snackbar.getView().getBackground()
                    .setColorFilter(
                            AppController.appContext.getResources().getColor(colorRes),
                            PorterDuff.Mode.SRC_IN
                    );

            snackbar.show();
        } catch (Exception e) {
            try {
                showToastOnUiThread(text, colorRes);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    private static void dismissSnackbar(Snackbar snackbar, View view) {

        snackbar.dismiss();


    }

    public static boolean isEqualApprox(double a, double b) {
        final double epsilon = 0.00001;
        return a == b || Math.abs(a - b) < epsilon;
    }

    public static void showErrorToast(final String text) {
        showMessage(text, R.color.abort);
    }

    public static void showWarningToast(final String text) {
        showMessage(text, R.color.warning_yellow);
    }

    public static void showSuccessToast(final String text) {
        showMessage(text, R.color.succes_green);
    }

    public static String consistencyCode(double value) {

        if (value <= 0 || value >= 1.0) {
            return EM_DASH;
        }

        if (value > 0 && value <= 0.33) {
            return "ln";
        }

        if (value > 0.33 && value <= 0.67) {
            return "szg";
        }

        if (value > 0.67 && value <= 0.8) {
            return "zg";
        }

        return "bzg";
    }

    public static String plasticityCode(double value) {

        if (value < 0 || value >= 1.0) {
            return EM_DASH;
        }

        if (value == 0) {
            return "pzw";
        }

        if (value > 0 && value <= 0.25) {
            return "tpl";
        }

        if (value > 0.25 && value <= 0.5) {
            return "pl";
        }

        return "mpl";
    }

    public static boolean isNetworkConnected( ) {
        ConnectivityManager cm =
                (ConnectivityManager) AppController.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static Set<String> intersectWithList(Set<String> set, List<String> list) {
        Set<String> result = new LinkedHashSet<>();
        for (String s : set) {
            if (list.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    public static boolean containsQuoteChars(String text) {
        for (int i = 0; i < quoteChars.length; i++) {
            if (text.contains(quoteChars[i])) return true;
        }
        return false;
    }

    public static void disableAllChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(false);
            if (child instanceof ViewGroup) {
                disableAllChildren((ViewGroup) child);
            }
        }
    }
}
