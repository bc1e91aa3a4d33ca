package com.pr.itsolutions.geoaid.types;

import androidx.room.Entity;
import androidx.room.Index;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A rock core with its levels and the drilling fluid used. */
@Entity(indices = {@Index(value = {"project_id", "name"}, unique = true)})
public class Core extends ProjectElementBase {
    public double glebokoscOdwiertu;
    public double dlugoscKroku;
    public String srednica;
    public List<CoreLevel> coreLevels;
    public List<WasherAddition> washerAdditions;
    /** Water of the drilling fluid; DOUBLE_DEFAULT while not given. */
    public double iloscPluczki;
    public String operator;
    public String nadzor;
    public String typWiercenia;
    public String typWiertnicy;
    public Date data;

    /** A new core, drilled today, without levels or fluid additions. */
    public static Core createCore() {
        Core core = new Core();
        // The date is set at creation. updateCoreData later overwrites it from "yyyy-MM-dd" text.
        core.data = new Date();
        core.coreLevels = new ArrayList<>();
        core.washerAdditions = new ArrayList<>();
        // iloscPluczki is a primitive double, so without this it would be 0, which reads as a
        // given zero amount.
        core.iloscPluczki = CoreLevel.DOUBLE_DEFAULT;
        return core;
    }
}
