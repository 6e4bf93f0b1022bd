/*
 * Routes the launch intent to a screen. A push notification tap is first reported as read to the
 * push API, and on success its url opens in a WebFragment. Any other launch, when no fragment is
 * yet in the content area, dispatches on the ACTION extra. It either adds a fragment to
 * android.R.id.content or hands off to WebViewActivity or TalkTimelineActivity. onCreate also
 * caches the top menu JSON in SharedData and starts location once fine location permission is
 * held. back() chooses its action from the static calendar flags, the notification extra,
 * SharedData's back-top setting and the current WebFragment's WebView history.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.api.FavoriteAPI;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;
import com.zenlanex.chain.tac07414.fragment.CalendarFragment;
import com.zenlanex.chain.tac07414.fragment.FavoriteShopSetupFragment;
import com.zenlanex.chain.tac07414.fragment.ShopSearchFragment;
import com.zenlanex.chain.tac07414.fragment.WebFragment;
import com.zenlanex.chain.tac07414.util.HttpUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance launch data: push id, notification flag, shop and top-menu data, location,
 * lazily built map objects and the measured talk width. The two static Boolean flags are shared by
 * every instance and read in back().
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Intent extra key whose value selects the branch in addFragment. The other ACTION_* strings
	 * are the values compared against it, except ACTION_PAGE_ID, ACTION_UPL_ID and
	 * ACTION_PUSH_KEY, which are extra keys themselves.
	 */
	final static String ACTION = "ACTION";
	final static String ACTION_MAIN = "ACTION_MAIN";
	final static String ACTION_INTRODUCE = "ACTION_INTRODUCE";
	final static String ACTION_COUPON = "ACTION_COUPON";
	final static String ACTION_EVENT = "ACTION_EVENT";
	final static String ACTION_TALK = "ACTION_TALK";
	final static String ACTION_STAMP = "ACTION_STAMP";
	final static String ACTION_RESERVE_REGIST = "ACTION_RESERVE_REGIST";
	final static String ACTION_RESERVE_LIST = "ACTION_RESERVE_LIST";
	final static String ACTION_POINT = "ACTION_POINT";
	final static String ACTION_POINT_DETAIL = "ACTION_POINT_DETAIL";
	final static String ACTION_POINT_TICKETS = "ACTION_POINT_TICKETS";
	final static String ACTION_NEWS = "ACTION_NEWS";
	final static String ACTION_PHOTO = "ACTION_PHOTO";
	final static String ACTION_COUPON_DETAIL = "ACTION_COUPON_DETAIL";
	final static String ACTION_EVENT_DETAIL = "ACTION_EVENT_DETAIL";
	final static String ACTION_STAMP_TICKET = "ACTION_STAMP_TICKET";
	final static String ACTION_MOVIE = "ACTION_MOVIE";
	final static String ACTION_MENU = "ACTION_MENU";
	/**
	 * The value is spelled ACTION_INFORMATION, so senders must put that exact text in the ACTION
	 * extra to reach the information branch.
	 */
	final static String ACTION_INFORMAION = "ACTION_INFORMATION";
	final static String ACTION_FAVORITE = "ACTION_FAVORITE";
	final static String ACTION_RESTORE = "ACTION_RESTORE";
	final static String ACTION_RESTORE_INFO = "ACTION_RESTORE_INFO";
	final static String ACTION_PAGE_ID = "ACTION_PAGE_ID";
	final static String ACTION_BOOKING = "ACTION_BOOKING";
	final static String ACTION_CALENDAR = "ACTION_CALENDAR";
	final static String ACTION_PUSH_DETAIL = "ACTION_PUSH_DETAIL";
	final static String ACTION_UPL_ID = "ACTION_UPL_ID";
	final static String ACTION_PUSH_KEY = "ACTION_PUSH_KEY";
	/**
	 * Request code passed to requestPermissions in onCreate and matched again in
	 * onRequestPermissionsResult.
	 */
	final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	final static String ACTION_SHOP_SEARCH = "ACTION_SHOP_SEARCH";
	
	/**
	 * The chained assignment sets both static flags to false when the class loads. calendar_flg's
	 * own declaration below has no initializer, so it keeps that false until the calendar branch
	 * of addFragment sets it. Being static, both values outlive a single activity instance.
	 */
	public static Boolean calendarDetail_flg = calendar_flg = false;
	
	//グーグルマップ MapActivityクラス
    private MapActivity mapView = null;
    //グーグルマップ GoogleMapクラス
    public GoogleMap map = null;
    //グーグルマップ LinearLayoutクラス
    private LinearLayout mapLayout = null;
    /**
     * Supplies the Google Analytics tracking id read by sendAnalytics; it is created in onCreate
     * before any routing happens.
     */
    private ShopData shopData = null;
    /**
     * Source of the per-screen titles used in addFragment; a title that is empty or the literal
     * text null is replaced by an empty title.
     */
    private TopmenuData topmenuData = null;
    
    /**
     * Set from the push_id extra. When non-null, onCreate takes the push path, and
     * addInfoDetailFragment parses it with Integer.valueOf as the notification id to cancel, so it
     * must hold a decimal integer.
     */
    private String pushId = null;
    /**
     * The notification extra, 0 when absent; the value 1 makes back() open the news screen instead
     * of running the normal back handling.
     */
    private int notification = 0;
    
	/**
	 * Stays null until fine location permission is granted, either already at onCreate or later in
	 * onRequestPermissionsResult; getCurrentLocation returns it as is.
	 */
	private CurrentLocation currentLocation = null;
	public static Boolean calendar_flg;
	/**
	 * Width of the talk view as measured in onWindowFocusChanged; stays 0 until that view has been
	 * found once.
	 */
	private int displayWidth;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On the startup screen the home icon is hidden. Elsewhere the up arrow is shown with
        // arrow_header as the logo, but only when an action bar exists.
        if(SharedData.isStartUp(this)){
        	ActionBar actionbar = getActionBar();
        	actionbar.setDisplayShowHomeEnabled(false);
        } else{
        	ActionBar actionbar = getActionBar();
        	if(actionbar != null){
        		actionbar.setDisplayHomeAsUpEnabled(true);
        		actionbar.setLogo(R.drawable.arrow_header);
        	}
        }
        
        // Without the permission, only a request is made here and currentLocation stays null; a
        // grant is picked up in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            currentLocation = new CurrentLocation(this);
        }
        
        // The compat helper's up setting is applied on every launch, after the platform action bar
        // setup above.
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        
        // Both data objects must exist before addFragment runs, since its branches read titles
        // from topmenuData and sendAnalytics reads shopData.
        shopData = new ShopData(getApplication());
        topmenuData = new TopmenuData(getApplication());
        
        try {
        	// Any exception from map initialisation or from the lazily built MapActivity is caught
        	// and dropped, so the activity goes on without a map.
        	MapsInitializer.initialize(this);
        	getMapView().onCreate(savedInstanceState);
		} catch (Exception e) {
		}
        
       //アプリ起動時の処理
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null){
        	// Runs only when no fragment is in the content area yet. Since onSaveInstanceState
        	// below stores no fragment state, a recreated activity also reaches this point and
        	// routes its intent again.
        	Intent intent = getIntent();
        	pushId = intent.getStringExtra("push_id");
        	notification = intent.getIntExtra("notification", 0);
        	// Declared final so the Volley success listener below can hand it to
        	// addInfoDetailFragment.
        	final String url = intent.getStringExtra("url");
        
            // A push_id extra marks a launch from a notification, and that path skips the ACTION
            // routing entirely.
            if(pushId != null){
            	String pushKey = intent.getStringExtra("push_key");
        		// Builds the push read report from the api key, the device UUID, the URL-encoded
        		// default user agent of a throwaway WebView, the tapped notification's push key
        		// and act=read.
        		String pushReadUrl = String.format(
        				"https://app-host.example/api/push?key=%1$s&uid=%2$s&ua=%3$s&pk=%4$s&act=%5$s",
        				getString(R.string.api_key),
        				SharedData.getUUID(getApplicationContext()),
        				StringUtil.url2encode(new WebView(getApplicationContext()).getSettings().getUserAgentString()),
        				pushKey,
        				"read"
        				);
        		DeployUtil.debugLog(this, "API_URL_PUSH", pushReadUrl);
        		// The stored push key (the last one received) is cleared before the request is
        		// queued. The key reported is the tapped notification's own, baked into pushReadUrl.
        		SharedData.setPushKey(getApplicationContext(), null);
        		// This one request's queue is stopped once it has answered.
        		final RequestQueue reQue = Volley.newRequestQueue(getApplicationContext());
        		// With a null body Volley sends this as a GET. Only a successful JSON response
        		// opens the url; the error listener just stops the queue and adds no fragment.
        		JsonObjectRequest jsReq = new JsonObjectRequest(pushReadUrl,
        				null,
        				new Response.Listener<JSONObject>(){
        					@Override
        					public void onResponse(JSONObject response) {
        						// Stopping the queue ends its dispatcher threads before the
        						// fragment transaction runs, since this queue serves no other
        						// request.
        						reQue.stop();
        						addInfoDetailFragment(url);
        					}
        				},
        				new Response.ErrorListener(){
        					@Override
        					public void onErrorResponse(VolleyError error) {
        						reQue.stop();
        					}
        				}
        				);
        		reQue.add(jsReq);
        		
        	} else {
        		// Non-push launches go through addFragment, which calls equals on the ACTION
        		// extra, so that extra must be present.
        		addFragment(intent);
        	}
        }

        
		//アプリ実行時のトップメニュー情報のキャッシュ
		RequestParams params = new RequestParams();
		// Runs on every onCreate, push launch or not, so the menu JSON in SharedData is refreshed
		// each time the activity is created.
		String url = "https://app-host.example" + String.format(
				"/api/topmenu/menu?msid=%1$s&key=%2$s",
				getString(R.string.shop_main_id),
				getString(R.string.api_key)
				);
		HttpUtils.get(url, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				
				// An array body is stored in its string form; neither failure path touches the
				// cached copy.
				SharedData.setMenuJson(getApplicationContext(), response.toString());
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				// Both failure overloads show the same toast. This one covers an error body that
				// is not JSON; the other covers a JSON object body.
				Toast.makeText(getApplicationContext(), "予期せぬエラーが発生しました！", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), "予期せぬエラーが発生しました！", Toast.LENGTH_LONG).show();
				
			}
		});

    }

    /**
     * Google Analyticsの送信
     * @param name
     */
    private void sendAnalytics(String name){
    	// Returns without tracking when shopData is missing or has an empty tracking id. Otherwise
    	// each call builds a fresh Tracker from that id and sends one screen view named by the
    	// given title.
    	if(shopData == null){
    		return;
    	}
    	
    	Context context = getApplicationContext();
    	String trackingId = shopData.getTrackingId();
    	if(trackingId == null || trackingId.length() == 0){
			return;
		}
    	
    	GoogleAnalytics mGa = GoogleAnalytics.getInstance(context);
		Tracker mTracker = mGa.newTracker(trackingId);
		mTracker.setScreenName(name);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
    }

    /**
     * Pushからの強制画面遷移
     */
    private void addInfoDetailFragment(String url){
    	
    	// Reached only from the push-read success listener. The title is fixed to the news title,
    	// the notification with id pushId is removed from the status bar, and the push url opens
    	// in a WebFragment. Integer.valueOf throws if pushId is not a decimal integer.
    	setTitle(R.string.title_news);
    	NotificationManager nm = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
    	nm.cancel(Integer.valueOf(pushId));
    			
		Bundle args = new Bundle();
		args.putString("url",url);
		WebFragment f = new WebFragment();
		f.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		
    }
    
    /**
     * Compares the ACTION extra against each action value in turn, and at most one branch matches
     * since the values differ. In-activity screens add a WebFragment with a built url, a
     * CalendarFragment or a ShopSearchFragment to android.R.id.content. Most other branches start
     * WebViewActivity with shop_id, model_type chain and a mode string, then finish this activity.
     */
    private void addFragment(Intent intent){
    	Bundle args;
    	WebFragment f;
    	
    	String mainAction = intent.getStringExtra(ACTION);
    	// Page id for the detail branches; only coupon detail, as cid, and event detail, as eid,
    	// put it into their urls.
    	String id = intent.getStringExtra(ACTION_PAGE_ID);
    	
    	boolean shopSearch = mainAction.equals(ACTION_SHOP_SEARCH);
    	if(shopSearch){
    		// Example: a shop title of "null" fails the third test and yields an empty title, just
    		// as an empty shop title does.
    		if(topmenuData != null && (topmenuData.getShopTitle().length() > 0) && (!topmenuData.getShopTitle().equals("null"))){
        		setTitle(topmenuData.getShopTitle());
        		} else {
        		setTitle("");
        		}
    		
    		sendAnalytics(getString(R.string.title_shop_search));
    		
    		args = new Bundle();
    		// The shop search page gets the main shop id and this device's UUID as query
    		// parameters.
    		String url = String.format(
    				"https://app-host.example/sp/top-shop?sid=%1$s&uid=%2$s",
					getString(R.string.shop_main_id),
					SharedData.getUUID(getApplicationContext())
					);
    		args.putString("url",url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		return;
    	}
    	
    	boolean menu = mainAction.equals(ACTION_MENU);
    	if(menu){
    		setTitle("");
    		args = new Bundle();
    		String url = String.format(
    				"https://app-host.example/sp/menucategory?sid=%1$s",
					getString(R.string.shop_main_id)
					);
    		args.putString("url",url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		return;
    	}
    	
    	boolean stamp = mainAction.equals(ACTION_STAMP);
    	if(stamp){
    		// Each hand-off to WebViewActivity finishes this activity, so back from there does not
    		// return to this instance.
    		Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "stamp");
			
			sendAnalytics(getString(R.string.title_stamp));
			
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean stampTicket = mainAction.equals(ACTION_STAMP_TICKET);
    	if(stampTicket){
    		String mode = "stamp-ticket";
    		String seq = intent.getStringExtra("seq");
    		// stampTicket is true inside this branch, so the back-top setting is stored as true.
    		// The same holds in the reserve, push detail and introduce branches.
    		SharedData.setBackTop(getApplicationContext(), stampTicket);
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", mode);
			// The seq extra is forwarded under the key stamp_seq; both reserve branches reuse that
			// same key.
			i.putExtra("stamp_seq", seq);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
		}
    	
    	boolean reserveRegist = mainAction.equals(ACTION_RESERVE_REGIST);
    	if(reserveRegist){
    		String mode = "reserve-regist";
    		String seq = intent.getStringExtra("seq");
    		SharedData.setBackTop(getApplicationContext(), reserveRegist);
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", mode);
			i.putExtra("stamp_seq", seq);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean reserveList = mainAction.equals(ACTION_RESERVE_LIST);
    	if(reserveList){
    		String mode = "reserve-list";
    		String seq = intent.getStringExtra("seq");
    		SharedData.setBackTop(getApplicationContext(), reserveList);
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", mode);
			i.putExtra("stamp_seq", seq);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean point = mainAction.equals(ACTION_POINT);
    	if(point){
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "point");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean pointDatail = mainAction.equals(ACTION_POINT_DETAIL);
    	if(pointDatail){
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "point_detail");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean pointTickets = mainAction.equals(ACTION_POINT_TICKETS);
    	if(pointTickets){
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "point_tickets");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean news = mainAction.equals(ACTION_NEWS);
    	if(news){
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			
			// The news action opens WebViewActivity in PUSH mode; back() on a notification launch
			// comes back through this branch.
			i.putExtra("mode", "PUSH");
			
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean photo = mainAction.equals(ACTION_PHOTO);
    	if(photo){
    		if(topmenuData != null && (topmenuData.getPhotoTitle().length() > 0) && (!topmenuData.getPhotoTitle().equals("null"))){
        		setTitle(topmenuData.getPhotoTitle());
        		} else {
        		setTitle("");
        		}
    		
    		args = new Bundle();
    		String url = String.format(
					"https://app-host.example/sp/photo?sid=%1$s",
					getString(R.string.shop_main_id)
					);
    		args.putString("url",url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		sendAnalytics(getString(R.string.title_photo));
    		
    		return;
    	}
    	
    	boolean main = mainAction.equals(ACTION_MAIN);
    	if(main){
    		if(topmenuData != null && (topmenuData.getMainTitle().length() > 0) && (!topmenuData.getMainTitle().equals("null"))){
        		setTitle(topmenuData.getMainTitle());
        		} else {
        		setTitle("");
        		}
    		
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "TOP");
			i.putExtra("page", "group");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean coupon = mainAction.equals(ACTION_COUPON);
    	if(coupon){
    		
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "coupon");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean couponDetail = mainAction.equals(ACTION_COUPON_DETAIL);
    	if(couponDetail){
    		// The title comes from Hamburger.getPageTitle with the coupon: key and the current
    		// title. The url carries the page id as cid plus the device UUID.
    		setTitle(Hamburger.getPageTitle(getApplicationContext(), "coupon:", getTitle().toString()));
    		args = new Bundle();
    		String url = String.format(
    				"https://app-host.example/sp/coupon?sid=%1$s&cid=%2$s&uid=%3$s",
					getString(R.string.shop_main_id),
					id,
					SharedData.getUUID(getApplicationContext())
					);
    		args.putString("url", url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		return;
    	}
    	
    	// This branch and the push detail branch have no return. No later check matches their
    	// action value, so control simply leaves the method after finish().
    	boolean booking = mainAction.equals(ACTION_BOOKING);
    	if(booking){

			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "booking");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			
			finish();
			
    	}
    	
    	boolean pushDetail = mainAction.equals(ACTION_PUSH_DETAIL);
    	if(pushDetail){
    		SharedData.setBackTop(getApplicationContext(), pushDetail);
    		// Push key and upload id are read from extras named by the ACTION_PUSH_KEY and
    		// ACTION_UPL_ID constants and forwarded as push_key and upl_id.
    		String pushKey = intent.getStringExtra(ACTION_PUSH_KEY);
    		String uplId = intent.getStringExtra(ACTION_UPL_ID);
    		Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("push_key",pushKey);
			i.putExtra("upl_id",uplId);
			i.putExtra("mode", "push-detail");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			
			finish();
			
    	}
    	
    	boolean event = mainAction.equals(ACTION_EVENT);
    	if(event){
    		
    		if(topmenuData != null && (topmenuData.getEventTitle().length() > 0) && (!topmenuData.getEventTitle().equals("null"))){
        		setTitle(topmenuData.getEventTitle());
        		} else {
        		setTitle("");
        		}
    		
    		// The event action shows the native CalendarFragment. The calendar action below loads
    		// the top-calendar page in a WebFragment instead; both use the event title.
    		CalendarFragment calendarFragment = new CalendarFragment();
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendarFragment).commit();
    		
    		sendAnalytics(getString(R.string.title_calendar));
    		
    		return;
    	}
    	
    	boolean evtDetail = mainAction.equals(ACTION_EVENT_DETAIL);
    	if(evtDetail){
    		setTitle(R.string.title_information);
    		args = new Bundle();
    		String url = String.format(
    				"https://app-host.example/sp/event/detail?sid=%1$s&eid=%2$s",
					getString(R.string.shop_main_id),
					id
					);
    		args.putString("url", url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		return;
    	}
    	
    	boolean movie = mainAction.equals(ACTION_MOVIE);
    	if(movie){
    		if(topmenuData != null && (topmenuData.getMovieTitle().length() > 0) && (!topmenuData.getMovieTitle().equals("null"))){
        		setTitle(topmenuData.getMovieTitle());
        		} else {
        		setTitle("");
        		}
    		
    		sendAnalytics(getString(R.string.title_movie));
    		
    		args = new Bundle();
    		String url = String.format(
					"https://app-host.example/sp/movie?sid=%1$s",
					getString(R.string.shop_main_id)
					);
    		args.putString("url",url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		return;
    	}
    	
    	
    	
    	boolean favo = mainAction.equals(ACTION_FAVORITE);
    	if(favo){
    		setTitle(R.string.title_favorite_setup);
    		
    		args = new Bundle();
    		// The bundle is empty, so ShopSearchFragment receives no arguments from this branch.
    		ShopSearchFragment shopSearchFragment = new ShopSearchFragment();
			shopSearchFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, shopSearchFragment).commit();
			
			sendAnalytics(getString(R.string.title_favorite_setup));
			
			return;
    	}
    	
    	boolean calendar = mainAction.equals(ACTION_CALENDAR);
    	
    	if(calendar){
			
    		if(topmenuData != null && (topmenuData.getEventTitle().length() > 0) && (!topmenuData.getEventTitle().equals("null"))){
        		setTitle(topmenuData.getEventTitle());
        		} else {
        		setTitle("");
        		}
    		
    		sendAnalytics(getString(R.string.title_calendar));
    		
    		args = new Bundle();
			String url = String.format(
					"https://app-host.example/sp/top-calendar?sid=%1$s&uid=%2$s",
					getString(R.string.shop_main_id),
					SharedData.getUUID(getApplicationContext())
					);
			args.putString("url", url);
			f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		// calendar is true here, so calendar_flg becomes true. From then on back() steps
    		// through WebView history and finishes once none is left.
    		calendar_flg = calendar;
    		
    		return;
    	}
    	
    	boolean info = mainAction.equals(ACTION_INFORMAION);
    	if(info){
    		if(topmenuData != null && (topmenuData.getInfoTitle().length() > 0) && (!topmenuData.getInfoTitle().equals("null"))){
        		setTitle(topmenuData.getInfoTitle());
        		} else {
        		setTitle("");
        		}
    		
    		args = new Bundle();
    		String url = String.format(
					"https://app-host.example/sp/setting?sid=%1$s&uid=%2$s",
					getString(R.string.shop_main_id),
					SharedData.getUUID(getApplicationContext())
					);
    		args.putString("url", url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		sendAnalytics(getString(R.string.title_information));
    		
    		return;
    	}
    	
    	boolean restore = mainAction.equals(ACTION_RESTORE);
    	if(restore){
    		setTitle(getString(R.string.title_information));
    		
    		args = new Bundle();
    		String url = String.format(
					"https://app-host.example/sp/setting/handover?sid=%1$s",
					getString(R.string.shop_main_id)
					);
    		args.putString("url", url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		sendAnalytics(getString(R.string.title_restore));
    		
    		return;
    	}
    	
    	boolean restoreInfo = mainAction.equals(ACTION_RESTORE_INFO);
    	if(restoreInfo){
    		setTitle(getString(R.string.title_restore_info));
    		
    		args = new Bundle();
    		String url = String.format(
					"https://app-host.example/sp/setting/handover-info?sid=%1$s&uid=%2$s",
					getString(R.string.shop_main_id),
					SharedData.getUUID(getApplicationContext())
					);
    		args.putString("url", url);
    		f = new WebFragment();
    		f.setArguments(args);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
    		
    		// Both restore branches report the same title_restore screen name, although the
    		// restore branch shows the information title.
    		sendAnalytics(getString(R.string.title_restore));
    		
    		return;
    	}
    	
    	boolean introduce = mainAction.equals(ACTION_INTRODUCE);
    	if(introduce){
    		SharedData.setBackTop(getApplicationContext(), introduce);
    		
    		Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("shop_id", getString(R.string.shop_main_id));
			i.putExtra("model_type", "chain");
			i.putExtra("mode", "introduce");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			
			return;
    	}
    	
    	boolean talkTimeline = mainAction.equals(ACTION_TALK);
    	if(talkTimeline) {

			// The talk timeline starts in a new, separate task, and this activity is not finished,
			// unlike the WebViewActivity hand-offs. SINGLE_TOP is added on top of the flags set by
			// setFlags.
			Intent i = new Intent(this, TalkTimelineActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.putExtra("SHOW_TOP", "0");
			// SHOW_TOP is stored as "0" in SharedData as well as sent in the extra. The talk id,
			// shop id and shop name all come from SharedData.
			SharedData.setTalkShowTop(getApplicationContext(), "0");
			i.putExtra("talk_id", SharedData.getTalkId(getApplicationContext()));
			i.putExtra("shop_id", SharedData.getTalkShopId(getApplicationContext()));
			i.putExtra("shop_name", SharedData.getTalkShopName(getApplicationContext()));
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			return;
    	}
    }
    
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// On the startup screen no menu is inflated and the default result from super is returned.
    	boolean isStartUp = SharedData.isStartUp(this);
    	if( isStartUp ){
			return super.onCreateOptionsMenu(menu);
		}
    	try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // isStartUp is false past the early return, so this writes false into
	        // ViewConfiguration's private sHasPermanentMenuKey. The device then reports no
	        // hardware menu key, and the action bar shows its own menu button. A missing field or
	        // denied access is caught and printed, and inflation continues anyway.
	        Field menuKeyField = ViewConfiguration.class
	            .getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, isStartUp);
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
    	getMenuInflater().inflate(R.menu.common_menu, menu);
    	// Hamburger builds on the freshly inflated common_menu, and the Menu returned by cook() is
    	// what super receives.
    	Hamburger hamburger = new Hamburger(this, menu);
    	return super.onCreateOptionsMenu(hamburger.cook());
    }
    
    /**
     * Takes a View and does the same as the menu_ok item, which is to run confirmFavorite.
     */
    public void btnOk(View view){
    	
    	confirmFavorite();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After handling home or menu_ok, the item is still passed to super, and super's result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                break;
            case R.id.menu_ok:
            	confirmFavorite();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * メニュー展開時のハンバーガーボタン表示切替
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	
    	// Finds the menu button by its content description. get(0) throws if no view carries the
    	// hamburger description, and the cast requires that view to be an ImageButton. The icon
    	// shows batsu while the menu is open.
    	String description = getString(R.string.hamburger);
    	ViewGroup appView = (ViewGroup)getWindow().getDecorView();
    	ArrayList<View> outViews = new ArrayList<View>();
    	appView.findViewsWithText(outViews, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    	ImageButton hamburger = (ImageButton) outViews.get(0);
    	    	
		hamburger.setImageDrawable(getResources().getDrawable(R.drawable.batsu));
		
    	return super.onMenuOpened(featureId, menu);
    }
    
    /**
     * メニュークローズ時のハンバーガーボタン表示切替
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
    	
    	// Reverses onMenuOpened by restoring the hamburger icon, with the same lookup and the same
    	// requirements on the found view.
    	String description = getString(R.string.hamburger);
    	ViewGroup appView = (ViewGroup)getWindow().getDecorView();
    	ArrayList<View> outViews = new ArrayList<View>();
    	appView.findViewsWithText(outViews, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    	ImageButton hamburger = (ImageButton) outViews.get(0);
    	
    	hamburger.setImageDrawable(getResources().getDrawable(R.drawable.hamburger));
    	
    	super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key presses are always consumed here and sent to back(), the same path the up
        // button takes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses a back action in priority order: calendar mode, notification launch, stored back
     * target, then WebView history and the fragment back stack. f, webFragment and wv are read
     * once from the fragment currently in the content area.
     */
    private void back() {
    	Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
    	WebFragment webFragment = (f instanceof WebFragment) ? (WebFragment) f : null;
    	WebView wv = (webFragment != null) ? webFragment.getWebView() : null;

    	// In calendar mode, back walks the WebView history. Once that history is empty the
    	// activity finishes, and the static flag is cleared for later instances.
    	if(calendar_flg){
    		if(f instanceof WebFragment && wv != null && wv.canGoBack()){
        		wv.goBack();
        	} else {
        		finish();
        		calendar_flg = false;
        	}
    	} else if(notification == 1){
    		// A notification launch goes back to news through a fresh MainActivity with
    		// ACTION_NEWS, and this activity is not finished here. calendar_flg is false in this
    		// branch, so the push notification flag is stored as false.
    		Intent i;
			i = new Intent(getApplicationContext(), MainActivity.class);
			i.putExtra("ACTION", ACTION_NEWS);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			SharedData.setPushNotificationFlg(getApplicationContext(), calendar_flg);
    	} else {
    		//トップへ戻る指定がある場合の画面遷移
			if(SharedData.getBackTop(getApplicationContext())){
				// With back-top set, Hamburger.backToActivity tries the activity stored in
				// SharedData; if it opens nothing, this activity finishes.
				boolean opened = Hamburger.backToActivity(getApplicationContext(), SharedData.getBackActivity(getApplicationContext()));
				if(!opened){
					finish();
				}
				return;
			} else {
				// Without back-top, the same stored target is tried first. The WebView and back
				// stack rules below apply only when it opens nothing.
				boolean opened = Hamburger.backToActivity(getApplicationContext(), SharedData.getBackActivity(getApplicationContext()));
				if(!opened){
					// After a calendar detail, back goes one WebView page back if possible,
					// otherwise pops the fragment back stack. In both cases calendarDetail_flg is
					// cleared.
					if (calendarDetail_flg) {
						boolean canGoBack = false;
						WebView wv1 = null;
				    	
						if (f instanceof WebFragment) {
				    		wv1 = webFragment.getWebView();
				    		if(wv1 != null){
				                boolean canBack = wv1.canGoBack();
				                if (canBack) {
							    	canGoBack = true;
							    }
				    		}
				    	}
						if(canGoBack){
							if(wv1 != null){
								wv1.goBack();
							}
						} else {
							getSupportFragmentManager().popBackStack();
						}
						
						calendarDetail_flg = false;
						
				    }else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				        // With an empty back stack: go back in the WebView if it has history,
				        // otherwise finish. canGoBack can only become true once wv1 is set, so
				        // goBack always has a WebView.
				        boolean canGoBack = false;
				    	WebView wv1 = null;
				    	
				    	if (f instanceof WebFragment) {
				    		wv1 = webFragment.getWebView();
				    		if(wv1 != null){
								canGoBack = wv1.canGoBack();
							}
				    	}
			            if (canGoBack) {
			            	wv1.goBack();
			            } else {
			                finish();
			            }
				    } else {
				    	// With entries on the back stack, WebView history is used first, and a pop
				    	// happens only when that history is empty.
				    	boolean canGoBack = false;
				    	WebView wv1 = null;
				    	
				    	if (f instanceof WebFragment) {
				    		wv1 = webFragment.getWebView();
				    		if(wv1 != null){
				                boolean canBack = wv1.canGoBack();
				                if (canBack) {
							    	canGoBack = true;
							    }
				    		}
				    	}
				    	if(canGoBack){
				    		if(wv1 != null){
				    			wv1.goBack();
				    		}
				    	} else {
				    		getSupportFragmentManager().popBackStack();
				    	}
				    }
				}
			}
    	}
    }

    private void confirmFavorite(){

    	// The cast requires the content fragment to be an AbstractFragment or null. The dialog
    	// appears only for FavoriteShopSetupFragment; on any other screen the OK action does
    	// nothing.
    	AbstractFragment fragment = (AbstractFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment instanceof FavoriteShopSetupFragment) {

			new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_regist)
				.setMessage(R.string.confirm_favo_message)
				.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						registFavorite();
					}
				})
				.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
					
					// Cancel only dismisses the dialog and registers nothing.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();
			
		}
    }

    private void registFavorite(){

    	// Looks up the current fragment again at confirm time and passes its sid to
    	// FavoriteAPI.load(). Nothing is sent if another fragment has replaced it.
    	AbstractFragment fragment = (AbstractFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment instanceof FavoriteShopSetupFragment) {
			String sid = ((FavoriteShopSetupFragment) fragment).getSid();
			FavoriteAPI favoApi = new FavoriteAPI(this, sid);
			favoApi.load();
		}
    }
    
    //グーグルマップ
    //MapActivityクラスの取得
    public MapActivity getMapView(){
    	// mapView and mapLayout are built together on the first call of either getter, so both
    	// getters return the same objects from then on.
    	mapLoad();
		return mapView;
	}

    //LinearLayoutの取得
    public LinearLayout getMapLayout(){
    	mapLoad();
		return mapLayout;
	}
	
    //グーグルマップロード
	private void mapLoad(){
		// Runs once: later calls see mapView already set and reuse it. map is copied from
		// mapView.map at that moment and is never refreshed afterwards.
		if(mapView == null){
			//MapActivityクラスのnew
	    	mapView = new MapActivity();
	    	//LinearLayoutクラス、mapインフレータの呼び出し
	    	mapLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.map, null);
	    	//GoogleMapの取得
        	map = mapView.map;
		}
	}
	
    //状態は保存しない（Fragmentの自動復元を行わない）
    @Override
    protected void onSaveInstanceState(Bundle outState)  {
    }
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	public void onLowMemory() {
	    super.onLowMemory();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	//トップへにもどるケース終了処理
    	if(SharedData.isBackHome(getApplicationContext())){
    		// A back-home request stored in SharedData closes this activity when it resumes. The
    		// flag is then cleared whether or not it was set, so the first activity to resume here
    		// consumes it.
    		finish();
    	}
    	SharedData.setBackHome(getApplicationContext(), false);
    }
    
    @Override
	protected void onStop() {
	    super.onStop();
	}

    @Override
	public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }
    
    /**
     * Returns null until fine location permission has been granted.
     */
    public CurrentLocation getCurrentLocation(){
    	return currentLocation;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	        // On denial or cancellation currentLocation stays null. Other request codes fall out
	        // of the switch without any action.
	        case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // permission was granted
	            	currentLocation = new CurrentLocation(this);
	            }
	            return;
	    }
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The talk view exists only in some layouts. Without it, displayWidth keeps its previous
        // value, 0 at first, and that value is logged.
        LinearLayout view = (LinearLayout) findViewById(R.id.talk);
        if(view != null){
        	displayWidth = DisplaySizeCheck.getViewSize(view).x;
        }
       
        Log.i("displayWidth 1",String.valueOf( displayWidth));
    }

}
