/*
 * A custom View that repeatedly fetches an ad description as JSON over HTTP, builds a standard
 * (icon and text), banner or GIF ad from it, draws it, and opens the ad's link when touched. A
 * java.util.Timer started by AdvisionStart posts a message every ADLIFE_TASK_INTERVAL to
 * AdLifeHandler. Each message advances two state machines: reqStatus for fetching and disStatus
 * for showing. JsonInterface does the request on a worker thread and writes its parsed fields and
 * the status values, which the handler then acts on. CountDownTimers hold each wait, and a null
 * timer field means that wait is not running. Window visibility restarts or stops the whole cycle,
 * and detaching stops it.
 */
package com.ixritia.android.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdVision extends View {
	
	// Listener
	private AdVisionListener listener;
	/**
	 * Set true once the listener has been told there is no ad. It keeps onNoReceiveAd from
	 * repeating. It also means onReceiveAd fires only for the first ad shown after a no-ad report,
	 * never for the very first ad.
	 */
	private boolean flgNoAd = false;

	// アドステータス
	private int reqStatus;
	/**
	 * Display state machine. Besides the handler, it is written by the display timers, by
	 * JsonInterface on an HTTP error and by onWindowVisibilityChanged.
	 */
	private int disStatus;
	/**
	 * Click state. The click thread steps it from CLICK_INITIAL through CLICK_GET_URL to
	 * CLICK_SUCCESS or CLICK_FAULT, and both of those end back at CLICK_INITIAL.
	 */
	private int clkStatus;
	
	// タイマータスク
	private Timer timer;
	/**
	 * Posts one tick per interval to AdLifeHandler. stopAllTask cancels it, which halts both state
	 * machines.
	 */
	private TimerTask AdLifeTask;
	
	// アド
	private int iAdType;
	private AdStandard adStandard;
	private AdBanner adBanner;
	
	/**
	 * Fallback image used when GIF decoding fails; onDraw draws it in preference to decoder
	 * frames.
	 */
	private Bitmap stillBitmap;
	private GifDecoder decoder;
	/**
	 * Time at which the current GIF frame started. onDraw advances it by each frame's delay, not
	 * to the current time, so the frame timing does not drift.
	 */
	private long time;
	private int index;
	/**
	 * True while the background decode runs. onDraw shows a placeholder text and keeps redrawing
	 * meanwhile.
	 */
	private boolean decoding = false;
	
	// ビュー種類
	private int width;
	private int height;
	
	/**
	 * Sent, URL-encoded, as the sid query parameter of every ad request; empty until AdStart is
	 * called.
	 */
	private String SID = "";
	
	// 透明パラメータ
	private AlphaAnimation alpha;
	
	// 飛び先URL
	private String pageUrl;

	// Jsonタスク
	JsonInterface jsonTask;
	
    // Handler
	Handler AdLifeHandler = new Handler() {
        // Runs on the thread that created the view, once per timer tick. The request switch runs
        // before the display switch, so a status set in the first can be seen by the second in the
        // same tick.
        @Override
        public void handleMessage(Message msg) {
        	
        	// ad要求ステータス
        	switch (reqStatus) {
        		// Moves to GOTO_GET, so the fetch happens on the following tick.
        		case Cons.REQUEST_INITIAL:
		    		reqStatus = Cons.REQUEST_GOTO_GET;
        			break;
        		case Cons.REQUEST_GOTO_GET:
        			// A fresh task is needed for every fetch because an AsyncTask can run only
        			// once; setAd always reads the latest instance.
        			jsonTask = new JsonInterface();
        			// set before the task runs, as it sets the outcome when it ends
        			reqStatus = Cons.REQUEST_GETTING_AD;
        			jsonTask.execute("");
        			break;
        		// Set when the server returns ADTYPE_ERROR. Stopping everything cancels the ticks,
        		// so nothing resumes until the window becomes visible again.
        		case Cons.REQUEST_FAULT:// clear
        			stopAllTask();
        			break;
        		case Cons.REQUEST_FAULT_NOAD: // no ad receive
        			if (listener!=null) {
        				if(!flgNoAd) {
        					listener.onNoReceiveAd("there is no ad");
        					flgNoAd = true;
        				}
        			}
        			// The handler runs on every tick, so the null check keeps only one wait timer
        			// alive. It becomes null again in onFinish, which sets GOTO_GET for a new
        			// request after AD_NOAD_TASK_TIME.
        			if(request_noad_error_counter == null) {
            			request_noad_error_counter = request_noad_error_counter_();
            			request_noad_error_counter.start();
        			}
    				break;
        		case Cons.REQUEST_CONNECT_ERROR: // http error
        			// Set by setHTTPException; the request is retried after
        			// AD_CONNECT_ERROR_TASK_TIME.
        			if (request_connect_error_counter == null) {
        				request_connect_error_counter = request_connect_error_counter_();
        				request_connect_error_counter.start();
        			}
        			break;
        		case Cons.REQUEST_GETAD_FAULT: // fault get data　
        			// Set when the body fails to parse, the server replies with a status other
        			// than 200, or a banner image fails to load; retried after
        			// AD_GETAD_FAULT_TASK_TIME.
        			if (request_getad_fault_counter == null) {
        				request_getad_fault_counter = request_getad_fault_counter_();
        				request_getad_fault_counter.start();
        			}
        			break;
        		default:
        			break;
        	}
        	
        	// ad表示ステータス
        	switch (disStatus) {
	        	case Cons.DISPLAY_INITIAL:
		    		disStatus = Cons.DISPLAY_CHECK;
	    			break;
	    		case Cons.DISPLAY_CHECK:
	    			// Waits here until the request side reports a parsed ad ready to show.
	    			if (reqStatus == Cons.REQUEST_WAIT_DISPLAY) {
	    				disStatus = Cons.DISPLAY_AD;
	    			}
	    			break;
	    		case Cons.DISPLAY_AD:
    				if (listener!=null) {
    					if (flgNoAd) {
    						listener.onReceiveAd();
    						flgNoAd = false;
    					}
    				}
	    			// Builds and draws the ad from the current jsonTask. DISPLAYING then starts
	    			// the display timer on the next tick.
	    			showAd();
	    			disStatus = Cons.DISPLAYING;
	    			// This timer and display_counter run side by side. After AD_GET_NEXTAD_TIME
	    			// the next_ad timer sets GOTO_GET, so a new ad is fetched while the old one is
	    			// still shown. When display_counter ends, the view either shows that new ad or
	    			// waits in DISPLAY_CHECK.
	    			if (next_ad_counter == null ) {
	    				if( reqStatus == Cons.REQUEST_WAIT_DISPLAY) {
	    					next_ad_counter = next_ad_counter_();
	    					next_ad_counter.start();
	    				}
	    			}
	    			break;
	    		case Cons.DISPLAYING:
	    			if (display_counter == null ) {
	    				display_counter = display_counter_();
	    				display_counter.start();
	    			}
	    			break;
	    		case Cons.DISPLAY_CONNECT_ERROR: // http error
	    			// Set together with REQUEST_CONNECT_ERROR; after AD_CONNECT_ERROR_TASK_TIME
	    			// the display goes back to waiting for a ready ad.
	    			if (display_connect_error_counter == null) {
	    				display_connect_error_counter = display_connect_error_counter_();
	    				display_connect_error_counter.start();
	    			}
	    			break;
				default:
					break;
        	}
        	super.handleMessage(msg);
        }
    };

    // runhandler
	private Handler handler = new Handler();
    
    /*　タイマー */
    // request error stop timer
	CountDownTimer request_connect_error_counter;
	/**
	 * Each factory returns a new, unstarted CountDownTimer. onTick is empty, so only onFinish
	 * matters. onFinish also nulls its field so the handler may start a new one. A cancelled
	 * CountDownTimer does not call onFinish, so after stopAllTask the field stays set until
	 * AdvisionStart clears it.
	 */
	private CountDownTimer request_connect_error_counter_() {
		return new CountDownTimer(Cons.AD_CONNECT_ERROR_TASK_TIME, Cons.ADLIFE_TASK_INTERVAL) {
			// カウントが進む度に呼び出される
			@Override
			public void onTick(long millisUntilFinished) {
			}
			// カウントが終了したら呼び出される
			@Override
			public void onFinish() {
				// After the wait, the next tick sends a new request.
				reqStatus = Cons.REQUEST_GOTO_GET;
				request_connect_error_counter = null;
			}
		};
	}
	
	// no ad receive stop timer
	CountDownTimer request_noad_error_counter;
	private CountDownTimer request_noad_error_counter_() {
		return new CountDownTimer(Cons.AD_NOAD_TASK_TIME, Cons.ADLIFE_TASK_INTERVAL) {
			// カウントが進む度に呼び出される
			@Override
			public void onTick(long millisUntilFinished) {
			}
			// カウントが終了したら呼び出される
			@Override
			public void onFinish() {
				reqStatus = Cons.REQUEST_GOTO_GET;
				request_noad_error_counter = null;
			}
		};
	}
	
	// fault get ad stop timer
	CountDownTimer request_getad_fault_counter;
	private CountDownTimer request_getad_fault_counter_() {
		return new CountDownTimer(Cons.AD_GETAD_FAULT_TASK_TIME, Cons.ADLIFE_TASK_INTERVAL) {
			// カウントが進む度に呼び出される
			@Override
			public void onTick(long millisUntilFinished) {
			}
			// カウントが終了したら呼び出される
			@Override
			public void onFinish() {
				reqStatus = Cons.REQUEST_GOTO_GET;
				request_getad_fault_counter = null;
			}
		};
	}
	
	// next ad timer
	CountDownTimer next_ad_counter;
	private CountDownTimer next_ad_counter_() {
		return new CountDownTimer(Cons.AD_GET_NEXTAD_TIME, Cons.ADLIFE_TASK_INTERVAL) {
			// カウントが進む度に呼び出される
			@Override
			public void onTick(long millisUntilFinished) {
			}
			// カウントが終了したら呼び出される
			@Override
			public void onFinish() {
				reqStatus = Cons.REQUEST_GOTO_GET;
				next_ad_counter = null;
			}
		};
	}
	
	// display timer
	CountDownTimer display_counter;
	private CountDownTimer display_counter_() {
		return new CountDownTimer(Cons.AD_DISPLAY_TASK_TIME, Cons.ADLIFE_TASK_INTERVAL) {
			// カウントが進む度に呼び出される
			@Override
			public void onTick(long millisUntilFinished) {
			}
			// カウントが終了したら呼び出される
			@Override
			public void onFinish() {
				// If a new ad has been fetched meanwhile, show it at once; otherwise go back to
				// waiting for one.
				if (reqStatus == Cons.REQUEST_WAIT_DISPLAY) {
					disStatus = Cons.DISPLAY_AD;
				} else {
					disStatus = Cons.DISPLAY_CHECK;
				}
				display_counter = null;
			}
		};
	}
	
	// http error
	CountDownTimer display_connect_error_counter;
	private CountDownTimer display_connect_error_counter_() {
		return new CountDownTimer(Cons.AD_CONNECT_ERROR_TASK_TIME, Cons.ADLIFE_TASK_INTERVAL) {
			// カウントが進む度に呼び出される
			@Override
			public void onTick(long millisUntilFinished) {
			}
			// カウントが終了したら呼び出される
			@Override
			public void onFinish() {
				// After the wait, the display again polls for a ready ad.
				disStatus = Cons.DISPLAY_CHECK;
				display_connect_error_counter = null;
			}
		};
	}
    
	/**
	 * Constructor used for layout inflation. Nothing runs until the window becomes visible and
	 * onWindowVisibilityChanged calls AdvisionStart.
	 */
	public AdVision(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only stores the value; it does not start requests. It must be called before the view becomes
	 * visible for the first request to carry it.
	 */
	public void AdStart(String sid) {
		SID = sid;
	}
	
	/**
	 * The listener may stay null; every callback is skipped then.
	 */
	public void setAdVisionListener(AdVisionListener _listener) {
		listener = _listener;
	}
	
	/**
	 * Resets both machines and starts a new Timer with no delay. Because reqStatus is already
	 * GOTO_GET, the first tick sends a request immediately.
	 */
	private void AdvisionStart() {
		reqStatus = Cons.REQUEST_GOTO_GET;
		disStatus = Cons.DISPLAY_CHECK;
		clkStatus = Cons.CLICK_INITIAL;

		// task & timer clear
		AdLifeTask = null;
		// Only the references are dropped here, so any running timers must have been cancelled
		// first. onWindowVisibilityChanged does this by calling stopAllTask before this method.
		// Without clearing, the null checks in the handler would never start new timers.
		request_connect_error_counter = null;
		request_noad_error_counter = null;
		request_getad_fault_counter = null;
		next_ad_counter = null;
		display_counter = null;
		display_connect_error_counter = null;
		
		AdLifeTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer runs on its own thread, so the work is handed to AdLifeHandler rather
				// than done here.
				Message message = new Message();
				message.what = 0;
				AdLifeHandler.sendMessage(message);
			}
		};
		timer = new Timer();
		timer.schedule(AdLifeTask, 0, Cons.ADLIFE_TASK_INTERVAL);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored. The width is the shorter screen side, or AD_VIEW_WIDTH if
		// that is not positive, and the height is width*3/20. For a 1080x1920 screen this gives
		// 1080x162, and for 1280x720 it gives 720x108.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
		Log.e("display", "w:"+disp.getWidth());
		Log.e("display", "h:"+disp.getHeight());
		int adViewWidth = disp.getWidth();
		int adViewHeight = disp.getHeight();
		if (adViewWidth > adViewHeight) {
			adViewWidth = adViewHeight;
		}
		if (adViewWidth <= 0) {
			adViewWidth = Cons.AD_VIEW_WIDTH;
		}
		adViewHeight = adViewWidth*3/20;
		
		// デバイス情報取得
		new DeviceidInfo(getContext(),
				adViewWidth,
				adViewHeight);
			
		// 計測サイズ設定
		this.setMeasuredDimension(adViewWidth, adViewHeight);

	}
	
	/**
	 * setAd builds the ad objects and invalidate schedules a redraw, which reaches dispatchDraw
	 * and onDraw.
	 */
	protected void showAd() {
		this.setAd();
		invalidate();
	}
	
	/**
	 * Does nothing while jsonResult is empty, which covers a task whose onPostExecute has not run
	 * yet. Otherwise it reads the latest jsonTask fields, builds the ad for its type and fades the
	 * view in. It returns 1 in every case, and showAd ignores that value.
	 */
	private int setAd() {
		if(!jsonTask.getJsonResult().equals("")) {
			this.setVisibility(VISIBLE);
			
			// For a banner whose ImgType is gif, getJSON has already rewritten this string to "2".
			iAdType =  Integer.valueOf(jsonTask.getJsonAdType());
			pageUrl = jsonTask.getJsonPageURL();
			
			switch(iAdType) {
			case Cons.ADTYPE_STANDARD:
		        // Uses the same text test as dispatchDraw, so adStandard is drawn only when it was
		        // built here.
		        if (jsonTask.getJsonAdText()!="") {
					adStandard = new AdStandard(
							getContext(),
							jsonTask.getJsonBaseColor(),
							jsonTask.getJsonIcon(),
							jsonTask.getJsonAdText(),
							jsonTask.getJsonTextColor(),
							jsonTask.logoBitmap);
		        }

				break;
			case Cons.ADTYPE_BANNER:
				// Uses the bitmap that getJSON already downloaded on the worker thread.
				adBanner = new AdBanner(
						getContext(),
						jsonTask.getJsonBaseColor(),
						jsonTask.getJsonBanner());
				break;
			case Cons.ADTYPE_GIF:
				// Read now, because the thread below captures only this final local.
				final String gifURL = jsonTask.getJsonGifURL();
				// the GIF is fetched off the main thread, where Android forbids the network
				new Thread() {
					@Override
					public void run() {
				InputStream input = null;
				URL myGifURL = null;
				try {
					myGifURL = new URL(gifURL);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				try {
					HttpURLConnection httpConnection = (HttpURLConnection)myGifURL.openConnection();
					httpConnection.setDoInput(true);
					httpConnection.connect();
					input = httpConnection.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				decode(input);
					}
				}.start();
				break;
			}
			
			// Animation
			alpha=new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(Cons.AD_ALPHA_TIME);
			this.startAnimation(alpha);
	
		}
		
		return 1;
	}
	
	/**
	 * On press, the view fades out and is hidden until the next setAd makes it visible again. If
	 * the device is connected, a worker thread then resolves the ad's link. Returning true keeps
	 * the later events, such as ACTION_UP, coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction()==MotionEvent.ACTION_DOWN) {
			alpha=new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(Cons.AD_ALPHA_CLICK_TIME);
			this.startAnimation(alpha);
			this.setVisibility(INVISIBLE);
	        if (Function.isConnected(getContext())) {
	        	// the click reply is fetched off the main thread, where Android forbids the network
	        	new Thread() {
	        		@Override
	        		public void run() {
	    		if (clkStatus==Cons.CLICK_INITIAL) {
	    			clkStatus=Cons.CLICK_GET_URL;
	    		}
	    		String webUrl = "";
	    		if (clkStatus==Cons.CLICK_GET_URL) {
	    			// Requests the ad's page URL and gets back the AdUrl from its JSON, or an
	    			// empty string on any failure.
	    			webUrl = getJsonUrl(pageUrl);
	    			if (webUrl.equals("")) {
	    				clkStatus=Cons.CLICK_FAULT;
	    			} else {
	    				clkStatus=Cons.CLICK_SUCCESS;
	    			}
	    		}
    			if (clkStatus==Cons.CLICK_SUCCESS) {
    	    		Uri uri = Uri.parse(webUrl);
    	    		final Intent it = new Intent(Intent.ACTION_VIEW, uri);
    	    		// startActivity is posted to the main-thread handler because this code runs on
    	    		// the worker thread.
    	    		handler.post(new Runnable() {
    	    			public void run() {
    	    	    		getContext().startActivity(it);
    	    			}
    	    		});
    	    		clkStatus=Cons.CLICK_INITIAL;
    			}
    			if (clkStatus==Cons.CLICK_FAULT) {
    				clkStatus=Cons.CLICK_INITIAL;
    			}
	        		}
	        	}.start();
	        }
		}
		if (e.getAction()==MotionEvent.ACTION_UP) {
			this.setVisibility(INVISIBLE);
		}
		return true;
	}
	
	/**
	 * View.draw calls onDraw before dispatchDraw, so a standard or banner ad is painted over
	 * anything onDraw drew. Both use the size last given to DeviceidInfo in onMeasure.
	 */
	protected void dispatchDraw(Canvas canvas) {
		
		// vision generator
		switch(iAdType) {
			case Cons.ADTYPE_STANDARD: // ICONAD
				if(jsonTask.getJsonAdText()!="") {
					adStandard.displayAD(canvas,DeviceidInfo.getAdViewWidth(),DeviceidInfo.getAdViewHeight());
				}
				break;
			case Cons.ADTYPE_BANNER: // BANNERAD
				adBanner.displayAD(canvas,DeviceidInfo.getAdViewWidth(),DeviceidInfo.getAdViewHeight());
				break;
			default:
				break;
		}
	}
	
	/** Decodes the GIF stream; falls back to a plain bitmap if GIF decoding fails. */
	private void decode(final InputStream gif) {
		// Drops the previous images so onDraw cannot show a stale frame while the new one decodes.
		release();
		decoding = true;
		// The animation starts at frame 0, timed from now.
		time = System.currentTimeMillis();
		index = 0;
		// run decoder in background
		new Thread() {
			@Override
			public void run() {
				try {
					GifDecoder gifDecoder = new GifDecoder();
					gifDecoder.read(gif);
					width = gifDecoder.width;
					height = gifDecoder.height;
					// A zero size is treated as a failed GIF decode, which leads to the plain
					// bitmap decode below.
					if (width == 0 || height == 0) {
						throw new Exception();
					}
					// gif decoded
					decoder = gifDecoder;
				} catch (Throwable e) {

					try {
						Bitmap bitmap = BitmapFactory.decodeStream(gif);
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						stillBitmap = bitmap;
					} catch (Exception ee) {
					}
				} finally {
					// update view
					handler.post(new Runnable() {
						public void run() {
							// Layout changes must happen on the main thread, so they are posted;
							// postInvalidate may be called from this worker thread.
							setLayoutParams(new LinearLayout.LayoutParams(DeviceidInfo.getAdViewWidth(), DeviceidInfo.getAdViewHeight()));
						}
					});
					postInvalidate();
					decoding = false;
				}
			}
		}.start();
	}
	
	/** Clears the decoded images. */
	public void release() {
		decoder = null;
		stillBitmap = null;
	}

	/** Draws the current frame of the GIF animation. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The placeholder text is drawn at a fixed position in orange. invalidate keeps redrawing
		// until decoding ends.
		if (decoding) {
			Paint paint = new Paint();
			paint.setColor(Color.rgb(242, 150, 0));
			paint.setAntiAlias(true);
			canvas.drawText("AdVision\u2026", 260, 38, paint);
			invalidate();
			return;
		}
		if (stillBitmap != null) {
			canvas.drawBitmap(stillBitmap, 0, 0, null);
			return;
		}
		if (decoder == null) {
			return;
		}

		// display
		long now = System.currentTimeMillis();
		// Moves ahead at most one frame per draw. With 100 ms delays, time=1000 and now=1150, the
		// check 1100<1150 moves to index 1 with time=1100. A draw at 1160 then tests 1200<1160 and
		// stays on frame 1. The index wraps to 0 after the last frame.
		if (time + decoder.getDelay(index) < now) {
			time += decoder.getDelay(index);
			if (++index >= decoder.getFrameCount()) {
				index = 0;
			}
		}
		Bitmap bitmap = decoder.getFrame(index);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		// Requests the next draw, so the GIF keeps animating for as long as a decoder is set.
		invalidate();
	}

	/**
	 * Sends a GET with 5-second connect and read timeouts and the DeviceidInfo values as headers.
	 * A transport error returns "" at once. A status other than 200 leaves result empty, so new
	 * JSONObject("") throws and the method also returns "".
	 */
	private String getJsonUrl(String requestURL) {
	    HttpResponse response = null;

	    HttpClient httpClient = new DefaultHttpClient();
	    HttpParams params = httpClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 5000);
	    HttpUriRequest httpRequest = new HttpGet(requestURL);
	    httpRequest.addHeader("yichaadv-uid", DeviceidInfo.getDeviceId());
	    httpRequest.addHeader("yichaadv-sys", DeviceidInfo.getSys());
	    httpRequest.addHeader("yichaadv-appid", DeviceidInfo.getAppid());
	    httpRequest.addHeader("yichaadv-model", DeviceidInfo.getModel());
	    httpRequest.addHeader("yichaadv-osver", DeviceidInfo.getOsVer());
	    httpRequest.addHeader("yichaadv-sdkver", DeviceidInfo.getSdkVer());
	    String result = "";

	    // getting response
	    try {
	        response = httpClient.execute(httpRequest);
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	        return "";
	    } catch (IOException e) {
	        e.printStackTrace();
	        return "";
	    }
	    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        HttpEntity httpEntity = response.getEntity();
	        try {
	        	result = EntityUtils.toString(httpEntity);
	        } catch (ParseException e) {
	        	return "";
			} catch (IOException e) {
				return "";
	        } finally {
	                try {
	                    // Reads the rest of the entity so the connection can be released.
	                    httpEntity.consumeContent();
	                } catch (IOException e) {}
	        }   
	    }
	    httpClient.getConnectionManager().shutdown();

	    // parse json data
	    try {
	        JSONObject jsonObj = new JSONObject(result);
			String linkUrl = jsonObj.getString("AdUrl");
	        return linkUrl;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Cancels the tick task and each wait timer that exists, then hides the view. The timer fields
	 * keep their references, and AdvisionStart clears them before the next start.
	 */
	public void stopAllTask(){
		if ( AdLifeTask != null ) {
			AdLifeTask.cancel();
		}
		if ( request_connect_error_counter != null ) {
			request_connect_error_counter.cancel();
		}
		if ( request_noad_error_counter != null ) {
    		request_noad_error_counter.cancel();
		}
		if ( request_getad_fault_counter != null ) {
			request_getad_fault_counter.cancel();
		}
		if ( next_ad_counter != null ) {
			next_ad_counter.cancel();
		}
		if ( display_counter != null ) {
			display_counter.cancel();
		}
		if ( display_connect_error_counter != null ) {
			display_connect_error_counter.cancel();
		}
		this.setVisibility(INVISIBLE);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// VISIBLE restarts the cycle from a clean state. INVISIBLE and GONE stop all ticks and
		// timers.
		switch (visibility) {
		case VISIBLE:
			disStatus = Cons.DISPLAY_CHECK;
			stopAllTask();
			AdvisionStart();
			break;
		case INVISIBLE:
			disStatus = 4;
			stopAllTask();
			break;
		case GONE:
			disStatus = 4;
			stopAllTask();
			break;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the ticks and timers before the view leaves the window, so none of them reach a
		// detached view.
		stopAllTask();
		super.onDetachedFromWindow();
	}
	
	
	/**
	 * One instance is used per fetch. onPreExecute resets the fields on the main thread, and
	 * doInBackground fetches, parses and sets reqStatus on a worker thread. onPostExecute stores
	 * the raw body as jsonResult on the main thread, and setAd treats an empty body as no ad.
	 */
	class JsonInterface extends AsyncTask<String, Integer, String> {
		
		// JsonParameter
		private String jsonResult;
		private String jsonAdType;
		private String jsonIconURL;
		private Bitmap jsonIconBitmap;
		private Bitmap jsonBannerBitmap;
		private String jsonGifURL;
		private String jsonAdText;
		private String jsonPageURL;
		private String jsonFrameColor;
		private String jsonBaseColor;
		private String jsonTextColor;
		private String jsonBannerURL;
		/**
		 * Loaded lazily, but a new JsonInterface is made for every fetch, so it is downloaded
		 * again for each standard ad.
		 */
		private Bitmap logoBitmap;
		
		@Override
		protected void onPreExecute() {
			setDefault();
		}
		
		@Override
		protected String doInBackground(String... params) {
			return getJSON(0);
		}
		
		@Override
		protected void onPostExecute(String result) {
			jsonResult = result;
		}
		
		/**
		 * Errors while sending or reading go through setHTTPException, which puts both state
		 * machines into connect-error waits. A status other than 200 leaves result empty, and
		 * parsing it then fails with a JSONException, which leads to REQUEST_GETAD_FAULT.
		 */
		private String getJSON(int iType) {
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpParams params = httpClient.getParams();
		    HttpConnectionParams.setConnectionTimeout(params, 5000);
		    HttpConnectionParams.setSoTimeout(params, 5000);
		    HttpUriRequest httpRequest = new HttpGet("http://adserver.example/sp_ad/sp/ad2.jsp?sid="+Uri.encode(SID));
		    httpRequest.addHeader("yichaadv-uid", DeviceidInfo.getDeviceId());
		    httpRequest.addHeader("yichaadv-sys", DeviceidInfo.getSys());
		    httpRequest.addHeader("yichaadv-appid", DeviceidInfo.getAppid());
		    httpRequest.addHeader("yichaadv-model", DeviceidInfo.getModel());
		    httpRequest.addHeader("yichaadv-osver", DeviceidInfo.getOsVer());
		    httpRequest.addHeader("yichaadv-sdkver", DeviceidInfo.getSdkVer());
		    String result = "";
		    HttpResponse response = null;
		    // get response
		    try {
		        response = httpClient.execute(httpRequest);
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		        setHTTPException();
		        return "";
		    } catch (IOException e) {
		        e.printStackTrace();
		        setHTTPException();
		        return "";
		    }
		    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        HttpEntity httpEntity = response.getEntity();
		        try {
		        	result = EntityUtils.toString(httpEntity);
		        } catch (ParseException e) {
		        	setHTTPException();
		        	return "";
				} catch (IOException e) {
		        	setHTTPException();
		        	return "";
		        } finally {
	                try {
	                    httpEntity.consumeContent();
	                } catch (IOException e) {
	                    setHTTPException();
	                }
		        }	
		    }
		    httpClient.getConnectionManager().shutdown();
		
		    // parse json data
		    try {
		        JSONObject jsonObj = new JSONObject(result);
		        int iAdType;
		        // Type arrives as a string and is parsed to pick which fields to read.
		        jsonAdType = jsonObj.getString("Type");
		        iAdType = Integer.valueOf(jsonAdType);
		        String imgType = "";
		        switch(iAdType) {
		        	// Standard ad: icon bitmap, text, text color with "#" prefixed and the logo,
		        	// all downloaded here off the main thread.
		        	case Cons.ADTYPE_STANDARD: // ICONAD
			        	jsonIconURL = jsonObj.getString("Icon");
			    		jsonIconBitmap = Function.getBitmapFromURL(jsonIconURL);
			    		jsonAdText = jsonObj.getString("Text0");
			    		String color = jsonObj.getString("TextColor");
			    		jsonTextColor = "#"+color;
			    		getLogoBitmap();
			        	break;
		        	case Cons.ADTYPE_BANNER: // BANNERAD
		        		imgType = jsonObj.getString("ImgType");
		        		// A GIF banner keeps only its URL, and setAd fetches and decodes it later.
		        		// Any other banner is downloaded now, and if the bitmap is null this fetch
		        		// fails as REQUEST_GETAD_FAULT.
		        		if (imgType.equals("gif")) {
		        			jsonGifURL = jsonObj.getString("ImgUrl");
		        		} else {
				        	jsonBannerURL = jsonObj.getString("ImgUrl");
				    		jsonBannerBitmap = Function.getBitmapFromURL(jsonBannerURL);
				    		if(jsonBannerBitmap == null) {
				    			setBannerException();
				    			return "";
				    		}
		        		}
			        	break;
		        	case Cons.ADTYPE_GIF: // BANNERAD ANIMATION
		        		jsonGifURL = jsonObj.getString("ImgUrl");
			    		break;
		        }
		        // The error and no-ad types return the body without setting WAIT_DISPLAY, so the
		        // display side never shows it. Any other type must also have Color and Url, or a
		        // JSONException makes it a fetch fault.
		        if (iAdType == Cons.ADTYPE_ERROR) {
		        	reqStatus = Cons.REQUEST_FAULT;
		        } else if (iAdType == Cons.ADTYPE_NOAD) {
		        	reqStatus = Cons.REQUEST_FAULT_NOAD;
		        } else {
		        	if (imgType.equals("gif")) {
		        		// Rewritten so that setAd switches on 2 rather than the banner type for a
		        		// GIF banner.
		        		jsonAdType = "2";
		        	}
		        	String color2 = jsonObj.getString("Color");
		    		// The server sends bare hex digits, so "#" is prefixed; "FF0000" becomes
		    		// "#FF0000".
		    		jsonBaseColor = "#"+color2;
		    		jsonPageURL = jsonObj.getString("Url");
		        	reqStatus = Cons.REQUEST_WAIT_DISPLAY;
		        }
		    } catch (JSONException e) {
		    	setJSONException();
		        e.printStackTrace();
		        return "";
		    }
		    // The raw body is returned and becomes jsonResult; setAd only checks that it is not
		    // empty.
		    return result;
		}
		
		public Bitmap getLogoBitmap() {
			if(logoBitmap == null) {
				logoBitmap = Function.getBitmapFromURL("http://adimages.example/advision/images/t000_0.png");
			}
			return logoBitmap;
		}
		
		public String getJsonResult() {
			return jsonResult;
		}
		
		public String getJsonAdType() {
			return jsonAdType;
		}
		
		public String getJsonIconURL() {
			return jsonIconURL;
		}
		
		public Bitmap getJsonIcon() {
			return jsonIconBitmap;
		}
		
		public String getJsonBannerURL() {
			return jsonBannerURL;
		}
		
		public Bitmap getJsonBanner() {
			return jsonBannerBitmap;
		}
		
		public String getJsonGifURL() {
			return jsonGifURL;
		}
		
		public String getJsonAdText() {
			return jsonAdText;
		}
		
		public String getJsonPageURL() {
			return jsonPageURL;
		}
		
		public String getJsonFrameColor() {
			return jsonFrameColor;
		}
		
		public String getJsonBaseColor() {
			return jsonBaseColor;
		}
		
		public String getJsonTextColor() {
			return jsonTextColor;
		}
		
		/**
		 * Runs before every request. A new instance per fetch means the bitmaps and GIF URL start
		 * out null anyway.
		 */
		private void setDefault() {
			jsonResult 	= "";
			jsonAdType 	= "0";
			jsonIconURL = "";
			jsonAdText 	= "";
			jsonTextColor="#FFFFFF";
			jsonBannerURL = "";
			jsonPageURL = "";
			jsonFrameColor="#FFFFFF";
			jsonBaseColor="#000000";
		}
		
		/**
		 * Same defaults, and then the handler waits AD_GETAD_FAULT_TASK_TIME before asking again.
		 */
		private void setJSONException() {
			jsonResult 	= "";
			jsonAdType 	= "0";
			jsonIconURL = "";
			jsonAdText 	= "";
			jsonTextColor="#FFFFFF";
			jsonBannerURL = "";
			jsonPageURL = "";
			jsonFrameColor="#FFFFFF";
			jsonBaseColor="#000000";
			reqStatus = Cons.REQUEST_GETAD_FAULT;
		}
		
		/**
		 * A failed banner image download is handled exactly like a parse failure.
		 */
		private void setBannerException() {
			jsonResult 	= "";
			jsonAdType 	= "0";
			jsonIconURL = "";
			jsonAdText 	= "";
			jsonTextColor="#FFFFFF";
			jsonBannerURL = "";
			jsonPageURL = "";
			jsonFrameColor="#FFFFFF";
			jsonBaseColor="#000000";
			reqStatus = Cons.REQUEST_GETAD_FAULT;
		}
		
		/**
		 * Sets both machines: the request side retries after AD_CONNECT_ERROR_TASK_TIME, and the
		 * display side returns to DISPLAY_CHECK after the same time.
		 */
		private void setHTTPException() {
			jsonResult 	= "";
			jsonAdType 	= "0";
			jsonIconURL = "";
			jsonAdText 	= "";
			jsonTextColor="#FFFFFF";
			jsonBannerURL = "";
			jsonPageURL = "";
			jsonFrameColor="#FFFFFF";
			jsonBaseColor="#000000";
			reqStatus = Cons.REQUEST_CONNECT_ERROR;
			disStatus = Cons.DISPLAY_CONNECT_ERROR;
		}
		
	}

	
}
