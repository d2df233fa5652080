/*
 * Shows an emergency information card for one stored profile, split into five tabs (personal data
 * with contacts, diseases, allergies, medicines and additional data) that are swapped in and out
 * of a single frame. All data comes from the static KData store, and KData.mCurrentID selects the
 * profile whose rows fill the lists. Edit screens open from the popup menu or the options menu;
 * when KData.isPassword() is true, the chosen action is first saved in requestedAction and a
 * password screen runs. onActivityResult then replays that action, or refreshes whichever views
 * the finished screen may have changed. onCreate must find the views before loading the profile,
 * and load the profile before filling any view.
 */
package com.brimerio.ice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brimerio.ice.data.AppRater;
import com.brimerio.ice.data.DiseaseAllergyAdapter;
import com.brimerio.ice.data.PersonalView;

import java.util.Locale;

/**
 * Main screen activity; it extends FragmentActivity so that the support fragment manager can host
 * TipDialog.
 */
public class ICECardActivity extends FragmentActivity {

	
	/**
	 * Menu item ids, which also act as action codes: runPasswordActivity stores one in
	 * requestedAction, and the PASSWORD branch of onActivityResult switches on it. The values 0 to
	 * 10 must stay distinct.
	 */
	public static final int MENU_MODIFY_DATA_ID = 0;					
	public static final int MENU_MANAGE_CONTACTS_ID = 1;
	public static final int MENU_MANAGE_PROFILES_ID = 2;
	public static final int MENU_SETTINGS_ID = 3;
	public static final int MENU_HELP_ID = 4;
	public static final int MENU_ABOUT_ID = 5;
	public static final int MENU_MODIFY_DISEASES_ID = 6;
	public static final int MENU_MODIFY_MEDICINES_ID = 7;
	public static final int MENU_MODIFY_INSTRUCTIONS_ID = 8;
	public static final int MENU_MODIFY_ADDITIONAL_ID = 9;
	public static final int MENU_MODIFY_ALLERGIES_ID = 10;
	
	/**
	 * Profile currently on display. It stays null when no profile exists, and every update method
	 * then does nothing.
	 */
	KProfile mProfile = null;
	
	// Last profile ID - to compare
	long lastID = -1;
	/**
	 * MENU_* id of the action waiting for a successful password entry. It is overwritten on each
	 * runPasswordActivity call and never reset.
	 */
	int requestedAction = -1;
	
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. Zero means none yet,
	 * so the first press always warns.
	 */
	long lastBackPress = 0;
	Toast toast;
	/**
	 * Length of the double-press window used by onBackPressed. The same value is also passed as
	 * the toast duration.
	 */
	int exitToastTime = 2000;		// 2 seconds
	
	// Tab handling
	public static final int TAB_PERSONAL = 0;
	public static final int TAB_DISEASE = 1;
	public static final int TAB_ALLERGIES = 2;
	public static final int TAB_MEDICINES = 3;
	public static final int TAB_ADDITIONAL = 4;
	/**
	 * Index of the visible tab. It decides which edit entries the popup and options menus offer,
	 * and btnListener keeps it in step with the frame's content.
	 */
	int mTab = TAB_PERSONAL;
	
	ListView listContacts;
	ListView listAllergies;
	ListView listDiseases;
	ListView listMedicines;
	
	/**
	 * Custom view on the personal tab that renders mProfile's fields; updateLabels and the
	 * SETTINGS result feed it.
	 */
	PersonalView personalView;
	
	TextView labelContacts;
	TextView labelDiseases;
	TextView labelAllergies;
	TextView labelMedicines;
	
	TextView textSmoking;
	TextView labelSmoking;
	TextView textAlcohol;
	TextView labelAlcohol;
	TextView textImplants;
	TextView labelImplants;
	TextView textTherapy;
	TextView labelTherapy;
	TextView textDonor;
	TextView labelDonor;
	TextView labelUserData;
	TextView textUserData;
	
	/**
	 * Tab buttons 1 to 5, in the same order as the TAB_* constants. Exactly one is kept selected.
	 */
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	
	ImageButton buttonLang;
	ImageButton buttonAlarm;
	ImageButton buttonProfiles;
	ImageButton buttonMenu;
	
	/**
	 * Bar whose height positions the popup menu above it.
	 */
	View bottomBar;
	
	/**
	 * Frame that holds exactly one of the five tab layouts at a time.
	 */
	FrameLayout switchLayout;
	
	// Layouts
	View personalLayout;
	/**
	 * Tab layouts, inflated once in loadUIElements and kept while detached, so their lists keep
	 * their adapters between tab switches.
	 */
	View chorobyLayout;
	View uczuleniaLayout;
	View lekarstwaLayout;
	View additionalLayout;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// KData must be initialised before anything below reads from it. Any positive problem code
		// is shown raw in a long toast, and startup still continues.
		KData.init();
		int problem = KData.getProblems();
		if (problem > 0)
			Toast.makeText(this, "ERROR:" + String.valueOf(problem), Toast.LENGTH_LONG).show();

		// TODO: this is needed for background? 
		// --
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		// These flags let the card appear above the lock screen and dismiss a non-secure keyguard,
		// so it can be read on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// --
		
		KData.updateLocalization(this);
		
		// The layout has to be set before loadUIElements, because that method calls findViewById
		// on it.
		setContentView(R.layout.main_v);
		
		// Load UI
		loadUIElements();
		
		// Load data
		loadProfile();
		
		// Update labels with title
		updateLabels();
		
		// Contacts
		updateContacts();
		
		// Allergies
		updateAllergies();
		
