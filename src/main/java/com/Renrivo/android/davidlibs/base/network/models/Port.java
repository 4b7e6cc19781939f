/*
 * Holds a port number and whether the port uses SSL, and carries both through Android Parcels.
 * writeToParcel writes the number and then the flag, and the protected Parcel constructor reads
 * them back in that same order, so the two methods must change together or fields will be read
 * into the wrong slots.
 */
package com.renrivo.android.davidlibs.base.network.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a port on a WebBox
 *
 */
public class Port implements Parcelable
{

    /**
     * Android's Parcel code looks up this CREATOR to rebuild Port instances, for example when
     * Server reads its port list; newArray only allocates an array of the given size with null
     * entries.
     */
    public static final    Creator<Port> CREATOR = new Creator<Port>()
                                                 {
                                                     @Override
                                                     public Port createFromParcel(Parcel in)
                                                     {
                                                         return new Port(in);
                                                     }

                                                     @Override
                                                     public Port[] newArray(int size)
                                                     {
                                                         return new Port[size];
                                                     }
                                                 };
    private                int                   Number;
    private                boolean               SSL;

    /**
     * Returns the port number
     *
     * @return portnumber
     */
    public int getNumber()
    {
        return Number;
    }

    public boolean isSSL()
    {
        return SSL;
    }

    /**
     * Constructor
     *
     * @param in (Parcel)
     */
    protected Port(Parcel in)
    {
        Number = in.readInt();
        // Only the value 1 reads as true and anything else reads as false; writeToParcel writes
        // only 1 or 0.
        SSL = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(Number);
        // The boolean travels as an int, with true as 1 and false as 0, to match the read in the
        // Parcel constructor.
        dest.writeInt(SSL ? 1 : 0);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }
}
