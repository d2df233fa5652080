/*
 * Lists the stored profiles from KData and lets the user open, add or delete them. A tap on a row
 * opens ModifyDataActivity with that row's id, and the first button opens it for a new profile;
 * every return from it reloads the list through onActivityResult. The second button switches into
 * deletion mode: the bar fades in, row taps are detached and fillList rebuilds the adapter with a
 * multi-choice layout. onBarDeleteClick and onBarCancelClick leave that mode, restore the row
 * listener and reload. The inDeletionMode flag is the shared state fillList reads to pick its
 * layout and choice mode, so it must be set before fillList runs.
 */
package com.brimerio.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

public class ProfilesActivity extends  Activity {
	
	ListView listProfiles = null;
	LinearLayout linearView;
	Button buttonOK;
	Button button1,button2,button3;
	
	AdapterView.OnItemClickListener itemListener;
	LinearLayout menu_layout;
	
	  private final static int MENU_ADD = Menu.FIRST;
	  private final static int MENU_DELETE = Menu.FIRST+1;
	  
	  Animation mAnim = null;
	  Animation mAnimDiss = null; 

	  
	  boolean inDeletionMode = false;
	  
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Uses a 32-bit window format with dithering enabled, which reduces colour banding in
	    // drawn content.
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	  	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER); 
	  	KData.updateLocalization(this);
	    setContentView(R.layout.profiles);
	    
	    
	    // Kept in a field because deletion mode detaches it from the list and the bar handlers
	    // reattach this same instance. arg3 is the row id from the cursor adapter, sent as the
	    // "id" extra.
	    itemListener = new AdapterView.OnItemClickListener()
	    {
	    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	    	{
	    			Intent i = new Intent(ProfilesActivity.this, ModifyDataActivity.class);
	    			i.putExtra("id", arg3);
	    			startActivityForResult(i, 0);
	    	}
	    };
	    
	    listProfiles = (ListView)findViewById(R.id.listProfiles_P);
	    listProfiles.setOnItemClickListener(itemListener);
	    linearView = (LinearLayout)findViewById(R.id.linearLayout);
	    
	    buttonOK = (Button)findViewById(R.id.buttonOK_P);
	    buttonOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	    
	    // The deletion bar starts hidden and is shown only in deletion mode.
	    linearView.setVisibility(View.GONE);
	    
	    
	    button1 = (Button)findViewById(R.id.button1);
	    button2 = (Button)findViewById(R.id.button2);
	    button3 = (Button)findViewById(R.id.button3);
	    menu_layout = (LinearLayout)findViewById(R.id.menu_buttons_bar);
	    
	    mAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_anim);  
	    mAnim.reset();	
	    
	    mAnimDiss = AnimationUtils.loadAnimation(this, R.anim.aplha2_anim);  
	    mAnimDiss.reset();
	    // The bar is hidden only when the fade-out ends, so it stays visible while the animation
	    // plays; setting GONE right away would cut the animation off.
	    mAnimDiss.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				linearView.setVisibility(View.GONE);
			}
		});
	    
	    
	    fillList();
	    
	    // Shows the add and delete buttons; the third button is not used on this screen.
	    setMenu(true);
	    
	  
	   
	 }
	
	  /**
	   * With display true, relabels the first two buttons as add and delete and hides the third.
	   * With false the bar becomes INVISIBLE, which keeps its space in the layout, unlike GONE.
	   */
	  private void setMenu(boolean display)
	  {
		  if(display)
		  {
	    	menu_layout.setVisibility(View.VISIBLE);
	    	button1.setText(R.string.menuAdd);
	    	button2.setText(R.string.menuDelete);
	    	button3.setVisibility(View.GONE);
		  }
	        else
	        	menu_layout.setVisibility(View.INVISIBLE);
	  }
	
	/**
	 * Clears the menu each time it is prepared, so the options menu shows no items and adding or
	 * deleting goes through the button bar.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);

	    menu.clear();
    
	   return true;
	}
	
	/**
	 * Any id other than MENU_ADD enters deletion mode with the same steps as onClickButton2,
	 * except that the button bar is left visible.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Handle item selection
	  
		if(item.getItemId() == MENU_ADD)
		{
			Intent i = new Intent(this, ModifyDataActivity.class);
			i.putExtra("new_profile", true);
			startActivityForResult(i, IDS.REQUEST_NEW_PROFILE);
		
		}
		else
		{
			 inDeletionMode = true;
			 
			 
			 linearView.clearAnimation();
			 linearView.startAnimation(mAnim);
			 linearView.setVisibility(View.VISIBLE);
			 listProfiles.setOnItemClickListener(null);
			 fillList();
			   
		}
	  
	    return super.onOptionsItemSelected(item);
	  }
	/**
	 * Reloads on every result, whatever the request code or result code, so a saved edit, a new
	 * profile or a cancelled edit all refresh the list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    fillList();
	}
	
	/**
	 * Layout onClick handler that leaves deletion mode; the fade-out listener hides the bar once
	 * the animation ends.
	 */
	public void onBarCancelClick(View v) 
	{
		  inDeletionMode = false;
		  linearView.startAnimation(mAnimDiss);
		  listProfiles.setOnItemClickListener(itemListener);
		  setMenu(true);
		  fillList();
	}
	/**
	 * Deletes every checked row except position 0, which holds the main profile and only triggers
	 * a message. When the deleted profile is the current one, KData first moves the current
	 * profile to the first one.
	 */
	public void onBarDeleteClick(View v) 
	{ 
		// Holds positions with a true or false state; only the true entries are checked rows.
		SparseBooleanArray positionArray = listProfiles.getCheckedItemPositions();
		int count = positionArray.size();
		
		
		  // The flag is cleared here, but fillList runs only after the loop, so the old adapter
		  // and its positions stay in place while ids are looked up.
		  inDeletionMode = false;
		  linearView.startAnimation(mAnimDiss);
		  listProfiles.setOnItemClickListener(itemListener);
		    
		
	   for (int i = 0; i < count; i++) {
	        if (positionArray.valueAt(i)) {
	        	int position = positionArray.keyAt(i);
	            
	            // Example: checked positions {0, 2}. Position 0 shows the toast, and position 2 is
	            // resolved to its row id and deleted.
	            if(position == 0)
		    	   Toast.makeText(this, R.string.messageCannotDeleteMainProfile, Toast.LENGTH_SHORT).show();
		       else
		       {
		    	   long id = listProfiles.getItemIdAtPosition(position);
		    	   if(KData.mCurrentID == id)
		    	   	{KData.setCurrentProfileToFirst();}
		    	   KData.deleteProfile(id);
		       }
	        }
	    }
	   
	    setMenu(true);
		   fillList();
		    
	}
	
	
	
	/**
	 * Replaces the adapter with a fresh cursor from KData. The old cursor is released from
	 * activity management and closed first, so the list holds only one open cursor at a time.
	 */
	private void fillList()
	{
		  if(listProfiles.getAdapter() != null) {
		  	Cursor old = ((KCursorAdapter) listProfiles.getAdapter()).getCursor();
		  	stopManagingCursor(old);
		  	old.close();
		  }
		  Cursor c = KData.fetchAllProfiles();
	        startManagingCursor(c);
	        // Maps the surname and name columns to each row's title and note views.
	        String[] from = new String[]{"surname", "name"};
	        int[] to = new int[]{R.id.viewTitleCAI, R.id.viewNoteCAI};
	        KCursorAdapter adapter = null;
	        
	        // Choice mode is set together with the matching row layout; multiple-choice mode is
	        // what lets getCheckedItemPositions report rows in onBarDeleteClick.
	        if(inDeletionMode){
	        	listProfiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        	adapter = new KCursorAdapter(this, R.layout.checkable_list_item_deletion, c, from, to);
	            listProfiles.setAdapter(adapter);
	        }
	        else{
	        	listProfiles.setChoiceMode(ListView.CHOICE_MODE_NONE);
	        	adapter = new KCursorAdapter(this, R.layout.checkable_list_item, c, from, to);
	        	listProfiles.setAdapter(adapter);
	        }
	        
	        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Handler for a delete control inside a row. Its parent view is the row, which
	 * getPositionForView turns into a list position. Position 0 is refused; any other position
	 * asks for confirmation, then deletes that row's id, resets the current profile if it was the
	 * deleted one, and reloads.
	 */
	public void onDeleteProfileClick(View v) 
	{ 
		 View father = (View) v.getParent();

		    if(father != null)
		    {
		    	int pos = listProfiles.getPositionForView(father);
		    	if(pos == 0)
		    		Toast.makeText(this, R.string.messageCannotDeleteMainProfile, Toast.LENGTH_SHORT).show();
		    	else{
		    	
		    	// Copied into a final local so the dialog listener can read it later.
		    	final int position = pos;
		    	
		    	AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("ICE Card")
   		   		.setMessage(R.string.alertDeleteProfile)
            .setPositiveButton(R.string.stringYES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	long id = listProfiles.getItemIdAtPosition(position);
                	KData.deleteProfile(id);
                	if(KData.mCurrentID == id)
                		KData.setCurrentProfileToFirst();
                	
                	 fillList();
                 }
             })
             .setNegativeButton(R.string.stringNO, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                     
                	 dialog.dismiss();
                 }
             })
             .create();
		     
		   
		    alert.show();
		    
		    }
		    }
		  
		    
		
	}
	
	/**
	 * Same request as the MENU_ADD path; its result reaches onActivityResult and reloads the list.
	 */
	public void onClickButton1(View v) 
	{	
			Intent i = new Intent(this, ModifyDataActivity.class);
			i.putExtra("new_profile", true);
			startActivityForResult(i, IDS.REQUEST_NEW_PROFILE);
	}
	
	/**
	 * Enters deletion mode: restarts the fade-in, shows the bar, detaches row taps so they no
	 * longer open the editor, hides the button bar and reloads with the multi-choice layout.
	 */
	public void onClickButton2(View v) 
	{
		 inDeletionMode = true;
		 
		 linearView.clearAnimation();
		 linearView.startAnimation(mAnim);
		 linearView.setVisibility(View.VISIBLE);
		 listProfiles.setOnItemClickListener(null);
		 setMenu(false);
		   fillList();
	}
	/**
	 * No action; setMenu keeps this button hidden.
	 */
	public void onClickButton3(View v) 
	{}
}
