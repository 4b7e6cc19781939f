/*
 * Describes a server by its API version, internal version number, version string, site ID and port
 * list, and moves it between Gson JSON (toJSON and the String constructor) and Android Parcels
 * (writeToParcel and the Parcel constructor). The String constructor parses the JSON into a
 * temporary Server and copies its fields across. The Parcel order is APIVersion, Ports, VIntern,
 * Version, SiteID, and reading must follow exactly that order.
 */
package com.renrivo.android.davidlibs.base.network.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Class representing a server of the WebBox API
 *
 */
public class Server implements Parcelable
{

    public static final    Creator<Server>   CREATOR = new Creator<Server>()
                                                     {
                                                         @Override
                                                         public Server createFromParcel(Parcel in)
                                                         {
                                                             return new Server(in);
                                                         }

                                                         @Override
                                                         public Server[] newArray(int size)
                                                         {
                                                             return new Server[size];
                                                         }
                                                     };
    private                int               APIVersion;
    private                ArrayList<Port>   Ports;
    private                int               VIntern;
    private                String            Version;
    private                String            SiteID;

    public Server()
    {
        //Necessary for serialization
    }

    /**
     * Constructor
     *
     * @param serverJSON server serialized as JSON
     */
    public Server(final String serverJSON)
    {
        Gson gson = new Gson();
        // Gson matches JSON keys to these field names exactly, so {"APIVersion":3} sets APIVersion
        // to 3. For null or empty input fromJson returns null, and the reads below then throw
        // NullPointerException.
        final Server server = gson.fromJson(serverJSON, Server.class);
        APIVersion = server.getAPIVersion();
        // The list is taken by reference from the parsed object, not copied. It is null when the
        // JSON has no Ports key.
        Ports = server.getPorts();
        VIntern = server.getVIntern();
        Version = server.getVersion();
        SiteID = server.getSiteID();
    }

    /**
     * Returns the API version
     *
     * @return APIVersion
     */
    public int getAPIVersion()
    {
        return APIVersion;
    }

    /**
     * Returns a list of ports exposed by the server
     *
     * @return port list
     */
    public ArrayList<Port> getPorts()
    {
        return Ports;
    }

    public int getVIntern()
    {
        return VIntern;
    }

    public String getVersion()
    {
        return Version;
    }

    public String getSiteID()
    {
        return SiteID;
    }

    /**
     * Serializes object as JSON
     *
     * @return (String) json string
     */
    public String toJSON()
    {
        Gson gson = new Gson();

        // Gson skips static fields by default, so the output holds only the five instance fields
        // and can be passed back to the String constructor.
        return gson.toJson(this);
    }

    /**
     * Constructor
     *
     * @param in (Parcel)
     */
    protected Server(Parcel in)
    {
        APIVersion = in.readInt();
        // readList appends into an existing list, so an empty one is created first. Port's class
        // loader lets the Parcel find Port.CREATOR for each element.
        Ports = new ArrayList<>();
        in.readList(Ports, Port.class.getClassLoader());
        VIntern = in.readInt();
        Version = in.readString();
        SiteID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(APIVersion);
        // Each Port is written through its own writeToParcel because Port is Parcelable.
        dest.writeList(Ports);
        dest.writeInt(VIntern);
        dest.writeString(Version);
        dest.writeString(SiteID);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
