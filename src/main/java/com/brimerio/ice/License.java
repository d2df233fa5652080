/*
 * Shows a license agreement dialog over the ICE card activity until the user accepts it. show asks
 * KData whether the license is already accepted and returns that answer at once. When it is not,
 * show opens a dialog sized to 85 percent of the screen, holding the locale's license text read
 * from the assets. Accepting stores the license through KData and opens the activity's tip dialog,
 * while declining or cancelling finishes the activity.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class License {

    static boolean show(final ICECardActivity activity)
    {
    	boolean licensed = KData.checkLicense();
    	
    	// The dialog does not block, so show returns false while it is still on screen; the
    	// outcome arrives only through the listeners below.
    	if(!licensed)
    	{
    		final Dialog dialog = new Dialog(activity, R.style.customDialog);
    		int w= activity.getWindowManager().getDefaultDisplay().getWidth();
    		int h= activity.getWindowManager().getDefaultDisplay().getHeight();
    		dialog.getWindow().getAttributes().width=(int)(w*0.85f);
    		dialog.getWindow().getAttributes().height=(int)(h*0.85f);
     		dialog.setContentView(R.layout.dialog_layout);
     		
      	    TextView tv = (TextView)dialog.findViewById(R.id.text);
      	    tv.setText(readLicense(activity));
      	    
      	    tv = (TextView)dialog.findViewById(R.id.textTitle);
      	    tv.setText(R.string.licenseTitle);
      	    
      	    //przeciêty DIALOG LAYOUT
      	    Button buttonA =(Button)dialog.findViewById(R.id.buttonA);
      	    Button buttonB = (Button)dialog.findViewById(R.id.buttonB);
      	    Button buttonC = (Button)dialog.findViewById(R.id.buttonC);
       	    
      	    buttonA.setText(R.string.licenseAccept);
      	    buttonB.setText(R.string.licenseDecline);
      	    // dialog_layout has three buttons, and this dialog needs only two, so C is hidden.
      	    buttonC.setVisibility(View.GONE);
      	    
     	    dialog.show();
            // Cancelling, for example with the back key, is treated the same as declining.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

    			@Override
    			public void onCancel(DialogInterface dialog) {
    				dialog.dismiss();
    				activity.finish();
    			}
    	 });
    	    
    	    // Accept is the only path that leaves the activity running.
    	    buttonA.setOnClickListener(new View.OnClickListener()
    	     {
    			@Override
    			public void onClick(View v) {
    				KData.setLicense(); //bêdzie licencja
    				activity.showTipDialog();
    				dialog.dismiss();
    			}
    		});
    	    
    	    buttonB.setOnClickListener(new View.OnClickListener()
    	     {
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    				activity.finish();
    			}
    		});
    	}
    	return licensed;
     }
    
    /**
     * Picks the license asset from the first two letters of the locale string, defaulting to
     * LICENSE. It reads the asset line by line, adding a newline after each line, and returns
     * empty text if opening or reading fails.
     */
    private static CharSequence readLicense(Activity activity)
    {
    	BufferedReader in = null;
    	CharSequence sresult="";
        try {
            Resources res = activity.getResources();
            String res_name = "LICENSE";
            Locale loc = res.getConfiguration().locale;
            String lang = loc.toString();  // do zastanowienia siê czy chcemy handlowaæ wszystkie
            // For example, locale de_DE selects LICENSE_GE, and both zh and ja select LICENSE_JA.
            if(lang.substring(0, 2).equals("pl")) res_name = "LICENSE_PL";
            if(lang.substring(0, 2).equals("fr")) res_name = "LICENSE_FR";
            if(lang.substring(0, 2).equals("es")) res_name = "LICENSE_ES";
            if(lang.substring(0, 2).equals("ru")) res_name = "LICENSE_RU";
            if(lang.substring(0, 2).equals("de")) res_name = "LICENSE_GE";
            if(lang.substring(0, 2).equals("pt")) res_name = "LICENSE_PT";
            if(lang.substring(0, 2).equals("ja")) res_name = "LICENSE_JA";
            if(lang.substring(0, 2).equals("zh")) res_name = "LICENSE_JA";
            
            try{
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(res_name)));

            String line;
            StringBuilder building = new StringBuilder();
            while ((line = in.readLine()) != null)
            	building.append(line).append("\n");

            sresult=building;
            return sresult;
            } catch (Exception e) {
            	return sresult;
            }
            
        } finally {
            // finally closes the reader after both the success return and the failure return; a
            // close error is only printed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
    }
}
