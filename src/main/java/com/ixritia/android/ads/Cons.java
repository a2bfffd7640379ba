/*
 * Shared constants for the ad package: service addresses, ad type codes, standard-ad metrics at a
 * 320x48 reference size, state codes for requests, display and clicks, and timer periods. Codes
 * are only distinct within their own group; -1 and 101, for example, appear in several groups.
 */
package com.ixritia.android.ads;

public class Cons {

	/* AdSpace属性_共用 */
	public static final String LOG_TAG_ADVIEW = "AdView";

	/**
	 * Ends with an empty sid query parameter.
	 */
	public static final String REQUEST_URL =
	"http://ads.example/sp_ad/sp/ad2.jsp?sid=";

	public static final String TYPE000_0_URL = "http://img.ads.example/advision/images/t000_0.png";

	/**
	 * Negative type codes report an error or no ad rather than a layout.
	 */
	public static final int ADTYPE_ERROR = -1;
	public static final int ADTYPE_NOAD = -2;

	public static final int ADTYPE_STANDARD = 0;
	public static final int ADTYPE_STD_PADDING = 3;
	public static final int ADTYPE_STD_ROUND = 8;
	/**
	 * Both limits are in the width units of Function.getByteLength, where half-width characters
	 * count 1 and others count 2. One row holds 36 units and two rows hold 72.
	 */
	public static final int ADTYPE_STD_TEXT_MAXSIZE = 72;
	public static final int ADTYPE_STD_TEXT_ROWSIZE = 36;

	public static final int ADTYPE_BAR_BANNER_WIDTH = 320;
	public static final int ADTYPE_BAR_BANNER_HEIGHT = 48;

	public static final int ADTYPE_BANNER = 1;
	public static final int ADTYPE_GIF = 2;

	/**
	 * Icon edge at the 320-pixel reference width, which is AD_VIEW_WIDTH below; AdStandard scales
	 * it by the real ad width.
	 */
	public static final int ADTYPE_STD_ICON_WIDTH = 38;
	public static final int ADTYPE_STD_ICON_HEIGHT = 38;

	/* AdSpace属性 */
	public static final int AD_VIEW_WIDTH = 320;
	public static final int AD_VIEW_HEIGHT = 48;

	/* AdRequest属性 */
	public static final int REQUEST_INITIAL = 0;
	public static final int REQUEST_GOTO_GET = 1;
	public static final int REQUEST_GETTING_AD = 2;
	public static final int REQUEST_WAIT_DISPLAY = 3;
	public static final int REQUEST_FAULT = -1;
	public static final int REQUEST_FAULT_NOAD = -2;

	public static final int REQUEST_CONNECT_ERROR = 101;
	public static final int REQUEST_GETAD_FAULT = 102;

	public static final int AD_NUMBERS = 1;
	public static final String LOG_TAG_INTERFACE = "Request";
	public static final String LOG_TAG_REQ_STATUS = "AdRequestStatus";

	/* AdDisplay属性 */
	public static final int DISPLAYING = 3;	//要显示
	public static final int DISPLAY_INITIAL = 0;
	public static final int DISPLAY_CHECK = 1;	//检查当前显示的Banner对不对
	public static final int DISPLAY_AD = 2;
	public static final int DISPLAY_CLICKED = 4;	//正在处理Click事件
	public static final int DISPLAY_FAULT = -1;
	public static final int DISPLAY_CONNECT_ERROR = 101;

	public static final String LOG_TAG_DIS_STATUS = "AdDisplayStatus";

	public static final int CLICK_INITIAL = 0;
	public static final int CLICK_GET_URL = 1;
	public static final int CLICK_SUCCESS = 2;
	public static final int CLICK_FAULT = -1;

	/**
	 * Periods from here on are in milliseconds; for example, 3 * 60 * 1000 is three minutes.
	 */
	public static final int AD_GOTOGET_TASK_TIME = 5000;		//第一次Get请求
	public static final int AD_NOAD_TASK_TIME = 3 * 60 * 1000;			//请求的广告没拿到
	public static final int AD_CHECK_TASK_TIME = 5000;			//检查广告是否在显示
	public static final int AD_GETAD_FAULT_TASK_TIME = 30000;		//获取BANNER失败
	public static final int AD_NETWORK_CHECK_TASK_TIME = 2000;		//检测网络链接
	public static final int AD_DISPLAY_TASK_TIME = 30000;
	public static final int AD_CONNECT_ERROR_TASK_TIME = 3 * 60 * 1000;
	
	public static final int AD_GET_NEXTAD_TIME = 27000;
	public static final int ADLIFE_TASK_INTERVAL = 250;
	public static final int AD_CHECK_DELAY_TIME = 2000;
	public static final int AD_CHECK_FIRST_DELAY_TIME = 5000;
	public static final int AD_CONNECT_ERROR_DELAY_TIME = 0;
	public static final int AD_NOAD_DELAY_TIME = 0;			
	public static final int AD_GOTOGET_DELAY_TIME = 0;			
	public static final int AD_ALPHA_TIME = 300;
	public static final int AD_ALPHA_CLICK_TIME = 100;

}
