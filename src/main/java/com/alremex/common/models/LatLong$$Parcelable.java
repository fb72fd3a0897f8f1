/*
 * Wraps a LatLong so it can be passed through an Android Parcel with the Parceler library.
 * writeToParcel and the CREATOR each start a fresh IdentityCollection and hand off to the static
 * write and read. That collection gives each LatLong an integer key within one parcel. An instance
 * seen again is written as its key alone, and reading a known key returns the instance already
 * built.
 */
package com.alremex.common.models;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper for LatLong, in the form Parceler generates. write and read keep lat, then lng.
 */
public class LatLong$$Parcelable implements Parcelable, ParcelWrapper<LatLong> {

  private LatLong latLong;

  public LatLong$$Parcelable(LatLong latLong) {
    this.latLong = latLong;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    write(latLong, parcel, flags, new IdentityCollection());
  }

  public static void write(LatLong latLong, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
    // A key of -1 means this instance has not yet gone into this parcel; otherwise only its key is
    // written, so a LatLong reached twice is stored once.
    int identity = identityMap.getKey(latLong);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // The new key is written before the coordinates so that read can tell a first occurrence
      // from a repeat.
      parcel.writeInt(identityMap.put(latLong));
      parcel.writeDouble(latLong.getLat());
      parcel.writeDouble(latLong.getLng());
    }
  }

  @Override
  public LatLong getParcel() {
    return latLong;
  }

  public static LatLong read(android.os.Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A key already in the map was read earlier from this parcel, so the same object is returned
    // instead of a copy.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (LatLong) identityMap.get(identity);
    } else {
      // The slot is reserved before the coordinates are read, so a reference reached while this
      // instance is being built hits the reserved check above.
      int reservedKey = identityMap.reserve();
      LatLong latLong = new LatLong();
      identityMap.put(reservedKey, latLong);
      latLong.setLat(parcel.readDouble());
      latLong.setLng(parcel.readDouble());
      // Registered under the key from the parcel so that later references with that key resolve to
      // this object.
      identityMap.put(identity, latLong);
      return latLong;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final android.os.Parcelable.Creator<LatLong$$Parcelable> CREATOR = new Creator<LatLong$$Parcelable>() {
    @Override
    public LatLong$$Parcelable createFromParcel(android.os.Parcel parcel) {
      // Each parcel read starts with an empty identity map, so keys never carry over between
      // parcels.
      return new LatLong$$Parcelable(LatLong$$Parcelable.read(parcel, new IdentityCollection()));
    }
    @Override
    public LatLong$$Parcelable[] newArray(int size) {
      return new LatLong$$Parcelable[size];
    }
  };
}
