/*
 * Parcelable creator that rebuilds a ParcelableValue from a parcel and allocates ParcelableValue
 * arrays of the requested size for unparceling.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreatorImpl implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new ParcelableValue(parcel, null);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new ParcelableValue[size];
  }
}
