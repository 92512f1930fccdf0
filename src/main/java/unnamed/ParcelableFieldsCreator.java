/*
 * Rebuilds a ParcelableFields object from a safe-parcel. The object header gives the position
 * where the object ends, and the loop reads field headers up to it, taking ids 1 to 4, 6 and 7 as
 * ints and id 5 as a string. Fields absent from the parcel keep their defaults of 0 or null, and
 * ensureAtEnd finally checks that reading stopped exactly at that end position.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelableFieldsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int    end    = SafeParcelReader.validateObjectHeader(in);
        String field5 = null;
        int    field1 = 0;
        int    field2 = 0;
        int    field3 = 0;
        int    field4 = 0;
        int    field6 = 0;
        int    field7 = 0;
        // A repeated id overwrites the earlier value, so its last occurrence wins.
        while(in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    field1 = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 2: {
                    field2 = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 3: {
                    field3 = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 4: {
                    field4 = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 5: {
                    field5 = SafeParcelReader.createString(in, header);
                    break;
                }
                case 6: {
                    field6 = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 7: {
                    field7 = SafeParcelReader.readInt(in, header);
                    break;
                }
                default: {
                    // Skipping unknown ids lets a parcel carrying extra fields still be read.
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new ParcelableFields(field1, field2, field3, field4, field5, field6, field7);
    }

    @Override
    public final Object[] newArray(int size) {
        // The elements start out null.
        return new ParcelableFields[size];
    }
}
