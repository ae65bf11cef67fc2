/*
 * Writes framed objects into a Parcel. An object, and each of its fields, is an int header (the
 * object's header number or the field's tag), an int length of what follows, then the content, so
 * a reader can skip a field it does not know.
 */
package writer;

import android.os.Parcel;

/**
 * Framed object writer used by the app's Parcelables.
 */
public final class ParcelWriter {
    private ParcelWriter() {}

    /** Writes the header and a length to be filled in; returns where the content starts. */
    public static int beginObject(Parcel parcel, int header) {
        parcel.writeInt(header);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Writes the length of everything written since {@code start} in front of it. */
    public static void endObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Writes one tagged string field; a null string is written as null. */
    public static void writeString(Parcel parcel, int tag, String value) {
        int start = beginObject(parcel, tag);
        parcel.writeString(value);
        endObject(parcel, start);
    }
}
