/*
 * Holds an in-memory cache of response bodies keyed by request URL, each stored with a redirect
 * URL and an absolute expiry time, along with timing settings for partner refreshes. The cache
 * methods synchronize on the single instance; the partner refresh accessors do not. Lookups hide
 * expired entries unless asked for them. The refresh interval never reports less than one minute,
 * and an unset next refresh time is derived from the current clock.
 */
package com.renronor.browser.app.data.network;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {

    /**
     * 60 * 1000 ms, so one minute, in milliseconds.
     */
    public static final int MIN_PARTNER_REFRESH_INTERVAL = 60 * 1000;
    private static final CacheManager mInstance = new CacheManager();
    private Map<String, CachedResponse> mRequests = new HashMap<String, CachedResponse>();
    private long mPartnerRefreshInterval;
    private long mNextPartnerRefreshTime;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return mInstance;
    }

    public synchronized void addRequest(String url, String redirectedUrl, long expirationTime, String data) {
        // A null url or data leaves any existing entry for that url untouched.
        if (url == null || data == null) {
            return;
        }
        if (mRequests.get(url) != null) {
            mRequests.remove(url);
        }
        mRequests.put(url, new CachedResponse(redirectedUrl, expirationTime, data));
    }

    public synchronized CachedResponse getCachedResponse(String url) {
        return getCachedResponse(url, false);
    }

    public synchronized CachedResponse getCachedResponse(String url, boolean getExpired) {
        if (url == null) {
            return null;
        }
        CachedResponse resp = mRequests.get(url);
        // With getExpired false, an entry that expires at 1000 is returned at time 1000 but not at
        // 1001. Missing entries give null either way.
        if (resp != null && (getExpired || !resp.isExpired())) {
            return resp;
        } else {
            return null;
        }
    }

    /**
     * This is an inner class, so each entry is tied to the enclosing CacheManager instance.
     */
    public class CachedResponse {
        private long mExpirationTime;
        private String mData;
        private String mRedirectedUrl;

        public CachedResponse(String redirectedUrl, long expirationTime, String data) {
            mRedirectedUrl = redirectedUrl;
            mExpirationTime = expirationTime;
            mData = data;
        }

        public boolean isExpired() {
            return mExpirationTime < System.currentTimeMillis();
        }

        public String getData() {
            return mData;
        }

        public String getRedirectedUrl() {
            return mRedirectedUrl;
        }
    }

    public synchronized void invalidateCache(String url) {
        mRequests.remove(url);
    }

    public void setPartnerRefreshInterval(long interval) {
        // Only values above 60000 are stored. For example, 30000 or exactly 60000 is ignored, and
        // the previous interval stays.
        if (interval > MIN_PARTNER_REFRESH_INTERVAL) {
            mPartnerRefreshInterval = interval;
        }
    }

    public void setPartnerRefreshTime(long time) {
        mNextPartnerRefreshTime = time;
    }

    public long getPartnerRefreshInterval() {
        // The field starts at 0, so 60000 is reported until a larger interval is set.
        return mPartnerRefreshInterval > MIN_PARTNER_REFRESH_INTERVAL ? mPartnerRefreshInterval : MIN_PARTNER_REFRESH_INTERVAL;
    }

    public long getNextPartnerRefreshTime() {
        // When the stored time is 0 or less, the result is recomputed on each call as now plus the
        // interval, so it keeps moving forward.
        return mNextPartnerRefreshTime > 0 ? mNextPartnerRefreshTime : System.currentTimeMillis() + getPartnerRefreshInterval();
    }
}
