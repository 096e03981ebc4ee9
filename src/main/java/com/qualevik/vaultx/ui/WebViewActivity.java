/*
 * Base activity that fills a WebView either from a raw HTML resource or from a URL, with the
 * action bar home item closing the screen. A subclass sets its content view and then calls one of
 * the setupWebview overloads with the WebView's id. The raw-resource path reads the resource once
 * into buffer and reuses those bytes on later calls.
 */
package com.qualevik.vaultx.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.qualevik.identityx.api.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class WebViewActivity extends SherlockFragmentActivity
{
	/**
	 * Cached HTML bytes; once filled, later raw-resource calls reuse them even if a different
	 * rawRes is passed.
	 */
	private byte[]	buffer;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	protected void setupWebview(int webViewId, int rawRes)
	{
		webView = (WebView) findViewById(webViewId);
		webView.setBackgroundColor(0);
		
		if (buffer == null)
		{
			buffer = loadHTMLTemplateFromRaw(buffer, rawRes);
		}
		
		// Decodes with the platform default charset. If loading failed, buffer is still null and
		// this constructor throws a NullPointerException.
		String customHtml = new String(buffer);
		webView.loadDataWithBaseURL("", customHtml, "text/html", "UTF-8", null);
	}
	
	protected void setupWebview(int webViewId, String url)
	{
		webView = (WebView) findViewById(webViewId);
		webView.setBackgroundColor(0);

		Thread loadurl = new Thread() 
		{
			@Override  
			public void run() 
			{
				
				final WebSettings webSettings = webView.getSettings();
				webSettings.setBuiltInZoomControls(true);
				webSettings.setJavaScriptEnabled(true);
				webView.setWebViewClient(new Callback());
				webView.loadUrl(url);
			}
		};
		
		// Calling run() rather than start() means the settings and loadUrl execute on the calling
		// thread, before this method returns.
		loadurl.run();
	}
	
	@Override
	public boolean
	onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        	
	        	finish();
		        return true;
	                
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private byte[]
	loadHTMLTemplate(byte[] buffer, String path)
	{
		try
		{
			InputStream input= getAssets().open(path);			
			// available() decides the buffer size, and a single read call fills it. On an
			// IOException the buffer passed in is returned unchanged.
			int size = input.available();

			buffer = new byte[size];
			input.read(buffer);
			input.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.error("IO error with html help file" + e);
		}

		return buffer;
	}
	
	private byte[]
    loadHTMLTemplateFromRaw(byte[] buffer, int rawRes)
    {
        try
        {
            Resources res = getResources();
            InputStream inputStream = res.openRawResource(rawRes);
            // Same sizing as loadHTMLTemplate, but any exception is caught, and then the incoming
            // buffer (null on first use) is returned.
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            Log.error("IO error with html help file" + e);
        }

        return buffer;
    }
	
	private class Callback extends WebViewClient
	{    
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	        // Returning false lets the WebView load each link itself, without handing it to
	        // another app.
	        return(false);
	    }
	
	    @Override  
	    public void onPageFinished(WebView view, String url) 
	    {    	
	    }
	}
}
