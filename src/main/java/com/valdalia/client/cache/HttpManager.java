/*
 * Fetches URLs over HTTP for the cache layer, opening a fresh HttpClient for every request.
 * safeGet appends authentication query parameters (key, master uid, client and version) only when
 * the URL begins with one of the app's own API prefixes, then strips spaces and issues a GET;
 * safePost sends the body unchanged with no added parameters and logs the URL and data.
 */
package com.valdalia.client.cache;

import com.valdalia.client.Valdalia;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpClient;
import com.valdalia.client.net.HttpException;
import com.valdalia.client.util.ZuLog;

public class HttpManager implements HttpCache {
    private static final String TAG = "HttpManager";
    ValdaliaApp app;
    public HttpManager(ValdaliaApp valdaliaApp) {
        this.app = valdaliaApp;
    }
    
    
    //访问自家接口时附加认证参数
    public Response safeGet(String url) throws HttpException{
        Response res;
        if(url.startsWith("http://api.locator.example") || url.startsWith("http://203.0.113"))
        {
            url = addAuthKey(url);
            res = downloadUrl(url);
        }
        else
            res = downloadUrl(url);
        
        return res;
    }
    public Response safePost(String url,String data) throws HttpException{
        
        Response res = downloadUrl(url,data);
        return res;
    }
    
    
	public String addAuthKey(String url) {
		String authkey = "YOUR_AUTH_KEY";
		// The parameters start with "&", so the URL must already carry a query string; the uid is
		// read from the app on every call.
		url += "&key=" + authkey + "&uid=" + app.getMasterUid()
				+ "&client=1&version=" + Valdalia.VERSION ;
		return url;
	}
    
    public Response downloadUrl(String url)  throws HttpException{
        // Removes every space in the URL, not only leading or trailing ones.
        String s = url.replace(" ", "");
        Response res = getHttpClient().get(s);
        return res;
    }
    public HttpClient getHttpClient(){
        return new HttpClient();
    }
    
    public Response downloadUrl(String url,String data) throws HttpException{
        Response res = getHttpClient().post(url, data);
        ZuLog.d(TAG, url +"-"+data);
        return res;
    }

    
}
