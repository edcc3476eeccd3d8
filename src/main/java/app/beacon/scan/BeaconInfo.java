/*
 * Holds one closest-beacon record: either a live scanned beacon with its timestamp, or a stored
 * database item. toString turns either one into a single text key, and it uses the stored item
 * whenever one is present.
 */
package app.beacon.scan;

import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;

import org.altbeacon.beacon.Beacon;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BeaconInfo {
    public Beacon beacon;
    public DateTime dateTime;
    public BeaconItem beaconItem;

    /**
     * Prints in UTC with the pattern yyyyMMdd:HHmmss, so keys from both sources share one time
     * format.
     */
    private final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();

    public BeaconInfo(Beacon beacon, DateTime dateTime) {
        super();
        this.beacon = beacon;
        this.dateTime = dateTime;
    }

    public BeaconInfo(BeaconItem beaconItem) {
        super();
        this.beaconItem = beaconItem;
    }

    @Override
    public String toString() {

        String str = "";
        // The output is the time, a colon, then ID1 in upper case, an underscore, ID2, an
        // underscore and ID3. A beacon with ID2 7 and ID3 3 ends in _7_3, and a missing beacon or
        // ID1 ends in null.
        if (beaconItem == null) {
            str = formatter.print(dateTime) + ":";
            if (beacon != null) {
                str += (beacon.getId1().toString().toUpperCase() + "_" + beacon.getId2() + "_" + beacon.getId3());
            } else {
                str += "null";
            }
        } else {
            // The item's stored time is read as UTC before it is formatted.
            DateTime bDateTime = new DateTime(beaconItem.getDateTime(), DateTimeZone.UTC);
            str = formatter.print(bDateTime) + ":";
            if (beaconItem.getId1() != null) {
                str +=
                        (beaconItem.getId1().toString().toUpperCase() + "_" + beaconItem.getId2() + "_" + beaconItem.getId3());
            } else {
                str += "null";
            }
        }
        return str;
    }


}