		// Diseases
		updateDiseases();

		// Medicines
		updateMedicines();

		// Additional
		updateAdditionalData();

		// The service is started with an implicit action only, so something must answer
		// "com.brimerio.ice.ICEService" or the start fails.
		if (KData.isNotificationRequired()) {
			// Launch notification service
			Intent i = new Intent();
			i.setAction("com.brimerio.ice.ICEService");
			// Limiting the implicit intent to this app's own package means only a service declared
			// here can answer the action.
			i.setPackage(getPackageName());
			startService(i);		
		}
		
		// The tip can appear only when License.show returns true, and only on the first creation
		// since the last exit (while mStarted is false).
		if (License.show(this) && !KData.mStarted) {

			if (KData.isShowTip()) {
				TipDialog dialog = new TipDialog();
				dialog.show(getSupportFragmentManager(), "tip_dialog");
			}
			
		}

		// mStarted makes these steps run once per session: re-creating the activity, for example
		// on rotation, skips them until onBackPressed clears the flag.
		if (!KData.mStarted) {
			// Show rating
			AppRater.show(this);
			KData.mStarted = true;
		}
		PackageManager pm = getPackageManager();
		// Without telephony the alarm button, which opens SMSActivity, gets the off image and is
		// disabled.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			
			Bitmap bitmapKaretka = BitmapFactory.decodeResource(getResources(), R.drawable.karetka_off);
			buttonAlarm.setImageBitmap(bitmapKaretka);
			buttonAlarm.setEnabled(false);			
			
		}
		
	}
	
	@Override
	protected void onResume() {
		
		// The lock-screen service is checked on every resume, so it restarts if it stopped while
		// the card was in the background.
		super.onResume();
		
		// Enable Lock screen
		if (KData.isLockScreen(this) && !isServiceRunning(LockService.class)) {
		
			// The service starts only when the setting is on and isServiceRunning finds no
			// instance of it, which avoids a duplicate start.
			Intent i = new Intent(this, LockService.class);
			startService(i);
			
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		// Two presses within exitToastTime exit the screen. With a first press at t=10000,
		// lastBackPress becomes 10000. A second press at 11500 compares 10000 < 9500, which is
		// false, so it exits; a press at 12500 compares 10000 < 10500, which is true, so it only
		// warns again. While the keyguard is up, one press exits.
		if (!isKeyguard() && lastBackPress < (System.currentTimeMillis() - exitToastTime)) {
			lastBackPress = System.currentTimeMillis();
			toast = Toast.makeText(this, R.string.msgBackAgain, exitToastTime);		
			toast.show();		
		} else {
			
			if (toast != null)
				toast.cancel();			
			
			// On exit, clearing mStarted lets the tip and rating logic run again on the next
			// launch. cleanup is wrapped in a Throwable catch so that a failure there still lets
			// the activity finish.
			KData.mStarted = false;
			AppRater.update(this);
			try {
				KData.cleanup();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			super.onBackPressed();
		}
		
		
	}
	
	/**
	 * Builds a popup menu whose first entry depends on the current tab, then anchors it at the
	 * bottom right, just above the bottom bar.
	 */
	private void showPopupWindow() {
		
		
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popup = inflater.inflate(R.layout.popup_layout, null);
		final PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setContentView(popup);
		popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.animationFromBottom);
		
		TextView textPersonal = (TextView) popup.findViewById(R.id.textPersonalData);
		TextView textContacts = (TextView) popup.findViewById(R.id.textContacts);
		TextView textProfiles = (TextView) popup.findViewById(R.id.textProfiles);
		TextView textSettings = (TextView) popup.findViewById(R.id.textSettings);
		TextView textHelp = (TextView) popup.findViewById(R.id.textHelp);
		TextView textAbout = (TextView) popup.findViewById(R.id.textAbout);
		
		// The contacts entry is hidden by default and made visible only for the personal tab.
		textContacts.setVisibility(View.GONE);
		
		// Only the label changes per tab here; the click listener below switches on mTab again to
		// pick the screen to open.
		switch (mTab) {
		
		case TAB_PERSONAL:
			textPersonal.setText(getResources().getString(R.string.menuModifyData));
			textContacts.setText(getResources().getString(R.string.menuManageContacts));
			textContacts.setVisibility(View.VISIBLE);
			break;
			
		case TAB_ALLERGIES:
			textPersonal.setText(getResources().getString(R.string.menuModifyAllergies));
			break;
			
		case TAB_DISEASE:
			textPersonal.setText(getResources().getString(R.string.menuModifyDiseases));
			break;
			
		case TAB_MEDICINES:
			textPersonal.setText(getResources().getString(R.string.menuModifyMedicines));
			break;
			
		case TAB_ADDITIONAL:
			textPersonal.setText(getResources().getString(R.string.menuModifyAdditionalData));
			break;
			
		}
		
		textProfiles.setText(getResources().getString(R.string.menuManageProfiles));
		textSettings.setText(getResources().getString(R.string.menuSettings));
		textHelp.setText(getResources().getString(R.string.menuHelp));
		textAbout.setText(getResources().getString(R.string.menuAbout));
		
		// Mirrors onMenuItemSelected. Every editing entry is gated by KData.isPassword(), Help and
		// About open without a password, and the popup is dismissed after any click.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				switch (v.getId()) {
				
				case R.id.textPersonalData:
					
					// The same view id leads to five different screens depending on mTab, and each
					// has its own request code so onActivityResult knows which list to refresh.
					if (mTab == TAB_PERSONAL) {
					if (KData.isPassword()) {
						
						runPasswordActivity(MENU_MODIFY_DATA_ID);
						
					} else {
						Intent i = new Intent(ICECardActivity.this, ModifyDataActivity.class);
						startActivityForResult(i, MODIFY_DATA);			
					}
					
					} else if (mTab == TAB_DISEASE) {
					
						
						if (KData.isPassword()) {
							
							runPasswordActivity(MENU_MODIFY_DISEASES_ID);
							
						} else {
							Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
							// Select DISEASES window
							i.putExtra("selected_mode", IDS.MODE_DISEASES);
							startActivityForResult(i, MODIFY_DISEASES);
						}						
						
						
						
					} else if (mTab == TAB_ALLERGIES) {
						
						
						if (KData.isPassword()) {
							
							runPasswordActivity(MENU_MODIFY_ALLERGIES_ID);
							
						} else {
							Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
							// Select ALLERGIES window
							i.putExtra("selected_mode", IDS.MODE_ALLERGIES);
							startActivityForResult(i, MODIFY_ALLERGIES);
						}									
						
						
					} else if (mTab == TAB_MEDICINES) {

						
						if (KData.isPassword()) {
							
							runPasswordActivity(MENU_MODIFY_MEDICINES_ID);
							
						} else {
						
							Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
							// Select MEDICINES window
							i.putExtra("selected_mode", IDS.MODE_MEDICINES);
							startActivityForResult(i, MODIFY_MEDICINES);
						}											
						
						
						
						
					} else if (mTab == TAB_ADDITIONAL) {
						
						if (KData.isPassword()) {
							
							runPasswordActivity(MENU_MODIFY_ADDITIONAL_ID);
							
						} else {
							Intent i = new Intent(ICECardActivity.this, AdditionalDataActivity.class);
							startActivityForResult(i, MODIFY_ADDITIONAL);		
						}								
						
						
					}
				
					break;
				case R.id.textContacts:
					
					if (KData.isPassword()) {
						
						runPasswordActivity(MENU_MANAGE_CONTACTS_ID);
						
					} else {
						Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
						// Select contacts window
						i.putExtra("selected_mode", IDS.MODE_CONTACTS);
						startActivityForResult(i, MODIFY_CONTACTS);
					}				
					
					break;
				case R.id.textProfiles:
					
					if (KData.isPassword()) {
						
						runPasswordActivity(MENU_MANAGE_PROFILES_ID);
						
					} else {
						Intent i = new Intent(ICECardActivity.this, ProfilesActivity.class);
						// The current profile id is saved before the profiles screen opens, so
						// that onActivityResult reloads everything only when the id has changed.
						lastID = KData.mCurrentID;
						startActivityForResult(i, MANAGE_PROFILES);
					}				
					
					break;
				case R.id.textSettings:
					
					if (KData.isPassword()) {
						
						runPasswordActivity(MENU_SETTINGS_ID);
						
					} else {
						Intent i = new Intent(ICECardActivity.this, SettingsActivity.class);
						startActivityForResult(i, SETTINGS);			
					}						
					
					break;
				case R.id.textHelp:
					Intent i = new Intent(ICECardActivity.this, HelpActivity.class);
					startActivity(i);
					break;
				case R.id.textAbout:
					Intent i2 = new Intent(ICECardActivity.this, AboutActivity.class);
					startActivity(i2);
					break;
				
				}
				
				popupWindow.dismiss();
				
			}
		};
		
		textPersonal.setOnClickListener(listener);
		textContacts.setOnClickListener(listener);
		textSettings.setOnClickListener(listener);
		textProfiles.setOnClickListener(listener);
		textHelp.setOnClickListener(listener);
		textAbout.setOnClickListener(listener);
		
		// A touch outside the popup closes it and is consumed. Other touches return false and
		// reach the menu entries.
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				
				return false;
			}
			
		});
		
		// The y offset equals the bottom bar's height, so the popup sits just above the bar.
		int height = bottomBar.getHeight();
		
		float scale = getResources().getDisplayMetrics().density;
		System.out.println("scale " + scale);
		
		float content_height = findViewById(R.id.contentLayout).getHeight();
		
		// A fixed 251 multiplied by screen density is compared with the content area. For example,
		// density 2.0 gives 502 px against a 480 px content area, so on the personal tab, which
		// shows the extra contacts entry, the offset drops to 0 and the popup may overlap the bar.
		float menu_height = 251 * scale;
		System.out.println("Content height: " + content_height);
		System.out.println("Menu height: " + menu_height);
		if (menu_height > content_height && mTab == TAB_PERSONAL)
			height = 0;
		
		popupWindow.showAtLocation(bottomBar, Gravity.BOTTOM | Gravity.RIGHT, 0, height);		
				
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		menu.clear();
		
		switch (mTab) {
		
			case TAB_PERSONAL:
				menu.add(0, MENU_MODIFY_DATA_ID, 0, getResources().getString(R.string.menuModifyData));
				menu.add(0, MENU_MANAGE_CONTACTS_ID, 0, getResources().getString(R.string.menuManageContacts));
				break;
				
			case TAB_ALLERGIES:
				menu.add(0, MENU_MODIFY_ALLERGIES_ID, 0, getResources().getString(R.string.menuModifyAllergies));
				break;
				
			case TAB_DISEASE:
				menu.add(0, MENU_MODIFY_DISEASES_ID, 0, getResources().getString(R.string.menuModifyDiseases));
				break;
				
			case TAB_MEDICINES:
				menu.add(0, MENU_MODIFY_MEDICINES_ID, 0, getResources().getString(R.string.menuModifyMedicines));
				break;
				
			case TAB_ADDITIONAL:
				menu.add(0, MENU_MODIFY_ADDITIONAL_ID, 0, getResources().getString(R.string.menuModifyAdditionalData));
				break;				
		
		}
		
		// These four entries are added on every tab, after the tab-specific ones.
		menu.add(0, MENU_MANAGE_PROFILES_ID, 0, getResources().getString(R.string.menuManageProfiles));
		menu.add(0, MENU_SETTINGS_ID, 0, getResources().getString(R.string.menuSettings));
		menu.add(0, MENU_HELP_ID, 0, getResources().getString(R.string.menuHelp));
		menu.add(0, MENU_ABOUT_ID, 0, getResources().getString(R.string.menuAbout));
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	
		// Each gated action goes through runPasswordActivity with its own id; otherwise it starts
		// the target screen directly with the request code that onActivityResult expects.
		switch (item.getItemId()) {
		
		case MENU_MODIFY_DATA_ID:

			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MODIFY_DATA_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, ModifyDataActivity.class);
				startActivityForResult(i, MODIFY_DATA);			
			}

			
			break;
			
		case MENU_MANAGE_CONTACTS_ID:
			

			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MANAGE_CONTACTS_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select contacts window
				i.putExtra("selected_mode", IDS.MODE_CONTACTS);
				startActivityForResult(i, MODIFY_CONTACTS);
			}			
			
			break;		
			
		case MENU_MANAGE_PROFILES_ID:

			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MANAGE_PROFILES_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, ProfilesActivity.class);
				// The profile id is saved before opening profiles, just as in the popup path.
				lastID = KData.mCurrentID;
				startActivityForResult(i, MANAGE_PROFILES);
			}			
			
			break;	

		case MENU_MODIFY_DISEASES_ID:
			
			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MODIFY_DISEASES_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select DISEASES window
				i.putExtra("selected_mode", IDS.MODE_DISEASES);
				startActivityForResult(i, MODIFY_DISEASES);
			}						
			
			break;
			
		case MENU_MODIFY_ALLERGIES_ID:
			
			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MODIFY_ALLERGIES_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select ALLERGIES window
				i.putExtra("selected_mode", IDS.MODE_ALLERGIES);
				startActivityForResult(i, MODIFY_ALLERGIES);
			}									
			
			break;			
			
		case MENU_MODIFY_MEDICINES_ID:

			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MODIFY_MEDICINES_ID);
				
			} else {
			
				Intent i = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select MEDICINES window
				i.putExtra("selected_mode", IDS.MODE_MEDICINES);
				startActivityForResult(i, MODIFY_MEDICINES);
			}											
			
			break;
			
		case MENU_MODIFY_ADDITIONAL_ID:
			
			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_MODIFY_ADDITIONAL_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, AdditionalDataActivity.class);
				startActivityForResult(i, MODIFY_ADDITIONAL);		
			}								
			
			break;			
			
		case MENU_SETTINGS_ID:
			
			if (KData.isPassword()) {
				
				runPasswordActivity(MENU_SETTINGS_ID);
				
			} else {
				Intent i = new Intent(ICECardActivity.this, SettingsActivity.class);
				startActivityForResult(i, SETTINGS);			
			}						
			
			break;
			
			
		case MENU_HELP_ID:
			
			Intent i2 = new Intent(ICECardActivity.this, HelpActivity.class);
			startActivity(i2);
			
			break;

		case MENU_ABOUT_ID:
			
			Intent i3 = new Intent(ICECardActivity.this, AboutActivity.class);
			startActivity(i3);
			
			break;
		}

		// The result of the superclass call is returned even when the item was handled above.
		return super.onMenuItemSelected(featureId, item);
		
	}
	
	/**
	 * Request codes passed to startActivityForResult. Each screen has its own value, and PASSWORD
	 * (107) must not equal any other code or its replay branch would also fire.
	 */
	static final int MODIFY_DATA = 100;
	static final int MODIFY_CONTACTS = 101;
	static final int MODIFY_ALLERGIES = 102;
	static final int MODIFY_DISEASES = 103;
	static final int MODIFY_MEDICINES = 104;
	static final int MANAGE_PROFILES = 105;
	static final int MODIFY_ADDITIONAL = 106;
	static final int SETTINGS = 110;
	static final int PASSWORD = 107;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Except for PASSWORD, the branches below ignore resultCode, so even a cancelled edit
		// screen triggers a refresh.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == MODIFY_DATA) {
			
			// Personal data may have changed, so the profile object is fetched again before the
			// personal view is rebound.
			mProfile = KData.fetchCurrentProfile();
			updateLabels();
			
		}
		
		if (requestCode == MODIFY_CONTACTS) {
			
			updateContacts();
			
		}		
		
		if (requestCode == MODIFY_ALLERGIES) {
			
			updateAllergies();
			
		}
		
		if (requestCode == MODIFY_DISEASES) {
			
			updateDiseases();
			
		}	
		
		if (requestCode == MODIFY_MEDICINES) {

			updateMedicines();		
			
		}
		
		if (requestCode == MODIFY_ADDITIONAL) {
			
			// Additional data lives in mProfile.mUserData, so the profile must be refetched before
			// updateAdditionalData reads it.
			mProfile = KData.fetchCurrentProfile();
			updateAdditionalData();
			
		}		
		
		// A full reload happens only when the profiles screen changed KData.mCurrentID compared
		// with the lastID saved before it opened.
		if (requestCode == MANAGE_PROFILES && lastID != KData.mCurrentID) {
			
			mProfile = KData.fetchCurrentProfile();
			updateLabels();
			updateContacts();
			updateAllergies();
			updateDiseases();
			updateMedicines();
			updateAdditionalData();
			
		}
		
		if (requestCode == SETTINGS) {
			
			// After settings, every view is rebuilt from a freshly fetched profile.
			mProfile = KData.fetchCurrentProfile();
			// Update labels with title
			personalView.setProfile(mProfile);
			// Contacts
			updateContacts();
			// Diseases
			updateDiseases();
			// Allergies
			updateAllergies();
			// Medicines
			updateMedicines();
			// Additional data
			updateAdditionalData();
			
		}
		
		// After a successful password entry, the stored action is replayed with the same screen,
		// extras and request code as the unprotected path. A failed or cancelled entry does
		// nothing.
		if (requestCode == PASSWORD && resultCode == RESULT_OK) {
			
			
			switch (requestedAction) {
			
			case MENU_MODIFY_DATA_ID:
				Intent i = new Intent(ICECardActivity.this, ModifyDataActivity.class);
				startActivityForResult(i, MODIFY_DATA);
				break;
				
			case MENU_MODIFY_ALLERGIES_ID:
				Intent i2 = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select ALLERGIES window
				i2.putExtra("selected_mode", IDS.MODE_ALLERGIES);
				startActivityForResult(i2, MODIFY_ALLERGIES);
				break;	

			case MENU_MODIFY_MEDICINES_ID:
				Intent i3 = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select MEDICINES window
				i3.putExtra("selected_mode", IDS.MODE_MEDICINES);
				startActivityForResult(i3, MODIFY_MEDICINES);
				break;					
					
			case MENU_MODIFY_DISEASES_ID:
				Intent i4 = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select DISEASES window
				i4.putExtra("selected_mode", IDS.MODE_DISEASES);
				startActivityForResult(i4, MODIFY_DISEASES);
				break;				

			case MENU_MODIFY_ADDITIONAL_ID:
				Intent i5 = new Intent(ICECardActivity.this, AdditionalDataActivity.class);
				startActivityForResult(i5, MODIFY_ADDITIONAL);
				break;					
				
			case MENU_MANAGE_CONTACTS_ID:
				Intent i6 = new Intent(ICECardActivity.this, DatafieldModifyActivity.class);
				// Select contacts window
				i6.putExtra("selected_mode", IDS.MODE_CONTACTS);
				startActivityForResult(i6, MODIFY_CONTACTS);			
				break;	
				
			case MENU_MANAGE_PROFILES_ID:
				Intent i7 = new Intent(ICECardActivity.this, ProfilesActivity.class);
				// This replay path also saves lastID, so the MANAGE_PROFILES check works in the
				// same way.
				lastID = KData.mCurrentID;
				startActivityForResult(i7, MANAGE_PROFILES);
				break;	
				
			case MENU_SETTINGS_ID:
				Intent i8 = new Intent(ICECardActivity.this, SettingsActivity.class);
				startActivityForResult(i8, SETTINGS);			
				break;							
			
			}
		
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void onMainButtonClick(View v) {
		
		// Lists every profile as "name surname" in a picker. Tapping an entry makes it current and
		// refreshes all views; with no profiles, a toast is shown instead.
		Cursor c = KData.fetchAllProfiles();
		// The managed cursor is tied to the activity lifecycle; the deprecation warning is
		// suppressed for this call.
		this.startManagingCursor(c);
		
		if (c.getCount() > 0) {
			
			int curr = 0;
			// The array is sized from getCount(), and curr fills it in cursor order, so list index
			// i matches cursor row i.
			String array[] = new String[c.getCount()];
			
			while (c.moveToNext()) {
				
				array[curr] = c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("surname"));
				++curr;
				
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, array);   
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.labelProfileSelect)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// A fresh cursor is moved to the tapped index. This relies on the second query
					// returning rows in the same order as the first one, and the cursor is closed
					// by hand here because it is not managed.
					Cursor c = KData.fetchAllProfiles();
					c.moveToPosition(which);
	    			
	        		long id = c.getLong(c.getColumnIndex("_id"));

	        		// Picking the profile that is already current skips the reload.
	        		if (id != KData.mCurrentID) {
	        			
	        			KData.mCurrentID = id;
	        			mProfile = KData.fetchCurrentProfile();
		    			updateLabels();
		    			updateContacts();
		    			updateAllergies();
		    			updateDiseases();
		    			updateMedicines();
		    			updateAdditionalData();
	        			
	        		}
					
	        		c.close();
	        		dialog.dismiss();

				}});
			
			b.create().show();
			
		} else {
			Toast.makeText(this, R.string.msgNoProfiles, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Opens the dialer for a tapped contact. The id is the row id that SimpleCursorAdapter takes
	 * from the cursor, and fieldB is the column shown as the contact's note.
	 */
	OnItemClickListener itemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Cursor c = KData.fetchContact(id);
    		String phoneNum = "";
    		
    		if (c != null) {
    			phoneNum = c.getString(c.getColumnIndex("fieldB"));
    			c.close();
    		}    		

    		// Values shorter than two characters, including the empty default used when no row is
    		// found, are ignored.
    		if (phoneNum.length() > 1) {
    			
    			try {
    				
    				// ACTION_DIAL only fills in the number in the dialer and does not place a
    				// call. Failures such as a missing dialer are caught and logged.
    				Intent callIntent = new Intent(Intent.ACTION_DIAL);
    				callIntent.setData(Uri.parse("tel:" + phoneNum));
    				startActivity(callIntent);  
    				
    			} catch (Exception e) {
    				Log.e("ICECard", "Call error", e);
    			}
    			
    		}			
			
		}
		
	};
	
	/**
	 * Stores the language code in KData, applies it to the base context's resources, then resets
	 * the texts that were already drawn.
	 */
	private void setLocalization(String loc) {
		
		KData.setLocale(loc);
		
		Locale locale = new Locale(loc);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, 
		  getBaseContext().getResources().getDisplayMetrics());		
		
		
		// Views that already exist keep their old strings after updateConfiguration, so each label
		// is set again from resources.
		reloadLabels();
		updateMedicines();
		
	}
	
	/**
	 * Resets every static label and tab button text in the current language. The personal view
	 * reloads its own strings, and updateAdditionalData rewrites the YES/NO values.
	 */
	private void reloadLabels() {
		
		personalView.loadStrings();
		
		labelContacts.setText(getResources().getString(R.string.labelContacts));
		labelDiseases.setText(getResources().getString(R.string.labelDiseases));
		labelAllergies.setText(getResources().getString(R.string.labelAllergies));
		labelMedicines.setText(getResources().getString(R.string.labelMedicines));
		
	    labelSmoking.setText(R.string.labelSmoking);
	    labelAlcohol.setText(R.string.labelAlcohol);
	    labelImplants.setText(R.string.labelImplants);
	    labelTherapy.setText(R.string.labelLeczenie);
	    labelDonor.setText(R.string.labelPermissionToDonor);
	    labelUserData.setText(R.string.labelUserInfo);
		
		updateAdditionalData();
		
    	button1.setText(getResources().getString(R.string.labelPersonalData));
    	button2.setText(getResources().getString(R.string.labelDiseases));
    	button3.setText(getResources().getString(R.string.labelAllergies));
    	button4.setText(getResources().getString(R.string.labelMedicines));
    	button5.setText(getResources().getString(R.string.labelAdditionalData));
		
	}
	
	/**
	 * A positive KData.mCurrentID means a profile is already chosen. Otherwise the first row of
	 * all profiles becomes current and mProfile is filled straight from its columns. If there are
	 * no rows, mProfile stays null and mCurrentID is unchanged.
	 */
	private void loadProfile() {
		
		if (KData.mCurrentID > 0) {
		
			mProfile = KData.fetchCurrentProfile();
			
		} else {
			
			// No current profile yet: take the first one
			Cursor c = KData.fetchAllProfiles();
			this.startManagingCursor(c);
			
			if (c.moveToFirst()) {
				
				long id = c.getLong(c.getColumnIndex("_id"));
				KData.mCurrentID = id;
				mProfile = new KProfile(id);
				mProfile.mName = c.getString(c.getColumnIndex("name"));
				mProfile.mSurname = c.getString(c.getColumnIndex("surname"));
				mProfile.mBirthDate = c.getString(c.getColumnIndex("birthday"));
				mProfile.mWeight = c.getInt(c.getColumnIndex("weight"));
				mProfile.mHeight = c.getInt(c.getColumnIndex("height"));
				mProfile.mBloodType = c.getString(c.getColumnIndex("bloodtype"));
				mProfile.mPhotoPath = c.getString(c.getColumnIndex("photopath"));
				mProfile.mUserData = c.getString(c.getColumnIndex("user_string"));
			
			}

			
		}
		
	}
	
	private void updateLabels() {
		
		personalView.setProfile(mProfile);
		
	}
	
	/**
	 * A new cursor and adapter are built on each call. fieldA goes to the title view and fieldB to
	 * the note view, which is the same column itemListener dials.
	 */
	private void updateContacts() {
		
		if (mProfile != null) {
    		
			Cursor c = KData.fetchAllContacts(mProfile);
			this.startManagingCursor(c);		
			String[] from = new String[] {"fieldA", "fieldB"};
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.contacts_simple_item, c, from, new int[] {R.id.viewTitleCSI, R.id.viewNoteCSI});		
			listContacts.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
		}		
		
	}
	
	private void updateAllergies() {
		
		if (mProfile != null) {
    		
			Cursor c = KData.fetchAllAllergies(mProfile);
			this.startManagingCursor(c);		
			
			// The allergy list uses the shared DiseaseAllergyAdapter with its own row layout;
			// updateDiseases differs only in cursor, layout and target list.
			DiseaseAllergyAdapter adapter = new DiseaseAllergyAdapter(this, c, R.layout.allergy_list_item, false);
			listAllergies.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
		}		
		
	}

	private void updateDiseases() {
		
		if (mProfile != null) {
    		
			Cursor c = KData.fetchAllDiseases(mProfile);
			this.startManagingCursor(c);		
			
			DiseaseAllergyAdapter adapter = new DiseaseAllergyAdapter(this, c, R.layout.disease_list_item, false);
			listDiseases.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
		}		
		
	}

	private void updateMedicines() {
		
		if (mProfile != null) {
    		
			Cursor c = KData.fetchAllMedicines(mProfile);
			this.startManagingCursor(c);		
			
			
			// custom
			KMedicineAdapter adapter = new KMedicineAdapter(this, c);

			listMedicines.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
		}		
		
	}
	
	/**
	 * Finds the disease row that contains the tapped view, takes its row id and dials the doctor's
	 * number stored for it. A null or empty number does nothing.
	 */
	public void onDoctorPhoneClick(View v) {
		
		int pos = listDiseases.getPositionForView(v);
		
		long id = listDiseases.getItemIdAtPosition(pos);
		
		String phoneNum = KData.getDoctorsPhoneNum(id);
		
		if (TextUtils.isEmpty(phoneNum)) return;
		
		try {
			
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNum));
			startActivity(callIntent);  
			
		} catch (Exception e) {
			Log.e("ICECard", "Call error", e);
		}		
		
	}	
	
	/**
	 * Works like onDoctorPhoneClick, but resolves the row in the allergies list. It uses the same
	 * KData.getDoctorsPhoneNum lookup.
	 */
	public void onAllergyPhoneClick(View v) {
		
		int pos = listAllergies.getPositionForView(v);
		
		long id = listAllergies.getItemIdAtPosition(pos);
		
		String phoneNum = KData.getDoctorsPhoneNum(id);
		
		if (TextUtils.isEmpty(phoneNum)) return;
		
		try {
			
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNum));
			startActivity(callIntent);  
			
		} catch (Exception e) {
			Log.e("ICECard", "Call error", e);
		}		
		
	}	
	
	/**
	 * Finds the bar and tab controls, and wires their listeners.
	 */
	private void loadUIElements() {
		
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);
		
		bottomBar = (View) findViewById(R.id.linearBottomMain);
		
		buttonLang = (ImageButton) findViewById(R.id.buttonLang);
		buttonAlarm = (ImageButton) findViewById(R.id.buttonAlarmMain);
		switchLayout = (FrameLayout) findViewById(R.id.scrollMain);		
		
		buttonProfiles = (ImageButton) findViewById(R.id.buttonProfilesRed);
		buttonMenu = (ImageButton) findViewById(R.id.buttonMenu);
		
		// button1 starts selected, matching the initial mTab and the personal layout attached
		// below.
		button1.setSelected(true);
		
		button1.setOnClickListener(btnListener);
		button2.setOnClickListener(btnListener);
		button3.setOnClickListener(btnListener);
		button4.setOnClickListener(btnListener);
		button5.setOnClickListener(btnListener);
		
		buttonLang.setOnClickListener(secondListener);
		buttonAlarm.setOnClickListener(secondListener);
		buttonMenu.setOnClickListener(secondListener);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Passing switchLayout as parent with attachToRoot false gives each tab correct layout
		// params without attaching it. This is why the labels and lists below are looked up in
		// each layout rather than through the activity.
		personalLayout = inflater.inflate(R.layout.personal, switchLayout, false);
		chorobyLayout = inflater.inflate(R.layout.choroby, switchLayout, false);
		uczuleniaLayout = inflater.inflate(R.layout.uczulenia, switchLayout, false);
		lekarstwaLayout = inflater.inflate(R.layout.lekarstwa, switchLayout, false);
		additionalLayout = inflater.inflate(R.layout.main_additional, switchLayout, false);

		labelContacts = (TextView) personalLayout.findViewById(R.id.labelContacts);
		labelAllergies = (TextView) uczuleniaLayout.findViewById(R.id.labelUczulenia);
		labelDiseases = (TextView) chorobyLayout.findViewById(R.id.labelChoroby);
		labelMedicines = (TextView) lekarstwaLayout.findViewById(R.id.labelLekarstwa);
		
		labelSmoking = (TextView) additionalLayout.findViewById(R.id.labelSmoking_MA);
	    textSmoking = (TextView) additionalLayout.findViewById(R.id.textSmoking_MA);
	    labelAlcohol = (TextView) additionalLayout.findViewById(R.id.labelAlcohol_MA);
	    textAlcohol = (TextView) additionalLayout.findViewById(R.id.textAlcohol_MA);

	    labelImplants = (TextView) additionalLayout.findViewById(R.id.labelImplants_MA);
	    textImplants = (TextView) additionalLayout.findViewById(R.id.textImplants_MA);

	    labelTherapy = (TextView) additionalLayout.findViewById(R.id.labelTherapy_MA);
	    textTherapy = (TextView) additionalLayout.findViewById(R.id.textTherapy_MA);
	    
	    labelDonor = (TextView) additionalLayout.findViewById(R.id.labelDonor_MA);
	    textDonor = (TextView) additionalLayout.findViewById(R.id.textDonor_MA);
	    
	    labelUserData = (TextView) additionalLayout.findViewById(R.id.labelUserData_MA);
	    textUserData = (TextView) additionalLayout.findViewById(R.id.textUserData_MA);
	    
		listContacts = (ListView) personalLayout.findViewById(R.id.listViewContacts);
		listAllergies = (ListView) uczuleniaLayout.findViewById(R.id.listAllergies);
		listDiseases = (ListView) chorobyLayout.findViewById(R.id.listDiseases);
		listMedicines = (ListView) lekarstwaLayout.findViewById(R.id.listMedicines);
		
		// Only the contacts list gets a row click listener; disease and allergy rows use the
		// onDoctorPhoneClick and onAllergyPhoneClick handlers instead.
		listContacts.setOnItemClickListener(itemListener);
		
		personalView = (PersonalView) personalLayout.findViewById(R.id.personalView);

		// The personal tab is attached first, to match the initial mTab and button1 being selected.
		switchLayout.addView(personalLayout);
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
	}
	
	/**
	 * Parses the profile's packed user string into KUserData flags and writes YES or NO for each
	 * flag. The implant field shows the implant text instead of YES.
	 */
	private void updateAdditionalData() {
		
		if (mProfile != null) {
			
			KUserData data = KData.getUserDataFromString(mProfile.mUserData);
			
			if (data.isSmoking)
				textSmoking.setText(R.string.stringYES);
			else
				textSmoking.setText(R.string.stringNO);
			
			if (data.isAlcohol)
				textAlcohol.setText(R.string.stringYES);
			else
				textAlcohol.setText(R.string.stringNO);
			
			if (data.isImplant)
				textImplants.setText(data.implantString);
			else
				textImplants.setText(R.string.stringNO);
			
			if (data.isTherapy)
				textTherapy.setText(R.string.stringYES);
			else
				textTherapy.setText(R.string.stringNO);
			
			if (data.isDonor)
				textDonor.setText(R.string.stringYES);
			else
				textDonor.setText(R.string.stringNO);		
			
			if (data.isUserData) {
				textUserData.setText(data.userDataString);
			} else {
				// The user-data field is cleared rather than left alone, so text from a previously
				// shown profile does not remain.
				textUserData.setText(""); 
			}
			
		}
		
	}
	
	/**
	 * The action id must be stored before launching, because onActivityResult reads
	 * requestedAction to decide what to open after PASSWORD succeeds.
	 */
	private void runPasswordActivity(int callID) {
		
		Intent intent = new Intent(this, PasswordActivity.class);
		intent.putExtra("mode", IDS.PASS_MODE_PUT);
		requestedAction = callID;
		startActivityForResult(intent, PASSWORD);			
		
	}

	// key listeners and main menu buttons handling
	
	OnClickListener btnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// All buttons are cleared first, so exactly one ends up selected.
			button1.setSelected(false);
			button2.setSelected(false);
			button3.setSelected(false);
			button4.setSelected(false);
			button5.setSelected(false);
			
			switch (v.getId()) {
			case R.id.button1:
				button1.setSelected(true);
				// The frame is swapped only when the tab actually changes. Re-tapping the current
				// tab leaves the attached view in place.
				if (mTab != TAB_PERSONAL) {
					switchLayout.removeAllViews();
					switchLayout.addView(personalLayout);
				}
				mTab = TAB_PERSONAL;
				break;
				
			case R.id.button2:
				button2.setSelected(true);
				if (mTab != TAB_DISEASE) {
					switchLayout.removeAllViews();
					switchLayout.addView(chorobyLayout);
				}
				mTab = TAB_DISEASE;
				break;				
				
			case R.id.button3:
				button3.setSelected(true);
				if (mTab != TAB_ALLERGIES) {
					switchLayout.removeAllViews();
					switchLayout.addView(uczuleniaLayout);
				}
				mTab = TAB_ALLERGIES;
				break;				
				
			case R.id.button4:
				button4.setSelected(true);
				if (mTab != TAB_MEDICINES) {
					switchLayout.removeAllViews();
					switchLayout.addView(lekarstwaLayout);
				}
				mTab = TAB_MEDICINES;
				break;				
				
			case R.id.button5:
				button5.setSelected(true);
				if (mTab != TAB_ADDITIONAL) {
					switchLayout.removeAllViews();
					switchLayout.addView(additionalLayout);
				}
				mTab = TAB_ADDITIONAL;
				break;				
				
			}
			
		}
		
		
	};
	
	OnClickListener secondListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.buttonLang:

				// Positions in this list map to language codes in the if-chain below, so both must
				// keep the same order.
				String[] items = new String[] { "English", "Français", "Deutsch", "Español", "Português", "Русский", "Polski", "日本語"};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ICECardActivity.this,
						android.R.layout.simple_spinner_dropdown_item, items);
				
				AlertDialog.Builder b = new AlertDialog.Builder(ICECardActivity.this)
						.setTitle(R.string.labelLanguageSelect)
						.setAdapter(adapter,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										
										// Position 0 gives "en" through to 7 giving "ja". Any
										// other index applies nothing, but the dialog still
										// closes.
										if (which == 0) {
									
											setLocalization("en");
											
										} else if (which == 1) {
										
											setLocalization("fr");
											
										} else if (which == 2) {
										
											setLocalization("de");
											
										} else if (which == 3) {
										
											setLocalization("es");
											
										} else if (which == 4) {
										
											setLocalization("pt");
											
										} else if (which == 5) {
											
											setLocalization("ru");
											
										} else if (which == 6) {
											
											setLocalization("pl");
											
										} else if (which == 7) {
											
											setLocalization("ja");
											
										}
										
										dialog.dismiss();

									}
								});

				b.create().show();

				break;
				
			// Opens the SMS alert screen; this button is disabled in onCreate on devices without
			// telephony.
			case R.id.buttonAlarmMain:
				
				Intent i = new Intent(ICECardActivity.this, SMSActivity.class);
				startActivity(i);				
				
				break;
				
			case R.id.buttonMenu:
				
				// The popup is not shown while the keyguard is active, so the edit screens cannot
				// be reached from the lock screen.
				if (!isKeyguard()) {
					showPopupWindow();
				}
				
				break;
				
			}			
			
		}
		
		
	};
	
	/**
	 * Shows the tip dialog on demand with the same fragment tag that onCreate uses.
	 */
	public void showTipDialog() {
				
		TipDialog dialog = new TipDialog();
		dialog.show(getSupportFragmentManager(), "tip_dialog");
		
		
	}
	
	private boolean isKeyguard() {
	
        // inKeyguardRestrictedInputMode is true while the lock screen is showing; onBackPressed
        // and the menu button branch on it.
        KeyguardManager mKeyguardLock = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return mKeyguardLock.inKeyguardRestrictedInputMode();
    }	
	
	private boolean isServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Scans every running service, with no practical limit, and returns true on the first
	    // whose component class name equals serviceClass's name.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
