/*
 * Hosts a main WebView that opens url, which defaults to the announcements page, and a second
 * dummy_webview that receives pages only through dummy_load. The main view's client keeps http and
 * https navigation inside the view, sends tel: links to the dialer and shows a bundled error page
 * when a load fails. After each page it calls MainActivity.refreshad and, if no catc_id is stored
 * yet, saves the one found in the page URL. Downloads the page starts go to a Downloader task that
 * writes under GALLATIA/Downloads on external storage and shows a notification. onCreateView must
 * run before dummy_load or getmWebView can return a usable view.
 */
package spm.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gallatia.in.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import spm.activities.MainActivity;
import spm.lib.Downloader;
import spm.lib.SharedPref;

public class BaseFragment extends  Fragment  {


	private WebView mWebView;
	private WebView dummy_webview;
	private String url;



	public BaseFragment(){
		// The field is always null at this point, so the default is always assigned; a URL
		// restored from arguments replaces it in onCreateView.
		if(url==null)
			url="http://m.gallatia.in/annoucements";
	}
	public BaseFragment(String url){

		this.url=url;
		// kept for the fragment that the system makes anew by the constructor above
		Bundle args=new Bundle();
		args.putString("url",url);
		setArguments(args);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Arguments take precedence over the field, so a fragment the system recreates still opens
		// the URL it was created with.
		if(getArguments()!=null)
			url=getArguments().getString("url");
		View rootView = inflater.inflate(R.layout.fragment_videos, container, false);
		mWebView = (WebView) rootView.findViewById(R.id.webview);
		dummy_webview=(WebView)rootView.findViewById(R.id.dummy_webview);



		dummy_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		dummy_webview.getSettings().setJavaScriptEnabled(true);
		dummy_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		dummy_webview.getSettings().setDomStorageEnabled(true);



		if(url!=null){
			mWebView.loadUrl(url);
		}



		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.getSettings().setJavaScriptEnabled(true);
		System.out.println("USER:"+mWebView.getSettings().getUserAgentString());
		mWebView.setWebViewClient(new WebViewClient() {


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {




				// Returning true for every URL means the WebView never navigates on its own: http
				// and https links are reloaded explicitly, tel: opens the dialer, and any other
				// scheme is dropped.
				if(url.startsWith("tel:"))
				{
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				}
				else if(url.startsWith("http:") || url.startsWith("https:")) {

					view.loadUrl(url);
				}
				return true;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Always loads into the main view, whichever page failed.
				mWebView.loadUrl("file:///android_asset/myerror_page.html");

			}


			@Override
			public void onPageFinished(WebView view, String url) {

				// The page can finish after the fragment is detached, and refreshad needs the
				// MainActivity.
				if(getActivity()==null)
					return;
				((MainActivity) getActivity()).refreshad();
				Log.d("Loded","CATC "+url);
				if(url.contains("catc_id")){
					if(SharedPref.get_int(BaseFragment.this.getActivity(),"catc_id")==-1){
						try{
							// Example: "...?catc_id=42&x=1" gives sub "catc_id=42&x=1", then c_i
							// "42"; without "&" the rest of sub is taken. A non-numeric value
							// throws, which the catch reports.
							String sub=url.substring(url.indexOf("catc_id="), url.length());
							String c_i;
							if(sub.contains("&")){
								c_i=sub.substring(sub.indexOf("=")+1,sub.indexOf("&"));
							}else{
								c_i=sub.substring(sub.indexOf("=")+1);
							}
							Log.d("CATC_ID","CATC_ID "+c_i);
							int id=Integer.parseInt(c_i);
							// Stored only while the saved value is -1, so the first id seen is
							// kept until the category fragments reset it to -1.
							SharedPref.store_int(BaseFragment.this.getActivity(),"catc_id",id);

						} catch ( Exception e){
							System.out.println("Failed to parse");
						}
					}
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
			}



		});

		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				NotificationManager mNotifyManager; NotificationCompat.Builder mBuilder ;

				mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(getActivity());
				mBuilder.setContentTitle("Download")
						.setContentText("Download in progress")
						.setSmallIcon(R.drawable.ic_action_download);
				String download_dir=Environment.getExternalStorageDirectory()+"/GALLATIA/Downloads";
				new File(download_dir).mkdirs();
				// Example: ".../files/My%20Notes.pdf?v=1" becomes "My%20Notes.pdf?v=1", then "My
				// Notes.pdf" after the query is cut and the name is decoded.
				String file_name=url.substring(url.lastIndexOf('/') + 1, url.length());
				if(file_name.contains("?")){
					file_name=file_name.substring(0,file_name.indexOf("?"));
				}
				try {
					file_name = URLDecoder.decode(file_name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// Keeps only the last path segment, so a decoded name such as "a/b.pdf" becomes
				// "b.pdf" and cannot point into another folder.
				file_name = new File(file_name).getName();
				new Downloader(getActivity(),mNotifyManager,mBuilder,download_dir,file_name)
						.execute(url);
				Toast.makeText(getActivity(), "Download Started!",
						Toast.LENGTH_LONG).show();

			}

		});

		mWebView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on key release only, and consumes it only when there is history and the
				// page is not the start url; otherwise false lets the activity handle back.
				if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {

					if (mWebView.canGoBack() && !mWebView.getUrl().equals(url) ) {
						mWebView.goBack();
					}
					else
					{
						return false;
					}
					return true;
				}

				return false;
			}
		});
		CookieSyncManager.createInstance(mWebView.getContext()).sync();
		CookieManager.getInstance().acceptCookie();


		return rootView;
	}




	/**
	 * dummy_webview is assigned in onCreateView, so this works only after the view exists.
	 */
	public void dummy_load(String url){
		dummy_webview.loadUrl(url);

	}



	public WebView getmWebView() {
		return mWebView;
	}

	public void setmWebView(WebView mWebView) {
		this.mWebView = mWebView;
	}




	public String getUrl() {
		return url;
	}
	/**
	 * Changes only the field: the current page is not reloaded, and arguments still win on the
	 * next onCreateView.
	 */
	public void setUrl(String url) {
		this.url = url;
	}


}
