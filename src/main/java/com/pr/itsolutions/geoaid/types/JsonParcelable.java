package com.pr.itsolutions.geoaid.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.function.IntFunction;

/**
 * A layer or level: it crosses Bundles as its JSON, the same JSON that Room keeps and uploads send.
 * The JSON holds the fields only, not Parcelable's getStability().
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only one string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as one string, so createFromParcel must read back exactly one
        // string.
        dest.writeString(Converters.toJson(this));
    }

    /**
     * type needs a no-arg constructor Jackson can call. Unknown keys are skipped, as
     * Converters.MAPPER is set up to do.
     */
    static <T extends Parcelable> Parcelable.Creator<T> creator(Class<T> type, IntFunction<T[]> arrays) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                try {
                    return Converters.MAPPER.readValue(source.readString(), type);
                } catch (JsonProcessingException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public T[] newArray(int size) {
                // Uses the IntFunction so Android gets an array of the real element type rather
                // than Object[].
                return arrays.apply(size);
            }
        };
    }
}
