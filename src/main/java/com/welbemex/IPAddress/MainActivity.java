/*
 * Shows the device's Wi-Fi connection details and its public address details in a single screen,
 * with refresh, share and copy actions. onCreate reads the Wi-Fi values at once from WifiManager,
 * then starts two background tasks. One task scrapes a web page for the public address, location,
 * ISP, hostname, proxy and a flag image. The other scrapes a second page for an IPv6 value. Each
 * task saves its results in the activity's string fields on the worker thread, and then writes
 * them to the views in onPostExecute on the UI thread.
 */
package com.welbemex.IPAddress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends Activity {
	/**
	 * Page fetched by both Logo and Title; Description fetches url3 instead.
	 */
	String url = "http://www.find-ip-address.org";
	
	String url2 ="http://www.whatismyip.com";
	String url3 ="http://whatsmyip.net";
	/**
	 * Filled in by Logo on each run and read by openShare, so sharing before the first run
	 * finishes sends empty values.
	 */
	String IPAddress = "";
	String country = "";
	String region = "";
	String city = "";
	String ISP= "";
	String hostname = "";
	String proxy="";
	String IPv6 = "";
	String localIP = "";
	String connectedTo ="";
	String signal = "";
	String macAddress = "";
	String RSSI = "";
    String networkId = "";
    String linkSpeed = "";
    String BSSID = "";
    /**
     * Starts false, so the load from onCreate shows no dialog; openRefresh sets it to true and
     * nothing sets it back, so every later Logo run shows a progress dialog and then dismisses it.
     */
    Boolean refresh = false;

	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.main, menu);
	        return super.onCreateOptionsMenu(menu);
	    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean didRun = false;
		switch(item.getItemId()){
			case R.id.action_refresh:
				openRefresh();
				didRun=true;
				break;
			case R.id.action_share:
				openShare();
				didRun=true;
				break;
		}
		// Consumes the event only for the two handled items and passes any other id to the
		// framework.
		return(didRun)?true:super.onOptionsItemSelected(item);
	}
	/**
	 * The flag is set before the tasks start so that Logo's onPreExecute sees it and creates the
	 * dialog that its onPostExecute will dismiss.
	 */
	public void openRefresh(){
		refresh=true;
			new Logo().execute();
			new Description().execute();
	}
	public void openShare(){
		String shareBody = "IP Address: "+IPAddress+"\n"+"Country: "+country;
		Intent sharingIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"My IP Address");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				shareBody);
		startActivity(Intent.createChooser(sharingIntent,
				"share via"));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		AdView mAdView = findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    final Button coppybutton = findViewById(R.id.button1);
	    final TextView ipTextview = findViewById(R.id.textViewIP);
	    TextView localipTextview = findViewById(R.id.textViewLocalIP);
	    TextView macTextview = findViewById(R.id.textViewMac);
	    TextView signalTextview = findViewById(R.id.textViewSignal);
	    TextView rssiTextview = findViewById(R.id.textViewRSSI);
	    TextView connectedTextview = findViewById(R.id.textViewConnectedto);
	    TextView bssidTextview = findViewById(R.id.textViewBSSID);
	    TextView networkidTextview = findViewById(R.id.textViewNetworkID);
	    TextView speedTextview = findViewById(R.id.textView21);
	    WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
	    localIP = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
	    localipTextview.setText(localIP);
	    WifiInfo info = wm.getConnectionInfo();
	    macAddress = " "+info.getMacAddress();
	    macTextview.setText(macAddress);
	    int numberOfLevels = 100;
	    // With 100 levels the result is between 0 and 99, so the label reads like " 73%".
	    int level = WifiManager.calculateSignalLevel(info.getRssi(), numberOfLevels);
	    signal =" "+ level+ "%" ;
	    signalTextview.setText(signal);
	    BSSID =" "+ info.getBSSID();
	    RSSI =String.valueOf(info.getRssi());
	    networkId = String.valueOf(info.getNetworkId());
	    linkSpeed =" "+ info.getLinkSpeed()+" Mbps";
	    connectedTo = info.getSSID();
	    rssiTextview.setText(RSSI);
	    bssidTextview.setText(BSSID);
	    connectedTextview.setText(connectedTo);
	    networkidTextview.setText(networkId);
	    speedTextview.setText(linkSpeed);
        // Both tasks run after the Wi-Fi views are filled, and their results arrive later in
        // onPostExecute.
        new Logo().execute();
     	new Description().execute();   
        
	    coppybutton.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View arg0) 
	        {

	            // Copies the text as it is currently displayed rather than the IPAddress field, so
	            // a copy made before Logo finishes gets the layout's initial text.
	            String ip = ipTextview.getText().toString();
	            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	    		ClipData clip = ClipData.newPlainText("IPAddress", ip);
	    		clipboard.setPrimaryClip(clip);
	    		Toast.makeText(getApplicationContext(), "Copied to clipboard",
						Toast.LENGTH_LONG).show();
	        }
	    });
        
        	
		
	}
    /**
     * Shared by Logo and Title; each creates a new dialog into this field in onPreExecute and
     * dismisses it in onPostExecute.
     */
    ProgressDialog mProgressDialog;
	
	private class Description extends AsyncTask<Void, Void, Void> {
		String desc;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Document doc = Jsoup.connect(url3).get();
				// Selects input elements inside an h1.ip that follows a sibling h1.ip; attr
				// returns the value of the first match, or an empty string if nothing matches.
				Elements description = doc.select("h1.ip ~ h1.ip input");
				desc=description.attr("value");
				IPv6= desc;
		
			} catch (IOException e) {
				// When the fetch fails, desc stays null and IPv6 keeps its previous value.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			
			TextView ipv6Textview = findViewById(R.id.textViewIpv6);
			ipv6Textview.setText(desc);
		}

		
	}


	private class Logo extends AsyncTask<Void, Void, Void> {
		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog exists only on refresh runs, and onPostExecute checks the same flag
			// before it dismisses it.
			if(refresh){
				mProgressDialog = new ProgressDialog(MainActivity.this);
				mProgressDialog
				.setTitle("Please wait, while we fetch your IP Details");
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.show();	
			}
			
	}
		/**
		 * Uppercases only the first character, so "london" becomes "London" and "UK" is returned
		 * unchanged; null or "" gives "".
		 */
		private String capitalize(String str) {
	        if(str == null || str.length() == 0) {
	            return "";
	        }
	        char first = str.charAt(0);
	        if(Character.isUpperCase(first)) {
	            return str;
	        } else {
	            return Character.toUpperCase(first) + str.substring(1);
	        }
	    }
		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Document doc = Jsoup.connect(url).get();
				// attr reads the src of the first matching image, and the relative path is
				// prefixed with the site root to get a full image address.
				Elements logos = doc.select("td.slova img[src]");
				String logossrc=logos.attr("src");
		        logossrc = "http://www.find-ip-address.org/"+logossrc;
		        Log.d("image is : ",logossrc);
		        InputStream in = new URL(logossrc).openStream();
		         bitmap = BitmapFactory.decodeStream(in);
		        in.close();
		        // decodeStream returns null for data it cannot decode, so scaling to 80x60 happens
		        // only when decoding succeeded.
		        if(bitmap != null) bitmap = Bitmap.createScaledBitmap
		        (bitmap, 80, 60, true);
				// Each :eq(n) picks the font elements whose index among their siblings is n, and
				// text() joins the text of every match, so a missing element yields "".
				Elements description =doc.select("td.slova font:eq(1)");
			    country=description.text();
				description =doc.select("td.slova font:eq(9)");
				hostname=description.text();
				description =doc.select("td.slova font:eq(19)");
				city=description.text();
				description =doc.select("td.slova font:eq(16)");
				region=description.text();
				description =doc.select("td.slova font:eq(22)");
				proxy=description.text();
				description =doc.select("td.slova font:eq(30)");
				ISP=description.text();
				description =doc.select("td.slova font:eq(4)");
				IPAddress=description.text();

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Views are updated on the UI thread from the fields that doInBackground set; the ISP
			// and other fields follow the same pattern.
			if(refresh){
			mProgressDialog.dismiss();}
			ImageView logoimg = findViewById(R.id.flag);
			logoimg.setImageBitmap(bitmap);
			TextView ipTextview = findViewById(R.id.textViewIP);
			ipTextview.setText(IPAddress);
			ipTextview.setTextSize(32);
			TextView countryTextview = findViewById(R.id.textViewCountry);
			countryTextview.setText(country);
			TextView cityTextview = findViewById(R.id.textViewFrom);
			cityTextview.setText(city);
			TextView regionTextview = findViewById(R.id.textViewRegion);
			regionTextview.setText(region);
			TextView ispTextview = findViewById(R.id.textViewIsp);
			ispTextview.setText(ISP);
			TextView hostnameTextview = findViewById(R.id.textViewHostname);
			hostnameTextview.setText(hostname);
			TextView proxyTextview = findViewById(R.id.textViewProxy);
			proxyTextview.setText(proxy);
			
		}

		
	}
	/**
	 * Fetches only the title of the page at url, showing a progress dialog while it loads.
	 */
	private class Title extends AsyncTask<Void, Void, Void> {
		String title;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setTitle("Android Basic JSoup Tutorial");
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Document doc = Jsoup.connect(url).get();
				title = doc.title();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
		}

		
	}
}
