/*
 * Gathers device, network, package and integrity facts for the activation code, and sends plain
 * HTTP requests to a server. Every method is static and takes the caller's Context or Activity, so
 * the class holds no mutable state and calls need no set order. Most helpers ask one system
 * service or the PackageManager and turn a failure into a fallback value (0, "", false, null or
 * the UNKNOWN state name) instead of throwing. The integrity checks hash the installed package
 * file with CRC32 and the first signing certificate with SHA-256, and the SHA-256 digest is
 * compared with the stored syronorSignature.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class Utility {
    private static final String TAG = "SyronorActivation.Utility";

    /**
     * Computes a CRC32 over every byte of the installed package file at sourceDir. It returns 0
     * when reading fails, so a caller cannot tell a read failure from a file whose checksum is 0.
     */
    public static final long checkCRCSelf(final Activity act) {
        long crcValue = 0;
        try {
            ApplicationInfo appInfo = act.getApplicationContext().getApplicationInfo();
            crcValue = Utility.getCRCValue(new File(appInfo.sourceDir));
        } catch (IOException e) {
            Log.e("checkCRCself", "CRCのチェックの際IOExceptionが発生しました");
            e.printStackTrace();
        }
        return crcValue;
    }

    /**
     * Reads one byte at a time; the BufferedInputStream keeps this from becoming one file read per
     * byte.
     */
    private static final long getCRCValue(File inf) throws IOException {
        CRC32 crc = new CRC32();
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(inf));
        while (true) {
            int data = in.read();
            if (data == -1) break;
            crc.update(data);
        }
        in.close();
        return crc.getValue();
    }

    /**
     * Returns "" when the device id is null or when any exception is thrown, so callers never
     * receive null.
     */
    public static final String getIMEI(Context cont) {
        String rtn = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
            rtn = mTelephonyMgr.getDeviceId();
            if( rtn==null ) rtn = "";
        }
        catch( Exception e ) {}
        return rtn;
    }

    /**
     * Starts from the real subscriber id, which may be null. A positive "debugSIM" meta-data value
     * replaces it, parsed with Long.decode so hex forms also work: "0x10" decodes to 16 and the
     * method returns "16". Zero, negative or unparsable values keep the real id.
     */
    public static final String getIMSI(Context cont) {
        String rtn = "";
        String debugsim = null;

        // These two calls sit outside the try, so any exception they throw reaches the caller.
        TelephonyManager mTelephonyMgr = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
        rtn = mTelephonyMgr.getSubscriberId();
        try {
            PackageManager manager = cont.getPackageManager();
            ApplicationInfo ai = manager.getApplicationInfo(cont.getPackageName(), PackageManager.GET_META_DATA);
            // If the app declares no meta-data, metaData is null; the resulting
            // NullPointerException is caught below as a RuntimeException and logged.
            debugsim = ai.metaData.getString("debugSIM");
            long debugsim_long = 0;
            if(debugsim != null) debugsim_long = Long.decode(debugsim);
            if(debugsim_long > 0) {
                rtn = String.valueOf(debugsim_long);
            }
        }
        catch( NumberFormatException e ) {}
        catch( PackageManager.NameNotFoundException e ) {}
        catch( RuntimeException e ) {
            Log.d("getIMSI", e.toString());
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Returns TelephonyManager's SIM state constant, or 0 on any exception, which is the same
     * value as SIM_STATE_UNKNOWN.
     */
    public static final int getSimState(Context cont) {
        int rtn = 0;
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
            rtn = mTelephonyMgr.getSimState();
        }
        catch( Exception e ) {}
        return rtn;
    }

    /**
     * Returns true only for CONNECTED. CONNECTING, SUSPENDED, a device with no mobile network and
     * any exception all give false.
     */
    public static final boolean check3G(Context cont) {
        boolean ret = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
            if( conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null ) mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if( mobile==NetworkInfo.State.CONNECTED ) ret = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the mobile state's enum name, such as "CONNECTED". It returns "DISCONNECTED" when
     * the device reports no mobile network and "UNKNOWN" on an exception.
     */
    public static final String get3G(Context cont) {
        String ret;
        try {
            ConnectivityManager conMan = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
            if( conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null ) mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            ret = mobile.name();
        }
        catch(Exception e) {
            e.printStackTrace();
            ret = NetworkInfo.State.UNKNOWN.name();
        }
        return ret;
    }

    /**
     * Follows the same rules as get3G, but for the Wi-Fi network.
     */
    public static final String getWifi(Context cont) {
        String ret;
        try {
            ConnectivityManager conMan = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
            if( conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null ) wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            ret = wifi.name();
        }
        catch(Exception e) {
            e.printStackTrace();
            ret = NetworkInfo.State.UNKNOWN.name();
        }
        return ret;
    }
    public static String encode(String str) {
        return str;
    }

    public static String decode(String urlencstr) {
        return urlencstr;
    }

    /**
     * Hashes the decimal text of the key. For example, 12 becomes "12", and its hashCode is
     * 49*31+50 = 1569.
     */
    public static int hashcode(int key) {
        return String.valueOf(key).hashCode();
    }

    /**
     * True only when the app's own ApplicationInfo has FLAG_DEBUGGABLE set. A null context or a
     * failed lookup gives false.
     */
    public static boolean isDebug(Context cont) {
        boolean result = false;
        if (cont != null) {
            PackageManager manager = cont.getPackageManager();
            ApplicationInfo appInfo;
            try {
                appInfo = manager.getApplicationInfo(cont.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return result;
            }
            result = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        }
        return result;
    }
    /**
     * Checks whether a package with this fixed name is installed. NameNotFoundException means it
     * is absent, so the method returns false.
     */
    public static boolean hasSuperUser(Context cont) {
        try {
            ApplicationInfo su = cont.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
            if (su != null) {
                return  true;
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    /**
     * Sends an HTTP POST with no body to sUrl and returns the response body.
     */
    final static String getData(String sUrl) {
        // null on any exception, "" on an error status
        String s = null;
        String sReturn = "";

        HttpClient objHttp = new DefaultHttpClient();

        HttpParams params = objHttp.getParams();
        // Both connection and socket timeouts are 10 seconds, so a dead server fails with an
        // exception and the method returns null.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        // When the system reports a default proxy host, requests go through it with its port.
        if (Proxy.getDefaultHost() != null) {
            HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort());
            objHttp.getParams().setParameter("http.route.default-proxy", proxy);
        }
        try {
            HttpPost objGet = new HttpPost(sUrl);
            HttpResponse objResponse = objHttp.execute(objGet);
            // Only a status below 400 has its body read. Any other status leaves sReturn as "".
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                InputStream objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);

                StringBuilder str = new StringBuilder();
                // readLine removes line breaks, so lines are joined with nothing between them: a
                // body of "a\nb" is returned as "ab".
                while(true) {
                    String sLine = objBuf.readLine();
                    if (sLine==null)
                        break;
                    str.append(sLine);
                }
                sReturn = str.toString();
                objStream.close();
            }
            s = sReturn;
        } catch(IOException e){
            Log.d(TAG, "IOException occured in getData.");
        } catch(Exception e) {
            Log.d(TAG, "FatalException occured in getData.");
        }

        return s;
    }

    // SHA-256 digest of the expected signing certificate
    public final static byte[] syronorSignature = new byte[] {
            23, 82, -32, 54, -117, -72, -40, 15, 39, 9,
            1, 16, -85, 102, -41, 123, -123, 111,
            -79, -125, -47, -89, -4, -86, -100,
            126, 37, -73, -80, 8, -26, 45
    };

    /**
     * Returns true only when the SHA-256 digest of the first signing certificate matches
     * syronorSignature byte for byte; a null digest from getSignature never matches, so lookup
     * failures yield false.
     */
    public static boolean checkSignature(Context cont) {
        byte[] signature = getSignature(cont);
        if( Arrays.equals(signature, syronorSignature) ) return true;
        return false;
    }

    /**
     * Hashes the certificate's character form from toCharsString, not its raw encoded bytes, so
     * syronorSignature must be computed the same way. Only sign[0] counts; any further signers are
     * ignored. Returns null if the package or SHA-256 lookup fails.
     */
    public static byte[] getSignature(Context cont) {
        byte[] rtn = null;
        try {
            PackageManager pm = cont.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(cont.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sign = packageInfo.signatures;
            String strSignature = "";
            // An empty signatures array leaves the string empty, so the digest of an empty input
            // is returned.
            if( sign.length>0 ) strSignature = sign[0].toCharsString();

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            rtn = md.digest(strSignature.getBytes());
        }
        catch( PackageManager.NameNotFoundException e ) { e.printStackTrace(); }
        catch( NoSuchAlgorithmException e ) { e.printStackTrace(); }
        return rtn;
    }

    /**
     * Writes each byte as a signed decimal followed by a comma, keeping the trailing comma: {1,
     * -2} becomes "1,-2,". This is the same form as the syronorSignature literal.
     */
    public static String byteToString(byte b[]) {
        StringBuffer buffer = new StringBuffer();
        for(byte bit : b) {
            buffer.append(Byte.toString(bit) + ",");
        }
        return buffer.toString();
    }

    /**
     * Joins the user's locale long date format with a 24-hour HH:mm:ss time, both in the default
     * time zone. It returns "" on any exception.
     */
    public final static String timeToString(Context cont, long time) {
        String strDate = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(cont);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            dateFormat.setCalendar(calendar);

            // DateFormat.format(Object) accepts the boxed long as milliseconds since the epoch.
            strDate = dateFormat.format(time) + " " + timeFormat.format(time);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return strDate;
    }
}
