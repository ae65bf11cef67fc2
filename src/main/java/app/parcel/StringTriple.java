/*
 * Holds three immutable strings and writes them into a Parcel as one framed object whose fields
 * are tagged 1, 2 and 3.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import creator.ParcelCreator;

import writer.ParcelWriter;

import base.AbstractParcelable;

public final class StringTriple extends AbstractParcelable {
    public static final Parcelable.Creator<StringTriple> CREATOR = new ParcelCreator(22);
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned start position is handed to endObject below, so every write between these
        // two calls belongs to this object.
        int start = ParcelWriter.beginObject(parcel, 20293);
        // The order and tags run first=1, second=2, third=3. Null strings are passed on as they
        // are.
        ParcelWriter.writeString(parcel, 1, this.first);
        ParcelWriter.writeString(parcel, 2, this.second);
        ParcelWriter.writeString(parcel, 3, this.third);
        ParcelWriter.endObject(parcel, start);
    }
}
