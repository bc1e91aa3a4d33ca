/*
 * A level of a rock core whose unset numbers hold -1 and unset names an em dash. It passes through
 * Bundles as JSON via JsonParcelable and is copied field by field through Converters.
 */
package com.pr.itsolutions.geoaid.types;

import com.pr.itsolutions.geoaid.helper.AppUtils;

import app.geo.dictionary.GeoDictionaries;

/**
 * A level of a rock core: the rock or soil, its state, core recovery, water and a sample.
 */
public class CoreLevel extends JsonParcelable {
    /** A value not given. */
    public static final double DOUBLE_DEFAULT = -1.0;
    /**
     * Boxed so katZapadania can use it; like the Double fields below, it starts at -1 rather than
     * null, so readers see a value until JSON sets null.
     */
    public static final Integer INTEGER_DEFAULT = -1;

    public double strop;
    public String grunt = AppUtils.EM_DASH;
    public String domieszka = AppUtils.EM_DASH;
    public String domieszka2 = AppUtils.EM_DASH;
    public String domieszka3 = AppUtils.EM_DASH;
    public String typPrzewarstwienia;
    public String typPrzewarstwienia2;
    public String typPrzewarstwienia3;
    public String wilgotnosc;
    public String barwa;
    public String stratygrafia;
    public String geneza;
    public String stanWarstwy;
    public String charakterystyka;
    public String twardosc;
    public String zwietrzenie;
    public String odlegloscSpekan;
    public String thiel;
    public String hcl;
    public String notatka = "";
    public boolean ucieczkaPluczki;
    public Double ucieczkaPluczkiIlosc = DOUBLE_DEFAULT;
    public Double tcr = DOUBLE_DEFAULT;
    public Double scr = DOUBLE_DEFAULT;
    public Double rqd = DOUBLE_DEFAULT;
    public Integer katZapadania = INTEGER_DEFAULT;
    public double zwierciadloNawiercone = DOUBLE_DEFAULT;
    public double zwierciadloUstalone = DOUBLE_DEFAULT;
    public double sacznie = DOUBLE_DEFAULT;
    public String proba = "";
    public int nr_proby;
    public String kategoriaProby = GeoDictionaries.sampleCategory[0];
    /** The folder of the level's photos, unique to the level. */
    public String photosPath = AppUtils.generateUniqueId();

    /**
     * Jackson needs this no-argument constructor to rebuild a level from a Parcel or a database
     * column.
     */
    public CoreLevel() {
    }

    public CoreLevel(CoreLevel other) {
        // The copy also takes other's photosPath, so both levels point at the same photo folder
        // rather than at the fresh id this one was given.
        Converters.copy(other, this);
    }

    public static final Creator<CoreLevel> CREATOR = creator(CoreLevel.class, CoreLevel[]::new);
}
