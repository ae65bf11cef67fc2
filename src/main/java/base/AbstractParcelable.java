/*
 * Base of the app's Parcelables: they carry no file descriptors, and each subclass writes its own
 * fields through ParcelWriter.
 */
package base;

import android.os.Parcelable;

/**
 * A Parcelable whose {@code writeToParcel} is left to the subclass.
 */
public abstract class AbstractParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
