// Stands in for the external BlueTherm service app's report class (the reading it sends to BlueThermHelper).
package uk.co.galnorio.bluetooth.service;

import android.os.Parcel;
import android.os.Parcelable;

public class bluethermReport implements Parcelable {

    public double Input1Reading;
    public double Input1Trim;
    public String emissivityValue;

    public bluethermReport() {
    }

    private bluethermReport(Parcel in) {
        Input1Reading = in.readDouble();
        Input1Trim = in.readDouble();
        emissivityValue = in.readString();
    }

    /**
     * A report with no reading, used after the probe disconnects.
     */
    public static bluethermReport getEmptyReading() {
        return new bluethermReport();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(Input1Reading);
        out.writeDouble(Input1Trim);
        out.writeString(emissivityValue);
    }

    public static final Creator<bluethermReport> CREATOR = new Creator<bluethermReport>() {
        @Override
        public bluethermReport createFromParcel(Parcel in) {
            return new bluethermReport(in);
        }

        @Override
        public bluethermReport[] newArray(int size) {
            return new bluethermReport[size];
        }
    };
}
