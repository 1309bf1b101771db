/*
 * Keeps billing state in one private SharedPreferences file named PREFERENCE_NAME: an
 * AES-encrypted point balance, the market, the maximum points, the monthly limit and monthly
 * total, the last server time, the debug flag and a comma-joined list of entitled item IDs.
 * Instances wrap a Context and start SyronorBillingBaseActivity for purchases or restores after
 * resolving the market. Every point read or write first calls migratePointValue, so an older plain
 * integer balance is converted to the encrypted form unless enforceEncrypt is set.
 * handleServerTime, fed by the age check, clears the monthly total when the month changes.
 */
package jp.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SyronorBilling {

    /**
     * 指定した商品IDを購入済みアイテムとして保存します。
     *
     * @param	items	IDの指定
     * @param	context	呼び出し元のアクティビティ
     */
    public static void appendEntitledItem(String[] items, Context context) {
        // Merging into the stored set collapses duplicates; the saved order follows HashSet
        // iteration, not insertion.
        HashSet<String> set = getEntitledItem(context);
        for(String item:items)
            set.add(item);

        StringBuffer sb = new StringBuffer();
        int i = 0;
        // Joins with commas and no trailing separator, because the break after the last element
        // skips the final comma; for example {a, b} is saved as "a,b". An ID containing a comma
        // would be split apart by getEntitledItem.
        for(String item:set) {
            sb.append(item);
            i++;
            if(i == set.size()) break;
            sb.append(",");
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("ENTITLED_ITEM", sb.toString());
        e.commit();
    }

    /**
     * このアプリ上で購入済みになった商品IDを取得します。
     *
     * Set<String> itemid = SyronorBilling.getEntitledItem(this);
     * if (itemid.contains("(参照したいアイテムID)")){　開放処理　}
     *
     * @param	context	呼び出し元のアクティビティ
     * @return	項目が追加されたHashSet<String>
     */
    public static HashSet<String> getEntitledItem(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String items = pref.getString("ENTITLED_ITEM", "");
        HashSet<String> item = new HashSet<String>();
        // Reverses the comma join done in appendEntitledItem.
        String i[] = items.split(",");
        for(String st:i)
        {
            item.add(st);
        }
        return item;
    }

    /** SyronorBillingを使用するコンテキスト */
    protected Context context;
    /** 設定などを保存しておくSharedPreferencesの名前 */
    public static final String PREFERENCE_NAME = "SyronorBilling";
    /** 最大点数の既定値 */
    public static final int DEFAULT_MAX_POINT = 13000;

    /** パッケージ名より市場を判別します */
    public static final int MARKET_PACKAGE_AUTO = 0;
    /** Google Play に接続します */
    public static final int MARKET_GOOGLE_PLAY = 1;
    /** Kemco独自に接続します */
    public static final int MARKET_SYRONOR = 2;
    /** AmazonアプリストアVerに接続します */
    public static final int MARKET_AMAZON = 3;

    /** ログタグ */
    public static final String TAG = "SyronorBilling";

    /** 暗号用シークレットキー */
    public static final byte[] SECRET_KEY = "YOUR_SECRET_KEY_".getBytes();

    /** 画面の向きの指定。呼び出し元のActivityの向きを使用する場合は-1 */
    private static int orientation = -1;
    /**
     * Static although the constructor and setEnforceEncrypt set it, so the most recent value
     * applies to every instance and to the static point methods.
     */
    private static boolean enforceEncrypt = false;
    /**
     * SyronorBillingを使用するContextを渡しこのクラスを初期化します。
     * @param context
     */
    public SyronorBilling(Context context) {
        this.context = context;
    }

    /**
     * SyronorBillingで決済を行うために必要な諸設定を一度に行います。
     *
     * @param context エントリポイントファイルのコンテキスト
     * @param market 接続先のストア
     * @param isDebug テストモード
     * @param maxPoint 最大点数
     */
    public SyronorBilling(Context context, int market, int maxPoint, boolean isDebug) {
        this(context,market,maxPoint,isDebug,false);
    }

    /**
     * SyronorBillingで決済を行うために必要な諸設定を一度に行います。
     *
     * @param context エントリポイントファイルのコンテキスト
     * @param market 接続先のストア
     * @param isDebug テストモード
     * @param maxPoint 最大点数
     * @param enforceEncrypt trueの場合、暗号化されていない旧形式のポイントの移行を行いません
     */
    public SyronorBilling(Context context, int market, int maxPoint, boolean isDebug, boolean enforceEncrypt) {
        // The context must be assigned first because setMarket, setMaxPoint and setIsDebug all
        // read preferences through it.
        this.context = context;
        setMarket(market);
        setMaxPoint(maxPoint);
        setIsDebug(isDebug,context);
        this.enforceEncrypt = enforceEncrypt;
    }

    /**
     * trueの場合、暗号化されていない旧形式のポイントの移行を行いません。
     *
     * @param enc	移行を行わない(true) 行う(false)
     */
    public void setEnforceEncrypt(boolean enc) {
        enforceEncrypt = enc;
    }

    /**
     * SyronorBillingサービスに決済を要求します。
     *
     * @param items	商品ID
     */
    public void requestBilling(String[] items) {
        Log.d(TAG, "requestBilling\u7e3a\uff6e\u8b5b\ufffd\u86fb\ufffd");
        // checkMarket runs first so a stored MARKET_PACKAGE_AUTO is replaced by a concrete market
        // before getMarket fills the intent.
        checkMarket();
        Intent it = new Intent(context, SyronorBillingBaseActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives the item IDs, the caller's class name and the market.
        it.putExtra("ITEM_ID", items);
        it.putExtra("CLASS_NAME", context.getClass().getName());
        it.putExtra("MARKET", getMarket());
        Log.d(TAG, "startActivity\u7e3a\uff67\u96c9\uff7c\u8708\uff65\u9015\uff7b\u9af1\uff62\u7e3a\uff6b\u9a55\uff77\u9058\uff7b\u7e3a\u52b1\u222a\u7e3a\ufffd");
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity.
        context.startActivity(it);
    }

    /**
     * SyronorBillingサービスに購入一覧を要求します。
     */
    public void requestRestore() {
        //requestBillingと内容は大して変わらないが・・
        checkMarket();
        // The same intent as requestBilling, differing only in carrying no ITEM_ID extra.
        Intent it = new Intent(context, SyronorBillingBaseActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("CLASS_NAME", context.getClass().getName());
        it.putExtra("MARKET", getMarket());
        Log.d(TAG, "startActivity\u7e3a\uff67\u8815\uff69\u8708\ufffd\u9015\uff7b\u9af1\uff62\u7e3a\uff6b\u9a55\uff77\u9058\uff7b\u7e3a\u52b1\u222a\u7e3a\ufffd");
        context.startActivity(it);
    }

    /**
     * Kemcoポイントを取得します。
     *
     * @return ポイント
     */
    public int getPoint() {
        migratePointValue(context);
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The preference key is itself encrypted; encrypt gives the same text for the same input,
        // which this lookup depends on.
        String encStr = pref.getString(encrypt("POINT"),"");
        int p = 0;
        // A missing entry reads as 0; if decryption fails, decrypt returns "Error" and parseInt
        // throws NumberFormatException.
        if(!encStr.equals("")) p = Integer.parseInt( decrypt( encStr ));
        return p;
    }

    /**
     * ポイントを強制的にセットします。<br>
     * 独自アプリストアの運用及びデバッグ時以外には使わないでください。
     *
     * @param point 設定ポイント
     */
    public void setPoint(int point) {
        migratePointValue(context);
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        // The value is overwritten as given, with no range check.
        e.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
        e.commit();
    }

    /**
     * kemcoポイントを加算します。
     *
     * @param point 加算したいポイント数
     * @return 実行後のポイント
     */
    public int appendPoint(int point) {
        // Negates so adding shares the read-modify-write in usePoint; appendPoint(100) on a
        // balance of 50 calls usePoint(-100) and returns 150.
        return usePoint(-point);
    }

    /**
     * kemcoポイントを減少させます。
     * （ポイントの減算処理）
     *
     * @param point マイナスしたいポイント数
     * @return 実行後のポイント
     */
    public int usePoint(int point) {
        return usePoint( point, context);
    }
    /**
     * Contextを受け取りポイント数分を増やします。
     *
     * @param point	貯めたいポイント数
     * @param context ポイントを保存したSharedPreferencesのあるContext
     * @return 実行後のポイント
     */
    protected static int appendPoint( int point, Context context ) {
        return usePoint( -point, context );
    }

    /**
     * Contextを受け取りポイント数分を減らします。<br>
     *
     * @param point ポイントの使用量
     * @param context ポイントを保存したSharedPreferencesのあるContext
     * @return 実行後のポイント
     */
    protected synchronized static int usePoint( int point, Context context ) {
        // Synchronized on the class so concurrent reads and writes of the balance within one
        // process run one at a time; migration runs before the read.
        migratePointValue(context);
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String encStr = pref.getString(encrypt("POINT"),"");
        int p = 0;
        if(!encStr.equals("")) p = Integer.parseInt( decrypt( encStr ));

        // Nothing clamps the result: using 50 from a balance of 30 stores -20.
        p -= point;
        SharedPreferences.Editor e = pref.edit();
        e.putString(encrypt("POINT"), encrypt(String.valueOf(p)));
        e.commit();

        return p;
    }

    /**
     * 生のポイントデータを暗号化されたポイントへ移行します。usePoint/appendPoint/getPointで利用されます。
     */
    protected synchronized static void migratePointValue(Context context) {
        // With enforceEncrypt set, a leftover plain "POINT" integer is left in place and ignored
        // by every reader.
        if(enforceEncrypt) return;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if(pref.contains("POINT")) {
            SharedPreferences.Editor e = pref.edit();
            
            // The legacy balance overwrites any encrypted one, and the plain key is removed in the
            // same commit, so the conversion happens at most once.
            int p = pref.getInt("POINT", 0);
            e.putString(encrypt("POINT"), encrypt(String.valueOf(p)));
            e.remove("POINT");
            e.commit();
        }
    }
    
    /**
     * 現在の決済市場を返します。<br>
     * MARKET_*のいずれかの値を返します。
     * @return 決済市場
     */
    public synchronized int getMarket() {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // MARKET_PACKAGE_AUTO when never set.
        return pref.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    /**
     * 決済市場をセットします。
     * @param m MARKET_*のいずれかの値<br>
     * @return 実際にセットされた市場　
     */
    public synchronized int setMarket(int m) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("MARKET", m);
        e.commit();
        // Returns the value read back after the commit.
        return pref.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    /** パッケージ名より決済市場を自動で決定します */
    public void checkMarket() {
        int m = getMarket();
        // AUTO is resolved by substrings of the package name, checked in this order, so a name
        // matching both tests gets MARKET_SYRONOR. Explicit markets are rewritten unchanged; AUTO
        // with no match and any unknown value become MARKET_GOOGLE_PLAY.
        if((m == MARKET_PACKAGE_AUTO && context.getPackageName().contains("teikoku")) || m == MARKET_SYRONOR) {
            setMarket(MARKET_SYRONOR);
        } else if((m == MARKET_PACKAGE_AUTO && context.getPackageName().contains("amazon")) || m == MARKET_AMAZON) {
            setMarket(MARKET_AMAZON);
        } else {
            setMarket(MARKET_GOOGLE_PLAY);
        }
    }

    /**
     * ストアごとに設定された最大値を取得します。
     * 未設定の場合は13000を返します。
     * @return 最大値
     */
    public synchronized int getMaxPoint() {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // DEFAULT_MAX_POINT when never set.
        return pref.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    /**
     * ストアごとに設定された最大値をセットします。
     *
     * @param m 設定値
     * @return	実際にセットされた値
     */
    public synchronized int setMaxPoint(int m) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor e = pref.edit();
        e.putInt( "MAX_POINT", m );
        e.commit();
        return pref.getInt( "MAX_POINT",DEFAULT_MAX_POINT );
    }

    /**
     * 月間の購入上限ポイントを取得します
     * @return 月間の購入上限ポイント
     */
    protected static int getMonthlyLimit(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        // 0 when never set; the age check dialog sets it whenever a row is tapped.
        return pref.getInt("MONTHLY_LIMIT", 0);
    }

    /**
     * 月間の購入上限ポイントをセットします
     */
    protected static void setMonthlyLimit(int point,Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor e = pref.edit();
        e.putInt("MONTHLY_LIMIT", point);
        e.commit();
    }
    /**
     * サーバーの現時刻をハンドリングします
     * 前回の時刻から年月が変わっていれば累計ポイントログをリセットします
     * @param date
     * @param context
     */
    protected static void handleServerTime( Date date, Context context ){

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        // With nothing stored this is 0, the epoch, whose month and year differ from any current
        // server time, so the first call always clears the monthly total.
        long lastServerTime = pref.getLong("SERVER_TIME", 0) ;

        Calendar lastServerCal = Calendar.getInstance();
        lastServerCal.setTime(new Date(lastServerTime));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SharedPreferences.Editor e = pref.edit();
        // Month and year are compared in the device's default time zone; the same month in a
        // different year also triggers the reset.
        if( lastServerCal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                lastServerCal.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) ){
            // setMonthlyPoint commits on its own; editor e carries only SERVER_TIME.
            setMonthlyPoint( 0, context );
        }

        // The new time is saved even when it is earlier than the stored one.
        e.putLong("SERVER_TIME", date.getTime());
        e.commit();
    }

    /**
     * 累計ポイントログに対して加算を行います
     * @param point	加算するポイント
     * @param context
     */
    protected static void appendMonthlyPoint(int point,Context context) {
        // Read then write: a stored 200 plus 300 saves 500.
        setMonthlyPoint(getMonthlyPoint(context)+point,context);
    }
    /**
     * 累計ポイントログをセットします
     * @param point
     * @param context
     */
    protected static void setMonthlyPoint(int point,Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor e = pref.edit();
        e.putInt("MONTHLY_POINT", point);
        e.commit();
    }
    /**
     * 累計ポイントログを取得します
     * @param context
     * @return 累計ポイント
     */
    protected static int getMonthlyPoint(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        return pref.getInt("MONTHLY_POINT", 0);
    }

    /**
     * テストモードをセットします
     *
     * @param isDebug
     * @param context
     */
    protected static void setIsDebug(boolean isDebug,Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("KB_IS_DEBUG", isDebug);
        e.commit();
    }

    /**
     * テストモードを取得します
     *
     * @param context
     */
    protected static boolean getIsDebug(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE );
        return pref.getBoolean("KB_IS_DEBUG", false);
    }

    /**
     * ダイアログ表示時に画面の向きを設定します。
     *
     * 呼び出し元Activityのデフォルトを使用する場合は-1を設定します。
     *
     * @param o	画面の向き
     */
    public static void setOrientation(int o) {
        // Only portrait, landscape or unspecified are accepted; unspecified equals the default -1.
        // Any other value is logged and the previous setting stays.
        if(o == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                o == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                o == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            orientation = o;
        else
            Log.e(TAG, "SetOrientation\u7e3a\uff6fPortrait\u7e3a\u8a18andscape\u7e3a\u52b1\u00b0\u96aa\uff6d\u87b3\u58f9\u3012\u7e3a\u962a\u222a\u7e3a\u5e19\uff53");
    }

    /**
     * 現在設定されている画面の向きを返します。
     * @return	画面の向き
     */
    public static int getOrientation() {
        return orientation;
    }

    /**
     * Purchase outcome listener; a single static slot holds it and each setCallback call replaces
     * the previous one.
     */
    public interface SyronorBillingCallback {
        public void onBillingSuccess(String itemId);
        public void onBillingFailed(String itemId);
    }
    static SyronorBillingCallback callback;


    /**
     * 利用できないメソッドです。常にRuntimeExceptionを送出します。
     *
     * @param context
     */
    public static final void clearAllData(Context context) {
        throw new RuntimeException("\u7e3a\uff7e\u7e3a\ufffd\u87b3\u6eaf\uff63\ufffd\u7e3a\u52b1\u203b\u7e3a\uff7e\u7e3a\u5e19\uff53");
    }

    public static void setCallback(SyronorBillingCallback c) {
        SyronorBilling.callback = c;
    }
    /**
     * 引数文字列を暗号化します。
     *
     * @param rawStr 暗号化する文字列
     * @return 暗号文字列
     */
    private static String encrypt( String rawStr ){
        // On any exception the stack trace is printed and "Error" is returned instead of
        // ciphertext. NO_WRAP Base64 keeps the result on one line, as used for preference keys and
        // values.
        String s = "Error";
        try
        {
            SecretKeySpec sKey = new SecretKeySpec(SECRET_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            byte[] enc = cipher.doFinal(rawStr.getBytes());

            s = new String(Base64.encode(enc, Base64.NO_WRAP));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return s;
    }
    /**
     * 引数文字列を復号化します。
     *
     * @param base64Str 復号化する文字列
     * @return 平文
     */
    private  static  String decrypt( String base64Str ) {
        String s = "Error";
        try
        {
            // Reverses encrypt: Base64 is decoded with the same NO_WRAP flag, then AES is run with
            // the same key; any failure returns "Error".
            byte[]enc = Base64.decode(base64Str.getBytes(),Base64.NO_WRAP);
            SecretKeySpec sKey = new SecretKeySpec(SECRET_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sKey);
            byte[] dec = cipher.doFinal(enc);

            s = new String(dec);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return s;
    }
}
