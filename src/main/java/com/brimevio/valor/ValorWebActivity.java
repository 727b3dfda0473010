/*
 * A PMActivity screen that hosts a WebView and loads the "url" intent extra on the first resume,
 * or finishes at once if there is none. doLayout stacks an optional navigation bar (back, forward,
 * refresh, notifications), an optional title bar and the web view, according to intent extras.
 * Page-load callbacks launch a SpinnerActivity when each page starts, close it when the page
 * finishes and update the back and forward buttons. http and https links stay in the WebView; any
 * other scheme is handed to the system as an ACTION_VIEW intent.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class ValorWebActivity extends PMActivity {

    /**
     * The same request code is used to start the spinner activity and to close it with
     * finishActivity.
     */
    private static final int SpinnerLoad = 0;
	
    WebView mWebView;
    Intent mSpinner;
    Adapter mAdapter;
    
    ImageView mBack;
    ImageView mForward;
    ImageView mRefresh;
    ImageView mNotification;
    
    LinearLayout mNavigationBar;
    
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the inherited mStartingIntro flag is set, no WebView is built, and onResume
        // returns early on the same flag.
        if(mStartingIntro)
        	return;
        
        // Enables the window progress bar that onProgressChanged feeds. Android requires
        // requestFeature before the content view is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);  
        mWebView = new WebView(this){
        	@Override
        	public boolean onKeyDown(int keyCode, KeyEvent event) {
        		// The back key is consumed only while the WebView is visible; otherwise it goes
        		// through normal key handling.
        		if (keyCode == KeyEvent.KEYCODE_BACK
        				&& this.getVisibility() == View.VISIBLE) {
        			goBack(keyCode, event);
        			return true;
        		}
        		return super.onKeyDown(keyCode, event);
        	}
        	private void goBack(int keyCode, KeyEvent event) {
        		// When there is no web history, the key is passed to the hosting activity's
        		// onKeyDown. This casts the context to PMActivity.
        		if (this.canGoBack()) {
        			this.goBack();
        		} else {
        			((PMActivity) this.getContext())
        			.onKeyDown(keyCode, event);
        		}
        	}
        };
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int progress) {
        		// Activities and WebViews measure progress with different scales.
        		// The progress meter will automatically disappear when we reach 100%
        		activity.setProgress(progress * 100);
        	}
        });
        mWebView.setWebViewClient(new WebViewClient() {
        	// Any load error shows dialog 1, with the translated message under the "body" key.
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		String message = Translator.translate("forum_could_not_load_page");
        		Bundle b = new Bundle();
        		b.putString("body", message);
        		showDialog(1, b);
        	}
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		if(ValorWebActivity.this.mBack != null) {
        			// Back stays enabled when the page has history or the inherited canGoBack flag
        			// is set, which matches onClick falling back to backAction.
        			boolean isClickable = ValorWebActivity.this.mWebView.canGoBack() || ValorWebActivity.this.canGoBack;
        			ValorWebActivity.this.mBack.setClickable(isClickable);
        			ValorWebActivity.this.mBack.setImageResource(isClickable ? R.drawable.support_left_btn : 
        																R.drawable.support_left_disabled_btn);
        		}
        		if(ValorWebActivity.this.mForward != null){
        			ValorWebActivity.this.mForward.setClickable(ValorWebActivity.this.mWebView.canGoForward());
        			ValorWebActivity.this.mForward.setImageResource(ValorWebActivity.this.mWebView.canGoForward() ? R.drawable.support_right_btn : 
        				R.drawable.support_right_disabled_btn);
        		}
        		
        		// mSpinner is set at each page start, and finishing with SpinnerLoad closes the
        		// spinner started with that code.
        		if(ValorWebActivity.this.mSpinner != null) {
        			activity.finishActivity(SpinnerLoad);
        		}
        	}
        	
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        		
        		// A new spinner activity is launched for every page start, including redirects and
        		// reloads.
        		ValorWebActivity.this.mSpinner = new Intent(activity, SpinnerActivity.class);
        		ValorWebActivity.this.startActivityForResult(ValorWebActivity.this.mSpinner, SpinnerLoad);
        	}
        	
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		//For any http/https URL's, load in the webview.  Otherwise, load in another activty.
        		if(url.startsWith("http:") || url.startsWith("https:")) {
        			view.loadUrl(url);
        		} else {
        			Intent intent;
        			// A leading "tpbow" is stripped before parsing; for example, "tpbowfoo:bar"
        			// becomes "foo:bar".
        			String newURL = (url.startsWith("tpbow"))?url.substring(5):url;
        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newURL));
        			try {
        				ValorWebActivity.this.startActivity(intent);
        			} catch (ActivityNotFoundException e) {
        				// No installed app handles this link; stay on the current page.
        			}
        		}
        		// Returning true for every URL stops the WebView from loading anything by itself;
        		// http and https pages load only through the explicit loadUrl call above.
        		return true;
        	}
        });
        
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Gives the WebView focus on a press or release if it lacks it. Returning
                        // false lets the WebView still handle the touch.
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        
        // addChatBar, pmAdapter and delegate are inherited; the adapter is filled from the
        // delegate's data list.
        addChatBar = false;
        
        mAdapter = new Adapter(this);
        pmAdapter = mAdapter;
        mAdapter.updateData(delegate.getDatalist(), false);
    }
    
    protected void doLayout() {
	    super.doLayout();
	    
	    mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());
    
	    // The navigation bar is shown unless "use_navbar" is false. Without it, the button fields
	    // stay null, which is why onPageFinished checks them.
	    if (getIntent().getBooleanExtra("use_navbar", true)){
	    	mNavigationBar = (LinearLayout) View.inflate(this, R.layout.forum_navigation_bar, null);
		    mNavigationBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
		    mBack = (ImageView) mNavigationBar.findViewById(R.id.forum_navigation_left);
		    mBack.setOnClickListener(this);
		    mForward = (ImageView) mNavigationBar.findViewById(R.id.forum_navigation_right);
		    mForward.setOnClickListener(this);
		    mRefresh = (ImageView) mNavigationBar.findViewById(R.id.forum_navigation_refresh);
		    mRefresh.setOnClickListener(this);
		    mNotification = (ImageView) mNavigationBar.findViewById(R.id.forum_notification);
		    mNotification.setOnClickListener(this);
		    
		    mContentView.addView(mNavigationBar);
	    }
	    
	    // A title bar needs both "use_titlebar" (default true) and a "title" extra.
	    // "hide_titlebar_settings" is inverted to give TitleBar's settings argument.
	    boolean useTitleBar = getIntent().getBooleanExtra("use_titlebar", true);
	    String title = getIntent().getStringExtra("title");
	    if(useTitleBar && title != null) {
	    	boolean hideSettings = getIntent().getBooleanExtra("hide_titlebar_settings", false);
			mTitleBar = new TitleBar(this, title, PMTime.timeDelta, !hideSettings);
			mContentView.addView(mTitleBar);
	    }
	    
	    // Weight 1 lets the web view take the height left below the bars, which have weight 0. The
	    // add order puts the navigation bar above the title bar, and both above the page.
	    mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	    mContentView.addView(mWebView);
	    
	    setLayout();
    }
    
    protected void onResume() {
    
        super.onResume();    
        
        if(mStartingIntro)
        	return;
        
        // getUrl is null only before the first load, so coming back to this screen does not reload
        // the page.
        if (mWebView.getUrl() == null){
            String url = getIntent().getStringExtra("url");;
            if (url != null) {
                mWebView.loadUrl(url);
            } else {
                finish();
            }
        }
    }
    
    public void refreshAction(HashMap<String, Object> params) {
    }
    
    public void onClick(View v) {
        if (v != null) {
            // Back steps through the web history first and leaves the screen through backAction
            // only when the history is empty.
            if (mBack == v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    backAction();
                }
            } else if (mForward == v) {
                mWebView.goForward();
            } else if (mRefresh == v) {
                mWebView.reload();
            } else if (mNotification == v) {
                startNextActivity(NotificationActivity.class);
            }
        }
        // The superclass handler runs for every click, including clicks on the navigation buttons.
        super.onClick(v);
    }
}
