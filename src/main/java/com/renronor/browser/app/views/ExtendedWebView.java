/*
 * Extends the platform WebView with script injection, find-in-page reporting, a desktop user-agent
 * switch and a long-press menu for links and images. Find results reach one FindListenerSupport
 * callback on every API level: from the platform listener on 16 and up, and from locally kept
 * counters below that. Each loadUrl call records its argument for getUrlBeingLoaded, and that
 * includes the javascript: URLs built by the injection helpers. Long-press menus are built from
 * the hit-test result, and one shared listener routes the chosen item to a host-supplied
 * ContextMenuDelegate. Zoom buttons are hidden through settings, or by hiding the controller on
 * each touch.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.renronor.browser.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;

public class ExtendedWebView extends WebView {

	/**
	 * findCount and findNum are only read and written below API 16, where they stand in for the
	 * platform's match counting.
	 */
	private int findCount;
	private int findNum;
	private FindListenerSupport findListener;
	
	private ZoomButtonsController zoom_controll = null;
	
	/**
	 * Link items use IDs 0 to 3 and image items use 10 to 13, so the one listener can tell every
	 * entry apart by its item ID.
	 */
	private static final int MENU_OPEN_IN_NEW_TAB = 0;
	private static final int MENU_OPEN_IN_NEW_TAB_INCOGNITO = 1;
    private static final int MENU_COPY_LINK_ADDRESS = 2;
    private static final int MENU_SAVE_LINK = 3;
    
    private static final int MENU_OPEN_IMAGE = 10;
    private static final int MENU_OPEN_IMAGE_IN_NEW_TAB = 11;
    private static final int MENU_COPY_IMAGE_URL = 12;
    private static final int MENU_SAVE_IMAGE = 13;
	
	public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendedWebView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }
    
    /**
     * Returns early inside a layout editor, so the preview never touches WebView settings. The
     * single-argument constructor also checks this before calling.
     */
    public void init() {
        if (isInEditMode()) {
            return;
        }
    	disableControls();    	
    }
    
    
    public void setFindListener(final FindListenerSupport findListener) {
        if (isInEditMode()) {
            return;
        }
    	this.findListener = findListener;
        if (Build.VERSION.SDK_INT >= 16) {    	
	    	// On API 16 and up, the platform listener is wrapped and isDoneCounting is dropped, so
	    	// onFind may fire several times while the count is still rising. Below 16, the
	    	// listener is only stored and is called from findNext and findAllAsync.
	    	super.setFindListener(new FindListener() {
				
				@Override
				public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
						boolean isDoneCounting) {
					findListener.onFind(activeMatchOrdinal, numberOfMatches);
				}
			});
        }
    }
    
    private void disableControls() {
        if (Build.VERSION.SDK_INT >= 11) {
    		// Turning built-in zoom on while turning its display off keeps pinch zoom but shows no
    		// on-screen buttons.
    		getSettings().setBuiltInZoomControls(true);
        	getSettings().setDisplayZoomControls(false);
        } else {
        	getControlls();
        }
    }
    
    
    // Older platforms expose the zoom buttons controller only through a hidden method.
    private void getControlls() {
    	// If the lookup fails, zoom_controll stays null and onTouchEvent skips hiding.
    	try {
    		Class<?> webview = Class.forName("android.webkit.WebView");
    		zoom_controll = (ZoomButtonsController)webview.getMethod("getZoomButtonsController").invoke(this);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void injectRemoteJavascript(String jsFile) {
		if (jsFile != null) {
			// The URL is Base64-encoded and decoded in the page with atob, so quotes in it cannot
			// break out of the single-quoted JavaScript literal. The new script tag then loads
			// that URL as its src.
			loadUrl("javascript:(function() {"
					+ "var script = document.createElement('script');"
					+ "script.src = window.atob('" + Base64.encodeToString(jsFile.getBytes(), android.util.Base64.NO_WRAP) + "');"
					+ "document.getElementsByTagName('head').item(0).appendChild(script)" + "})()");
		}
    }
    
	public void injectJavascriptFile(String jsFile) {
		try {
			InputStream stream = this.getContext().getAssets().open(jsFile);
			// The buffer is sized from available() and filled with a single read. The text is then
			// Base64-encoded so it can be embedded in the page script without escaping.
			byte[] jsBytes = new byte[stream.available()];
			stream.read(jsBytes);
			stream.close();

			String jsToInject = Base64.encodeToString(jsBytes, android.util.Base64.NO_WRAP);
			loadUrl("javascript:(function() {"
					+ "var parent = document.getElementsByTagName('head').item(0);"
					+ "var script = document.createElement('script');"
					+ "script.type = 'text/javascript';"
					+ "script.innerHTML = window.atob('" + jsToInject + "');"
					+ "parent.appendChild(script)" + "})()");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void evaluateJavascript(String script) {
		// API 19 and up run the script with no result callback. Older levels load it as a
		// javascript: URL, which the loadUrl override also records as the URL being loaded.
		if(Build.VERSION.SDK_INT >= 19)
		     evaluateJavascript(script, null);
		else 
			loadUrl("javascript:" + script);
	}
    
    public void injectJavascriptFileWithJquery(String jsFile) {
        try {
                InputStream stream = this.getContext().getAssets().open(jsFile);
                int size = stream.available();
                byte[] jsBytes = new byte[size];
                stream.read(jsBytes);
                stream.close();
                
                String jsToInject = Base64.encodeToString(jsBytes, android.util.Base64.NO_WRAP);
                
                // jQuery is read from assets and appended before the caller's script, so the
                // caller's script runs with jQuery already defined.
                stream = this.getContext().getAssets().open("jquery-1.11.1.min.js");
                size = stream.available();
                jsBytes = new byte[size];
                stream.read(jsBytes);
                stream.close();
                
                String jqueryToInject = Base64.encodeToString(jsBytes, android.util.Base64.NO_WRAP);
                
                
                loadUrl("javascript:(function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var script = document.createElement('script');" +
                                "script.type = 'text/javascript';" +
                                "script.innerHTML = window.atob('" + jqueryToInject + "');" +
                                "parent.appendChild(script);" +
                                "script = document.createElement('script');" +
                                "script.type = 'text/javascript';" +
                                "script.innerHTML = window.atob('" + jsToInject + "');" +
                                "parent.appendChild(script)" +
                        "})()");
        } catch (IOException e) {
                e.printStackTrace();
        }

}
    
    public void setUpDesktopMode(boolean isDesktopMode) {
    	// Clears WebStorage data for all origins each time the mode is switched, in either
    	// direction.
    	WebStorage.getInstance().deleteAllData();
    	if(!isDesktopMode){
			// A null user agent restores the WebView default.
			getSettings().setUserAgentString(null);
    	}else {
    		getSettings().setUserAgentString(getContext().getString(R.string.desktopview_useragent_string));
		}
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the legacy zoom buttons on every touch, before normal touch handling.
		if (zoom_controll != null)
			zoom_controll.setVisible(false);
		return super.onTouchEvent(event);
	}
	
	@Override
	public void findNext(boolean forward) {
		// Below API 16, the match index is advanced by hand and wraps at both ends. With findCount
		// 3, forward from 2 goes to 0 and backward from 0 goes to 2. With no matches, backward
		// leaves findNum at -1. This path expects setFindListener to have been called first.
		super.findNext(forward);
        if (isInEditMode()) {
            return;
        }
		if (Build.VERSION.SDK_INT < 16) {
            if(forward){
                findNum++;
                if(findNum >= findCount) {
                    findNum = 0;
                }
            } else {
                findNum--;
                if (findNum == -1) {						
                    findNum = findCount - 1;
                }
            }
            findListener.onFind(findNum, findCount);
		} 
	}
	@Override 
	public void findAllAsync(String find) {
        if (isInEditMode()) {
            return;
        }
		if (Build.VERSION.SDK_INT >= 16) {			
			super.findAllAsync(find);
		} else {
			// Below API 16, the search runs synchronously: findAll returns the match count and the
			// index restarts at 0.
			findCount = findAll(find);
			findNum = 0;
            Method m;
            // Hidden API on older platforms that turns on match highlighting.
            try {
                m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
	            // Highlighting is turned on only for a non-empty query. Any reflection failure is
	            // ignored and the counts are still reported.
	            m.invoke(this, TextUtils.isEmpty(find)?false:true);
	        } catch (Exception e) {}
			if(findListener!=null){
				findListener.onFind(findNum, findCount);
			}
		}
	}
	
	/**
	 * Overriding with public access lets other classes read the scroll range, which WebView keeps
	 * protected.
	 */
	@Override 
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}
	
	@Override
	public boolean onCheckIsTextEditor() {
		// Above API 15 this defers to the platform. On 15 and below, it defers only on HTC devices
		// and reports true everywhere else.
		if (Build.VERSION.SDK_INT > 15) {			
			return super.onCheckIsTextEditor();
		} else {
			if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
				return super.onCheckIsTextEditor();			
			} else {
				return true;
			}
		} 			
	}

    private String urlBeingLoaded;

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Recorded after super.loadUrl. It stays null until the first load.
        urlBeingLoaded = url;
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        urlBeingLoaded = url;
    }

    public String getUrlBeingLoaded() {
        return urlBeingLoaded;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // A link gets the four link items and an image or image link gets the four image items,
        // each titled with the hit-test extra. Other hit types add nothing, but the keyboard is
        // still hidden.
        final HitTestResult result = getHitTestResult();

        if (result.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            // The URL is stored on the shared listener, because a MenuItem click carries only the
            // item, not the URL.
            mContextMenuListener.setUrl(result.getExtra());
            menu.add(0, MENU_OPEN_IN_NEW_TAB, 0, R.string.menu_open_in_new_tab).setOnMenuItemClickListener(mContextMenuListener);
            menu.add(0, MENU_OPEN_IN_NEW_TAB_INCOGNITO, 0, R.string.menu_open_in_new_tab_incognito).setOnMenuItemClickListener(mContextMenuListener);
            menu.add(0, MENU_COPY_LINK_ADDRESS, 0, R.string.menu_copy_link_address).setOnMenuItemClickListener(mContextMenuListener);
            menu.add(0, MENU_SAVE_LINK, 0, R.string.menu_save_link).setOnMenuItemClickListener(mContextMenuListener);
        } else if(result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            mContextMenuListener.setUrl(result.getExtra());
            menu.add(0, MENU_OPEN_IMAGE, 0, R.string.menu_open_image).setOnMenuItemClickListener(mContextMenuListener);
            menu.add(0, MENU_OPEN_IMAGE_IN_NEW_TAB, 0, R.string.menu_open_image_in_new_tab).setOnMenuItemClickListener(mContextMenuListener);
            menu.add(0, MENU_COPY_IMAGE_URL, 0, R.string.menu_copy_image_url).setOnMenuItemClickListener(mContextMenuListener);
            menu.add(0, MENU_SAVE_IMAGE, 0, R.string.menu_save_image).setOnMenuItemClickListener(mContextMenuListener);
        }

        if (mContextMenuDelegate != null) {
            mContextMenuDelegate.hideKeyboard();
        }
    }

    protected ContextMenuDelegate mContextMenuDelegate;

    private ContextMenuListener mContextMenuListener = new ContextMenuListener();

    public void setContextMenuDelegate(ContextMenuDelegate contextMenuDelegate) {
        mContextMenuDelegate = contextMenuDelegate;
    }

    private class ContextMenuListener implements MenuItem.OnMenuItemClickListener {
        private String mUrl;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mContextMenuDelegate != null && mUrl != null) {
                switch (item.getItemId()) {
                    case MENU_OPEN_IN_NEW_TAB:
                        mContextMenuDelegate.menuOpenInNewTab(mUrl, false);
                        break;
                    case MENU_OPEN_IN_NEW_TAB_INCOGNITO:
                        mContextMenuDelegate.menuOpenInNewTab(mUrl, true);
                        break;
                    case MENU_COPY_LINK_ADDRESS:
                        mContextMenuDelegate.menuCopyToClipboard(mUrl);
                        break;
                    case MENU_SAVE_LINK:
                        mContextMenuDelegate.menuDownload(mUrl, false);
                        break;
                    case MENU_OPEN_IMAGE:
                        mContextMenuDelegate.menuOpenImage(mUrl);
                        break;
                    case MENU_OPEN_IMAGE_IN_NEW_TAB:
                        mContextMenuDelegate.menuOpenInNewTab(mUrl, false);
                        break;
                    case MENU_COPY_IMAGE_URL:
                        mContextMenuDelegate.menuCopyToClipboard(mUrl);
                        break;
                    case MENU_SAVE_IMAGE:
                        mContextMenuDelegate.menuDownload(mUrl, true);
                        break;
                }

                return true;
            }

            return false;
        }

        public void setUrl(String url) {
            mUrl = url;
        }
    }

    public interface ContextMenuDelegate {
        void menuOpenImage(String url);
        void menuOpenInNewTab(String url, boolean isIncognito);
        void menuCopyToClipboard(String url);
        void menuDownload(String url, boolean isImage);
        void hideKeyboard();
    }
}
