/*
 * A StringTriple written into a Parcel and read back through its CREATOR.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.BadParcelableException;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides a real Parcel for this test, with its data position and string encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class StringTripleTest {

    @Test
    public void roundTripThroughParcel() {
        Parcel p = Parcel.obtain();
        // The null middle field must come back as null rather than as an empty string.
        new StringTriple("a", null, "c").writeToParcel(p, 0);
        // A trailing int after the object shows whether the reader consumes exactly the object's
        // framed length.
        p.writeInt(7);
        p.setDataPosition(0);
        StringTriple t = StringTriple.CREATOR.createFromParcel(p);
        assertEquals("a", t.first);
        assertNull(t.second);
        assertEquals("c", t.third);
        // The reader stops at the end of the object.
        assertEquals(7, p.readInt());
        // newArray must return an array of the requested length.
        assertEquals(3, StringTriple.CREATOR.newArray(3).length);
        p.recycle();
    }

    @Test(expected = BadParcelableException.class)
    public void otherHeaderIsRefused() {
        Parcel p = Parcel.obtain();
        // A header that is not the object header, with a zero length after it, so reading the
        // CREATOR must fail on the header itself.
        p.writeInt(1);
        p.writeInt(0);
        p.setDataPosition(0);
        StringTriple.CREATOR.createFromParcel(p);
    }
}
