/*
 * Shows help pages in a WebView and offers buttons to rate the app and to share it. Sharing builds
 * its own chooser from the apps that accept plain-text ACTION_SEND. Choosing the Facebook app
 * posts through the Facebook SDK, authorizing first when no session is valid; most other choices
 * get a plain share intent. Authorization results reach the SDK only through onActivityResult. The
 * subject and message are loaded once in onCreate and reused by the posting methods.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.brimerio.ice.data.ChooserAdapter;
import com.brimerio.ice.data.ListItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity {
	
	/**
	 * Loaded once in onCreate and used as the post name in both posting paths.
	 */
	private String mSubject;
	private String mMessage;
	
	Button rateButton;
	Button shareButton;
	WebView webView;
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	/** Permissions the application requires for Facebook. */
	private static final String[] PERMISSIONS = { "publish_stream" };
	    
	    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		KData.updateLocalization(this);
		setContentView(R.layout.help);
		
		mMessage = getString(R.string.textShareText);
		mSubject = getString(R.string.textShareSubject);
		
		rateButton = (Button)findViewById(R.id.buttonRate);
		shareButton = (Button)findViewById(R.id.buttonShare);
		
		rateButton.setOnClickListener(listener);
		shareButton.setOnClickListener(listener);
		
		webView = (WebView)findViewById(R.id.webView);
		
		// Sets the charset used for pages that do not declare their own.
		webView.getSettings().setDefaultTextEncodingName("iso-8859-2");
		// The main page loads first and is replaced when the intent extra "help" equals "alarm";
		// any other value keeps the main page.
		webView.loadUrl(getString(R.string.helpMain));
		
		Bundle bundle = getIntent().getExtras();
		if( bundle != null ) {
			if(bundle.containsKey("help")) {
				String help = bundle.getString("help");
				if(help.equals("alarm")) {
					 webView.loadUrl(getString(R.string.helpAlarm));
				}
			}
		}
		
		// The rate button is hidden only after a crash, and only when KData says not to show the
		// rater after one.
		if (KData.hadAppCrashed()) {
			if (!KData.showRaterAfterCrash()) {
				rateButton.setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * After authorization, mode 0 posts directly through a Graph request, and any other mode opens
     * the feed dialog instead.
     */
    private void loginAndPost(final int mode) {
    	facebook.authorize(this, PERMISSIONS, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
            	if (mode == 0) {
            		postToWall();
            	} else {
            		postToWallDialog();
            	}
            }

            @Override
            public void onFacebookError(FacebookError error) {
            	// Failure, error and cancel all show the same authorization-error toast.
            	Toast.makeText(HelpActivity.this, R.string.fbAuthError, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(DialogError e) {
            	Toast.makeText(HelpActivity.this, R.string.fbAuthError, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            	Toast.makeText(HelpActivity.this, R.string.fbAuthError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postToWall() {
        // post on user's wall.
    	Bundle parameters = new Bundle();
		
    	parameters.putString("message", getString(R.string.textShareTextFB));
	    parameters.putString("link", "http://www.app.example");
	    parameters.putString("name", mSubject);
	    parameters.putString("picture", "http://app.example/img/logo.jpg");

	    
		try {
        	facebook.request("me");

        	final String postID = facebook.request("me/feed", parameters, "POST");
        	
        	// The post counts as successful only when the response is non-null, non-empty and not
        	// the string "false".
        	if (postID != null && !postID.equals("") && !postID.equals("false")) {
        		Toast.makeText(this, R.string.fbPostOK, Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(this, R.string.fbPostError, Toast.LENGTH_SHORT).show();
        	}
        	
        }
        catch(Exception e) {
        	// Any exception from the SDK requests, network failures included, shows the same error
        	// toast.
        	Toast.makeText(this, R.string.fbPostError, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void postToWallDialog() {
    	Bundle parameters = new Bundle();
		
    	parameters.putString("message", mMessage);
	    parameters.putString("link", "http://www.app.example");
	    parameters.putString("name", mSubject);
	    parameters.putString("picture", "http://app.example/img/logo.jpg");

	    try {
	    	// Opens the SDK's feed composer prefilled with the parameters; the result arrives in
	    	// the listener, not as a return value.
	    	facebook.dialog(this, "feed", parameters, new Facebook.DialogListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
					Toast.makeText(HelpActivity.this, R.string.fbPostError, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onError(DialogError e) {
					Toast.makeText(HelpActivity.this, R.string.fbPostError, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(Bundle values) {
					Toast.makeText(HelpActivity.this, R.string.fbPostOK, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onCancel() {
					Toast.makeText(HelpActivity.this, R.string.fbPostError, Toast.LENGTH_SHORT).show();
				}
			});
	    } catch (Exception e) {
	    	Toast.makeText(this, R.string.fbPostError, Toast.LENGTH_SHORT).show();
	    }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 
        super.onActivityResult(requestCode, resultCode, data);
       
        // Without this call, the authorize flow started in loginAndPost would never reach its
        // listener.
        facebook.authorizeCallback(requestCode, resultCode, data);
        
    }
    
    View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.buttonShare:
				showChooser();
				break;
			case R.id.buttonRate:
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the store listing for this app's package id.
				i.setData(Uri.parse("market://details?id=com.brimerio.ice"));
				startActivity(i);
				break;
			}
		}
	};
	
	private void showChooser() {

    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	
    	PackageManager pm = getPackageManager();
		// Lists only the activities that can receive a plain-text ACTION_SEND.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		for (int i = 0; i < resInfos.size(); i++) {
			ResolveInfo resInfo = resInfos.get(i);
			String packageName = resInfo.activityInfo.packageName;
			String packageClassName = resInfo.activityInfo.name;
			String label = resInfo.loadLabel(pm).toString();
			Drawable icon = resInfo.loadIcon(pm);
			// Packages whose name contains the filtered substring are left out of the chooser.
			if (!packageName.contains("skype.raider")) {
				ListItem item = new ListItem(label, icon, packageName, packageClassName);
				list.add(item);
			}
		}

		// The array keeps the adapter's order, so the clicked index picks the matching item
		// directly.
		final ListItem[] items = list.toArray(new ListItem[0]);

		ListAdapter adapter = new ChooserAdapter(this, android.R.layout.select_dialog_item, android.R.id.text1, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose")
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				ListItem selectedItem = items[item];
				// The chosen package decides the route: the Facebook package posts, logging in
				// first if needed; the others are sent a share intent.
				if (selectedItem.packageName.contains("com.facebook.katana")) {
					if(facebook.isSessionValid()) {
						postToWall();
					} else {
						loginAndPost(0);
					}
				} else if(selectedItem.packageName.contains("com.skype.raider")) {
					
					sendSkypeIntent(selectedItem);
					
				} else {
					sendIntent(selectedItem);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void sendIntent(ListItem item) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		// The share activity is cleared from this task when the task is reset.
		share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.setType("text/plain");
		
		share.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.textShareSubject));
		share.putExtra(Intent.EXTRA_TEXT, getText(R.string.textShareText));
		// The explicit component targets only the chosen app instead of opening the system chooser
		// again.
		share.setClassName(item.packageName, item.packageClassName);
		startActivity(share);
	}
	
	private void sendSkypeIntent(ListItem item) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("skype:"));
		startActivity(i);
	}
}
