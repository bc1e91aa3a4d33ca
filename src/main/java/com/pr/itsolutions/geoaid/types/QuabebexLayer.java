/*
 * A PN layer of a borehole: its top, soil description, water levels and three sample slots. Each
 * slot holds a name, number, type, top and bottom, and the slots' fields carry the suffix none, 2
 * or 3. The layer crosses Bundles as its JSON through JsonParcelable.
 */
package com.pr.itsolutions.geoaid.types;

import com.pr.itsolutions.geoaid.helper.AppUtils;

import app.geo.dictionary.GeoDictionaries;

/**
 * A PN soil layer of a borehole with its water levels and up to three samples.
 */
public class QuabebexLayer extends JsonParcelable {
    /** A value not given. */
    public static final double DOUBLE_DEFAULT = -1.0;
    /** Sample category bits: GT, ZN, ŚR, W. */
    public static final int[] KATEGORIE_PROB = {1, 2, 4, 8};

    /**
     * Primitive, so a layer always has a top, 0 when not set; Quabebex.assureLayersUniqueness
     * boxes it and drops every later layer with an equal top, for example a second layer at 1.5 m.
     */
    public double strop;
    public String grunt;
    public String kolor;
    public String zageszczenie;
    public String wilgotnosc;
    public String plastycznosc;
    public String stratygrafia;
    /** The genesis code. */
    public String warstwaGeotechniczna;
    public String opisIso;
    public String CaCO3 = GeoDictionaries.carbonateContent[0];
    public Double stPlast = DOUBLE_DEFAULT;
    public Double stZag = DOUBLE_DEFAULT;
    public String waleczkowania = "";
    public String notatka = "";
    public String domieszka = AppUtils.EM_DASH;
    public String domieszka2 = AppUtils.EM_DASH;
    public String domieszka3 = AppUtils.EM_DASH;
    public String typPrzewarstwienia;
    public String typPrzewarstwienia2;
    public String typPrzewarstwienia3;
    public double zwierciadloNawiercone = DOUBLE_DEFAULT;
    public double zwierciadloUstalone = DOUBLE_DEFAULT;
    public double sacznie = DOUBLE_DEFAULT;
    public String proba = "";
    public Integer nr_proby = 0;
    public Integer typProby = 0;
    /**
     * -1 marks a sample top or bottom not given, while the sample number and type start at 0.
     */
    public Double probaStrop = DOUBLE_DEFAULT;
    public Double probaSpag = DOUBLE_DEFAULT;
    public String proba2 = "";
    public Integer nr_proby2 = 0;
    public Integer typProby2 = 0;
    public Double probaStrop2 = DOUBLE_DEFAULT;
    public Double probaSpag2 = DOUBLE_DEFAULT;
    public String proba3 = "";
    public Integer nr_proby3 = 0;
    public Integer typProby3 = 0;
    public Double probaStrop3 = DOUBLE_DEFAULT;
    public Double probaSpag3 = DOUBLE_DEFAULT;
    /** The folder of the layer's photos, unique to the layer. */
    public String photosPath = AppUtils.generateUniqueId();

    /**
     * Jackson needs this constructor to rebuild a layer from a Parcel or a column.
     */
    public QuabebexLayer() {
    }

    public static final Creator<QuabebexLayer> CREATOR = creator(QuabebexLayer.class, QuabebexLayer[]::new);
}
