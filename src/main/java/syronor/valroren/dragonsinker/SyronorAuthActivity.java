/*
 * Launcher step that sets up the activation container, picks its market from the package name, and
 * one second later either starts authorization or, if already authorized, opens
 * BillingUnityActivity. It finishes itself on Back and on pause, and it cancels the timer then and
 * on destroy, so leaving early stops the pending step.
 */
package syronor.valroren.dragonsinker;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

import jp.syronor.activation.SyronorContainer;

public class SyronorAuthActivity extends Activity
{
    private Timer timer;
    private final SyronorAuthActivity myInstance = this;
    private SyronorContainer kContainer;

	@Override
	public void onStart() {
		super.onStart();
		
	    final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
	    // Logs each uncaught exception, then passes it to the previous default handler; because
	    // this runs on every start, the handlers chain.
	    Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
	    {  
	        @Override  
	        public void uncaughtException(Thread thread, Throwable ex)
	        {
	        	Log.e("Uncaught Exception", String.valueOf(ex.getMessage()), ex);
	        	// The handler that was there before (the system's) still ends the app.
	        	if (next != null) next.uncaughtException(thread, ex);
	        }  
	    });
	    // SyronorContainerの初期化
	    kContainer = SyronorContainer.getInstance();

	    //.teikokuがあれば
	    if (getPackageName().lastIndexOf(".teikoku") != -1) {
	        // A package name containing .teikoku selects Syronor. Otherwise a name without premium
	        // disables the market, and one with premium selects Android.
	        kContainer.init(myInstance, SyronorContainer.Market.Syronor);
	    } else if (getPackageName().lastIndexOf("premium") == -1) {
	        kContainer.init(myInstance, SyronorContainer.Market.Disabled);
	    } else  {
	        kContainer.init(myInstance, SyronorContainer.Market.Android);
	    }

	    // タイマーを起動する。
	    timer = new Timer();
	    // One-shot task that runs once on the timer's own thread, not the UI thread.
	    timer.schedule(new TimerTask()
	    {
	        @Override
	        public void run()
	        {
	            // ストアへの認証がまだならば
		    if (!kContainer.isAuthorized()) {
		        Log.d("SyronorAuthActivity","認証開始します");
		        // 認証開始！
                kContainer.authorize();
	            } else {
	                // 認証済み
	                // 次のアクティビティへ遷移
	                Intent it = new Intent(myInstance, BillingUnityActivity.class);
	                startActivity(it);
	            }
	        }
	        // 1秒後
	    }, 1000);
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean ret;
    	ret = true;
        // onKeyDown じゃなくこっちで。
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
        		if (timer != null) {
        			// キャンセルする
    		        timer.cancel();
        		}
        		
		        finish();
    			// Back down is consumed after finishing; Back up returns true without reaching the
    			// parent either.
    			ret = false;
            }
        } else {
            // 親クラスに任せる
            ret = super.dispatchKeyEvent(event);
        }
		return ret;
	}

	@Override
	protected void onPause()
	{
		// 前面から消えたら終了する
		if (timer != null) {
			// キャンセルする
	        timer.cancel();
		}
		
        // Because of this, starting BillingUnityActivity on top pauses and ends this activity.
        finish();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    if (timer != null) {
	        timer.cancel();
	    }
		super.onDestroy();
	}
}
