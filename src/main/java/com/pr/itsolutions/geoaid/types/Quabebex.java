package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Index;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A soil borehole with its PN layers or its ISO layers. */
@Entity(indices = {@Index(value = {"project_id", "name"}, unique = true)})
public class Quabebex extends ProjectElementBase {
    public double glebokoscProfilu;
    public List<QuabebexLayer> layers;
    public List<ISOQuabebexLayer> isoLayers;
    public String operator;
    public String nadzor;
    public String typWiercenia;
    public String typWiertnicy;
    public Date data;
    public String temperature;
    public String waterTemperature;
    public String waterPh;
    public String weatherConditions;

    /** A new borehole, drilled today, without layers. */
    public static Quabebex createQuabebex() {
        Quabebex quabebex = new Quabebex();
        // The date is set at creation; updateQuabebexData can later replace it.
        quabebex.data = new Date();
        quabebex.layers = new ArrayList<>();
        quabebex.isoLayers = new ArrayList<>();
        return quabebex;
    }

    /** Keeps the first of the layers that share a top; true when one was dropped. */
    public boolean assureLayersUniqueness() {
        Set<Double> tops = new HashSet<>();
        // removeIf walks in list order, so the earliest layer with a top stays. Tops compare with
        // Double.equals, so 1.0 and 1.0 match. layers must not be null.
        return layers.removeIf(layer -> !tops.add(layer.strop));
    }

    /** Keeps the first of the ISO layers that share a top; true when one was dropped. */
    public boolean assureISOLayersUniqueness() {
        Set<Double> tops = new HashSet<>();
        // strop is a Double here, so several layers with a null top also collapse to the first.
        return isoLayers.removeIf(layer -> !tops.add(layer.strop));
    }
}
