/*
 * Carries one server's id, name, address and connection type, all set once in the public
 * constructor. writeToParcel writes the four as strings, the enum by its name, and the private
 * Parcel constructor reads them back in the same order. CREATOR is what Android calls to rebuild
 * single instances and arrays from a Parcel.
 */
package com.bellarex.psjoy.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellarex.psjoy.enumeration.ConnectionType;

/**
 * A desktop server the app can connect to: a found or saved entry with its own id, a name, an
 * address (an IP address or host for WiFi, a MAC address for Bluetooth) and the connection type.
 * Parcelable, so lists of it travel in intents.
 */
public class ServerInfo implements Parcelable {

    private String id;
    private String name;
    private String address;
    private ConnectionType connectionType;

    public ServerInfo(String id, String name, String address, ConnectionType connectionType) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.connectionType = connectionType;
    }

    private ServerInfo(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        // The reads must follow the write order exactly. A reordered line here would put one
        // string into the wrong field, or make valueOf fail on a string that is not a constant
        // name.
        this.connectionType = ConnectionType.valueOf(in.readString());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name shown to the user; the same as {@link #getName()}.
     */
    public String getServerName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing in the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        // connectionType must be non-null here, since name() is called on it.
        dest.writeString(connectionType.name());
    }

    public static final Parcelable.Creator<ServerInfo> CREATOR = new Parcelable.Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };
}
