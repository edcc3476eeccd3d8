/*
 * Reports the connectivity of the active network and switches Wi-Fi on or off. Both checks choose
 * one of three paths by API level: NetworkInfo type checks below API 21, the same checks with VPN
 * also accepted on API 21 and 22, and NetworkCapabilities transports from API 23.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetworkUtils {

    /**
     * Returns true when the active network is Wi-Fi or mobile, and from API 21 also VPN. A missing
     * ConnectivityManager or no active network gives false.
     */
    public static boolean hasNetworkConnection(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        Network nw;
        NetworkInfo nwInfo;
        boolean connected = false;
        if (connMgr != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                nwInfo = connMgr.getActiveNetworkInfo();
                if (nwInfo != null)
                    connected = nwInfo.isConnected() &&
                            (nwInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                            nwInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                nwInfo = connMgr.getActiveNetworkInfo();
                if (nwInfo != null)
                    connected = nwInfo.isConnected() &&
                            (nwInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                                    nwInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                                    nwInfo.getType() == ConnectivityManager.TYPE_VPN);
            } else  {
                // From API 23 only the transports of the active network are checked, not a
                // connected state; null capabilities count as not connected.
                nw = connMgr.getActiveNetwork();
                if (nw != null) {
                    NetworkCapabilities nwCap = connMgr.getNetworkCapabilities(nw);
                    connected = nwCap != null && (nwCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nwCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nwCap.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
            }
        }
        return connected;
    }

    /**
     * Below API 21 only Wi-Fi counts; from API 21 an active VPN also counts, whatever network
     * carries it.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo;
        Network nw;
        boolean connected = false;
        if (connMgr != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                nwInfo = connMgr.getActiveNetworkInfo();
                if (nwInfo != null)
                    connected = nwInfo.isConnected() && nwInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                nwInfo = connMgr.getActiveNetworkInfo();
                if (nwInfo != null)
                    connected = nwInfo.isConnected() && (nwInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                            nwInfo.getType() == ConnectivityManager.TYPE_VPN);
            } else  {
                nw = connMgr.getActiveNetwork();
                if (nw != null) {
                    NetworkCapabilities nwCap = connMgr.getNetworkCapabilities(nw);
                    connected = nwCap != null && (nwCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nwCap.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
            }
        }
        return connected;
    }

    public static void setWifiState(Context context, boolean isEnable) {
        // The WifiManager is taken from the application context. The boolean from setWifiEnabled
        // is discarded, so callers cannot tell whether the state changed.
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(isEnable);
    }
}
