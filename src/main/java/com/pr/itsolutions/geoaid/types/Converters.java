/*
 * Converts between the types an element holds and the text Room stores. Dates go through
 * DateFormats. Every list goes through one shared Jackson mapper via toJson and fromJson, which
 * wrap Jackson's checked exception in IllegalStateException. JsonParcelable and the copy
 * constructors of layers and levels use the same mapper, so a Parcel, a database column and a copy
 * all read the same field set.
 */
package com.pr.itsolutions.geoaid.types;

import androidx.room.TypeConverter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import app.geo.dictionary.DateFormats;

/**
 * Room keeps the lists an element holds (layers, levels, washer additions) as JSON text, the same
 * JSON that travels in uploads, and its date as "yyyy-MM-dd" text, the form updateQuabebexData and
 * updateCoreData write.
 */
public class Converters {

    /**
     * Unknown JSON properties are skipped rather than failing the read, so stored text holding a
     * field the class does not declare still loads.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            // A null column gives a null list, not an empty one; the TypeReference keeps the
            // element type so Jackson builds, for example, CPTLevel objects instead of maps.
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies every field of source into target (copy constructors of layers and levels). */
    static void copy(Object source, Object target) {
        try {
            // updateValue writes source out and reads its properties into the existing target, so
            // fields that are null in source also become null in target.
            MAPPER.updateValue(target, source);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @TypeConverter
    public static String fromDate(Date date) {
        // Formats through DateFormats, which the class comment gives as yyyy-MM-dd, so only the
        // day is stored and not the time.
        return date == null ? null : DateFormats.dateFormat.get().format(date);
    }

    /** Text that does not parse gives today's date, as QuabebexAdditionalData does on a bad date. */
    @TypeConverter
    public static Date toDate(String text) {
        if (text == null) return null;
        try {
            return DateFormats.dateFormat.get().parse(text);
        } catch (ParseException e) {
            // A bad column reads as now instead of throwing, so one damaged date does not stop the
            // whole row from loading.
            return new Date();
        }
    }

    /**
     * Each from/to pair handles one list type; Room picks the pair by the field's declared type,
     * so a new list field needs its own pair here.
     */
    @TypeConverter
    public static String fromLayers(List<QuabebexLayer> list) { return toJson(list); }

    @TypeConverter
    public static List<QuabebexLayer> toLayers(String json) { return fromJson(json, new TypeReference<List<QuabebexLayer>>() {}); }

    @TypeConverter
    public static String fromIsoLayers(List<ISOQuabebexLayer> list) { return toJson(list); }

    @TypeConverter
    public static List<ISOQuabebexLayer> toIsoLayers(String json) { return fromJson(json, new TypeReference<List<ISOQuabebexLayer>>() {}); }

    @TypeConverter
    public static String fromCoreLevels(List<CoreLevel> list) { return toJson(list); }

    @TypeConverter
    public static List<CoreLevel> toCoreLevels(String json) { return fromJson(json, new TypeReference<List<CoreLevel>>() {}); }

    @TypeConverter
    public static String fromWasherAdditions(List<WasherAddition> list) { return toJson(list); }

    @TypeConverter
    public static List<WasherAddition> toWasherAdditions(String json) { return fromJson(json, new TypeReference<List<WasherAddition>>() {}); }

    @TypeConverter
    public static String fromCptLevels(List<CPTLevel> list) { return toJson(list); }

    @TypeConverter
    public static List<CPTLevel> toCptLevels(String json) { return fromJson(json, new TypeReference<List<CPTLevel>>() {}); }

    @TypeConverter
    public static String fromDpxLevels(List<DPXLevel> list) { return toJson(list); }

    @TypeConverter
    public static List<DPXLevel> toDpxLevels(String json) { return fromJson(json, new TypeReference<List<DPXLevel>>() {}); }

    @TypeConverter
    public static String fromLpdLevels(List<LPDLevel> list) { return toJson(list); }

    @TypeConverter
    public static List<LPDLevel> toLpdLevels(String json) { return fromJson(json, new TypeReference<List<LPDLevel>>() {}); }

    @TypeConverter
    public static String fromVssLevels(List<VSSLevel> list) { return toJson(list); }

    @TypeConverter
    public static List<VSSLevel> toVssLevels(String json) { return fromJson(json, new TypeReference<List<VSSLevel>>() {}); }
}
