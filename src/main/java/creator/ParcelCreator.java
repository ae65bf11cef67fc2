/*
 * Reads back an object that ParcelWriter framed: checks its header, takes each string field by its
 * tag, skips fields it does not know, and builds the object that its mode names.
 */
package creator;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.StringTriple;

/**
 * Parcelable.Creator shared by the app's framed Parcelables.
 */
public final class ParcelCreator implements Parcelable.Creator {
    /**
     * 22 = creates a StringTriple (fields 1, 2, 3).
     */
    public final int mode;

    public ParcelCreator(int mode) { this.mode = mode; }

    @Override
    public Object createFromParcel(Parcel in) {
        int header = in.readInt();
        int end = in.readInt() + in.dataPosition();
        if (header != 20293) throw new BadParcelableException("Bad object header " + header);
        String[] fields = new String[4];
        while (in.dataPosition() < end) {
            int tag = in.readInt();
            int fieldEnd = in.readInt() + in.dataPosition();
            if (tag > 0 && tag < fields.length) fields[tag] = in.readString();
            in.setDataPosition(fieldEnd);
        }
        switch (mode) {
            case 22:
                return new StringTriple(fields[1], fields[2], fields[3]);
            default:
                throw new BadParcelableException("Unknown creator " + mode);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (mode) {
            case 22:
                return new StringTriple[size];
            default:
                throw new BadParcelableException("Unknown creator " + mode);
        }
    }
}
