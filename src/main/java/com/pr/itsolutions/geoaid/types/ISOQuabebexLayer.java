/*
 * An ISO layer of a borehole whose unset names start as an em dash or a dictionary's first entry,
 * and whose unset water levels start as -1. Like CoreLevel, it crosses Bundles as JSON and copies
 * through Converters.
 */
package com.pr.itsolutions.geoaid.types;

import com.pr.itsolutions.geoaid.helper.AppUtils;

import app.geo.dictionary.GeoDictionaries;

/**
 * An ISO (EN ISO 14688) soil layer of a borehole with its water levels and one sample.
 */
public class ISOQuabebexLayer extends JsonParcelable {
    /**
     * Boxed, unlike CoreLevel's top: Quabebex.assureISOLayersUniqueness keeps one layer per top,
     * so two layers whose top is still null count as duplicates and the second is removed.
     */
    public Double strop;
    public String frakcja_g = AppUtils.EM_DASH;
    public String frakcja_d_1 = AppUtils.EM_DASH;
    public String frakcja_d_2 = AppUtils.EM_DASH;
    public String frakcja_t = AppUtils.EM_DASH;
    public String opis_fr_d_1;
    public String opis_fr_d_2;
    public String warst_niec_fr_d_1;
    public String warst_niec_fr_d_2;
    public String domieszka_pn_1 = AppUtils.EM_DASH;
    public String domieszka_pn_2 = AppUtils.EM_DASH;
    public String typ_gruntu;
    public String kolor;
    public String wilgotnosc;
    public String konsystencja = GeoDictionaries.consistencyIsoShort[0];
    public String organika;
    public String hcl = GeoDictionaries.hclIsoShort[0];
    public String plastycznosc;
    public String spojnosc;
    public String dylatancja;
    public String zwiezlosc;
    public String dotyk;
    public String forma;
    public String obtoczenie;
    public String powierzchnia;
    public String zapach;
    public String stratygrafia;
    public String geneza;
    public String notatka = "";
    public double zwierciadloNawiercone = CoreLevel.DOUBLE_DEFAULT;
    public double zwierciadloUstalone = CoreLevel.DOUBLE_DEFAULT;
    public double sacznie = CoreLevel.DOUBLE_DEFAULT;
    public String proba = "";
    public int nr_proby;
    public String kategoria_proby = GeoDictionaries.sampleCategory[0];

    /**
     * Jackson needs this constructor when rebuilding a layer from JSON.
     */
    public ISOQuabebexLayer() {
    }

    public ISOQuabebexLayer(ISOQuabebexLayer other) {
        // Every field comes from other, including the ones that are null there.
        Converters.copy(other, this);
    }

    public static final Creator<ISOQuabebexLayer> CREATOR = creator(ISOQuabebexLayer.class, ISOQuabebexLayer[]::new);
}
