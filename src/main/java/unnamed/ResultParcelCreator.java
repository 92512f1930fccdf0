/*
 * Rebuilds a SignInRequest from a Parcel by reading tagged fields while the parcel position stays
 * below the bound from SafeParcelReader.y. newArray creates the matching SignInRequest array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultParcelCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.y(parcel);
        AccountRequest accountRequest = null;
        // Fields absent from the parcel keep these defaults: version 0 and a null AccountRequest.
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.r(parcel);
            final int fieldId = SafeParcelReader.l(header);
            // Field 1 is the version code and field 2 the AccountRequest; any other id is passed
            // with its header to SafeParcelReader.x.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.x(parcel, header);
                }
                else {
                    accountRequest = SafeParcelReader.e(parcel, header, AccountRequest.CREATOR);
                }
            }
            else {
                versionCode = SafeParcelReader.t(parcel, header);
            }
        }
        SafeParcelReader.k(parcel, end);
        return new SignInRequest(versionCode, accountRequest);
    }
    
    @Override
    public final Object[] newArray(final int length) {
        return new SignInRequest[length];
    }
}
