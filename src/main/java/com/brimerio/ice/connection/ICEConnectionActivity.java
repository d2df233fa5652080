/*
 * Lets the user pick a Bluetooth device, connect to it through BluetoothService, and exchange the
 * app's profile database with it as text. Paired devices are listed at start, discovered ones
 * through the broadcast receiver, and tapping an entry connects by the address taken from its
 * text. BluetoothService reports back through mHandler, which enables Send once connected and
 * appends incoming chunks to mOutStringBuffer until the closing "</ice>" tag enables Load. Load
 * parses that buffer in a background task and merges profiles, their contacts, allergies,
 * diseases, medicines and settings into KData. Send serializes KData to a cache file and streams
 * it line by line to the connection; one progressDialog is shared by searching, connecting,
 * sending and loading.
 */
package com.brimerio.ice.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimerio.ice.IDS;
import com.brimerio.ice.KData;
import com.brimerio.ice.KProfile;
import com.brimerio.ice.R;
import com.brimerio.ice.data.DoseData;
import com.brimerio.ice.data.FullProfile;
import com.brimerio.ice.data.XmlDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class ICEConnectionActivity extends Activity {
	/**
	 * Bundle keys read by mHandler: the connected device's name, and for toast messages an int
	 * passed as a string resource id.
	 */
	public static final String	DEVICE_NAME		= "device_name";
	public static final String	TOAST			= "toast";
	/**
	 * Collects the text read from the connection; created by setupService and replaced on the
	 * first read after a complete message.
	 */
	private StringBuffer		mOutStringBuffer;
	Button						buttonSearch;
	Button						buttonSend;
	Button						buttonLoad;
	Button						buttonDiscover;
	ListView					listPaired;
	ListView					listAvailable;
	TextView					textDeviceName;
	
	BluetoothAdapter			mBluetoothAdapter	= null;
	BluetoothService			mService			= null;
	private String				mConnectedDeviceName= "";
	/**
	 * Set once the buffer holds "</ice>", so the next read starts a new buffer instead of
	 * appending to the finished message.
	 */
	boolean						mReceivedData		= false;
	
	ProgressDialog				progressDialog		= null;
	ArrayAdapter<String>		mPairedAdapter		= null;
	ArrayAdapter<String>		mAvailableAdapter	= null;
	
	private AsyncSending		mAsyncSending		= null;
	private AsyncLoading		mAsyncLoading		= null;
	
	// Message types sent from the BluetoothService Handler
	public static final int	MESSAGE_STATE_CHANGE	= 1;
	public static final int	MESSAGE_READ			= 2;
	public static final int	MESSAGE_WRITE			= 3;
	public static final int	MESSAGE_DEVICE_NAME		= 4;
	public static final int	MESSAGE_TOAST			= 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_layout);
		buttonSearch = (Button) findViewById(R.id.buttonSearch);
		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonLoad = (Button) findViewById(R.id.buttonLoad);
		buttonDiscover = (Button) findViewById(R.id.buttonDiscover);
		
		listPaired = (ListView) findViewById(R.id.listPaired);
		listAvailable = (ListView) findViewById(R.id.listAvailable);
		textDeviceName = (TextView) findViewById(R.id.textDeviceName);
		
		buttonSearch.setOnClickListener(buttonListener);
		buttonSend.setOnClickListener(buttonListener);
		buttonLoad.setOnClickListener(buttonListener);
		buttonDiscover.setOnClickListener(buttonListener);
		
		progressDialog = new ProgressDialog(this);
		// Cancelling the dialog only hides it; discovery, connecting and running tasks carry on.
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
		
		// Send stays disabled until the handler sees the connected state, and Load until a full
		// message has arrived.
		buttonLoad.setEnabled(false);
		buttonSend.setEnabled(false);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the activity finishes before the receiver is registered, which is why
		// onDestroy checks the adapter before unregistering.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.msgBluetoothNotAvailable,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The same receiver handles both found devices and the end of discovery.
			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			registerReceiver(mReceiver, filter);
			filter = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, filter);
			
			// Entries are built as "name\naddress" so itemListener can cut the address from the
			// end of the text.
			mPairedAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
			mAvailableAdapter = new ArrayAdapter<String>(this,
					R.layout.device_name);
			
			listPaired.setAdapter(mPairedAdapter);
			listPaired.setOnItemClickListener(itemListener);
			listAvailable.setAdapter(mAvailableAdapter);
			listAvailable.setOnItemClickListener(itemListener);
			Set<BluetoothDevice> pairedDevs = mBluetoothAdapter
					.getBondedDevices();
			// The placeholder label stands in for an empty list; itemListener ignores taps on it.
			if (pairedDevs.size() > 0) {
				for (BluetoothDevice device : pairedDevs) {
					mPairedAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
			} else {
				mPairedAdapter.add(getString(R.string.labelNoDevices));
			}
			
			// The adapter was just created, so this always adds the placeholder until a discovery
			// fills the list.
			if (mAvailableAdapter.getCount() == 0) {
				String noDevs = getString(R.string.labelNoDevices);
				mAvailableAdapter.add(noDevs);
			}
		}
	}
	
	/**
	 * Shows the shared dialog, sends the database on a worker thread, then hides the dialog
	 * whether the task ends or is cancelled; no result is reported to the user.
	 */
	public class AsyncSending extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.msgSendingData));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread because it does file reading and blocking socket writes.
			saveAndSendData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		
		@Override
		protected void onCancelled() {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			super.onCancelled();
		}
	}
	
	/**
	 * Parses the received text as XML and, only when parsing returns 0, merges it into KData; the
	 * toast tells which case occurred.
	 */
	public class AsyncLoading extends AsyncTask<Void, Void, Void> {
		/**
		 * Result of parseXml, written in doInBackground and read in onPostExecute; 0 means the
		 * parse succeeded.
		 */
		int	mResult	= 0;
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.msgLoadingData));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			XmlDatabase xmlDatabase = new XmlDatabase(ICEConnectionActivity.this);
			// Takes a snapshot of the buffer as it stands when the task runs, encoded with the
			// platform default charset.
			ByteArrayInputStream is = new ByteArrayInputStream(mOutStringBuffer.toString().getBytes());
			mResult = xmlDatabase.parseXml(is);
			// On a non-zero result nothing is written to KData and only the failure toast is
			// shown.
			if (mResult == 0) {
				loadDatabase(xmlDatabase);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			
			if (mResult==0)
				Toast.makeText(ICEConnectionActivity.this, R.string.msgDataLoadOK, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(ICEConnectionActivity.this, R.string.msgDataLoadFail, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled load shows no toast.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		
		//***************************************************************
	    // Function for writing PROFILEDATA to KDATA
	    //***************************************************************
	    private void loadDatabase(XmlDatabase xmlDatabase) {
	    	// Each parsed profile is matched by name and surname: a match is overwritten field by
	    	// field, otherwise a new profile is created; photo and child records are then attached
	    	// by the resulting id.
	    	ArrayList<FullProfile>	profiles = xmlDatabase.getProfiles();
	    	if (profiles != null) {
	    		for (FullProfile fullProfile : profiles) {
	    			String userData = KData.formAdditionalDataString(fullProfile.getUserData());
	    			long profile_id = KData.findProfileByName(fullProfile.mName, fullProfile.mSurname);
	    			if (profile_id > 0) {
	    				KProfile p = new KProfile(profile_id);
	    				p.mName = fullProfile.mName;
	    				p.mSurname = fullProfile.mSurname;
	    				p.mBirthDate = fullProfile.mBirthDate;
	    				p.mWeight = fullProfile.mWeight;
	    				p.mHeight = fullProfile.mHeight;
	    				p.mBloodType = fullProfile.mBloodType;
	    				p.mUserData = userData;
	    				KData.updateProfile(p);
	    			} else {
	    				// New profiles get empty strings for the two fields the import does not
	    				// carry.
	    				profile_id = KData.createProfile(fullProfile.mName, fullProfile.mSurname, 
	    						fullProfile.mBirthDate, fullProfile.mWeight, fullProfile.mHeight, 
	    						fullProfile.mBloodType, "", userData, "");
	    			}
	    			// A failed create returns no positive id, and that profile's photo and child
	    			// records are then skipped.
	    			if (profile_id > 0) {
	    				// Set profile photo
	    				try {
	    					// Any exception while decoding or storing the photo, such as a null
	    					// mPhotoBase64, is caught so one bad photo does not stop the rest of
	    					// the import.
	    					byte[] imageData = Base64.decodeBase64(fullProfile.mPhotoBase64.getBytes());
	    					if (imageData != null) {
	    						KData.updateProfilePicturesData(imageData, profile_id);
	    					}
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    				// A profile object holding only the id is enough, since the process
	    				// methods use only mID.
	    				KProfile profile = new KProfile(profile_id);
	    				for(FullProfile.Dataset contact: fullProfile.contacts)
	    					processContact(contact, profile);
	    				for(FullProfile.Dataset allergy: fullProfile.allergies)
	    					processAllergy(allergy, profile);
	    				for(FullProfile.Dataset disease: fullProfile.diseases)
	    					processDisease(disease, profile);
	    				for(FullProfile.Dataset medicine: fullProfile.medicines)
	    					processMedicine(medicine, profile);
	    			}
	    		}
	    	}
	    	// Process settings data
	    	XmlDatabase.SettingsData settings = xmlDatabase.getSettingsData();
	    	// An empty imported password turns password protection off and leaves the stored
	    	// password as it was; a non-empty one turns it on and replaces it.
	    	boolean	isPass = false;
	    	if (settings.password.length() > 0)
	    		isPass = true;
	    	KData.setIsPassword(isPass);
	    	if (isPass)
	    		KData.setPassword(settings.password);
	    	KData.setShowNotificationIcon(settings.showIcon);
	    	// Manage notification icon
    		Intent i = new Intent();
    		// Setting the package keeps the start and stop requests inside this app.
    		i.setAction("com.brimerio.ice.ICEService");
    		i.setPackage(getPackageName());
    		if (settings.showIcon) {
    			startService(i);
    		} else {
    			stopService(i);
    		}	    	
	    	KData.setPhoneNumber(settings.alarmNumber);
	    	KData.setTextAlarm(settings.personalMessage);
	    	KData.setIsUseUSunits(settings.useUsUnits);
	    	KData.setIsAllowSMS(settings.sendPositionByRequest);
	    	
	    	// After the import the current profile is reset to the first one, since the previous
	    	// current profile may have changed.
	    	KData.setCurrentProfileToFirst();
	    }

	    //***************************************************************
	    // Process Contact data
	    //***************************************************************
	    private void processContact(FullProfile.Dataset contact, KProfile profile) {
	    	// Contacts are matched by name within the profile, so an imported name that already
	    	// exists updates that record instead of adding a second one.
	    	long id = KData.findContactByName(contact.fieldA, profile.mID);
	    	if (id > 0) {
	    		KData.updateContact(id, contact.fieldA, contact.fieldB);
	    	} else {
	    		KData.createContact(profile, contact.fieldA, contact.fieldB);
	    	}
	    }
	    
	    //***************************************************************
	    // Process Allergy data
	    //***************************************************************
	    private void processAllergy(FullProfile.Dataset allergy, KProfile profile) {
	    	// Same update-or-create rule as contacts, keyed by allergy name within the profile.
	    	long id = KData.findAllergyByName(allergy.fieldA, profile.mID);
	    	if (id > 0) {
	    		KData.updateAllergy(id, allergy.fieldA, allergy.fieldB, allergy.fieldC, allergy.fieldD);
	    	} else {
	    		KData.createAllergy(profile, allergy.fieldA, allergy.fieldB, allergy.fieldC, allergy.fieldD);
	    	}
	    }

	    //***************************************************************
	    // Process Medicine data
	    //***************************************************************
	    private void processMedicine(FullProfile.Dataset medicine, KProfile profile) {
	    	// The ailment named in fieldD is looked up within the profile and its id stored as a
	    	// decimal string, whatever the lookup returns when no ailment matches.
	    	long id = KData.findMedicineByName(medicine.fieldA, profile.mID);
	    	long data_id = KData.findAilmentByName(medicine.fieldD, profile.mID);
	    	if (id > 0) {
	    		KData.updateMedicine(id, medicine.fieldA, medicine.fieldB, medicine.fieldC,
	    				String.valueOf(data_id));
	    	} else {
	    		id = KData.createMedicine(profile, medicine.fieldA, medicine.fieldB, medicine.fieldC,
	    			String.valueOf(data_id));
	    	}
	    	// Doses are replaced wholesale: old ones are deleted, then every imported dose is
	    	// created, so an imported medicine with no doses ends up with none.
	    	if (id > 0) {
	    		// Delete old doses for this medicine and create new
	    		KData.deleteAllDosesForMed(id);
	    		for (DoseData data: medicine.mDoses) {
	    			KData.createDose(id, data.dose, data.type, data.day_part, data.time, data.daysInWeek);
	    		}
	    	}
	    }
	    
	    //***************************************************************
	    // Process Disease data
	    //***************************************************************
	    private void processDisease(FullProfile.Dataset disease, KProfile profile) {
	    	// Same update-or-create rule as contacts, keyed by disease name within the profile.
	    	long id = KData.findDiseaseByName(disease.fieldA, profile.mID);
	    	if (id > 0) {
	    		KData.updateDisease(id, disease.fieldA, disease.fieldB, disease.fieldC, disease.fieldD);
	    	} else {
	    		KData.createDisease(profile, disease.fieldA, disease.fieldB, disease.fieldC, disease.fieldD);
	    	}
	    }


	}
	
	/**
	 * Send and Load build a new task on each click, because an AsyncTask instance can be executed
	 * only once.
	 */
	View.OnClickListener	buttonListener	= new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													switch (v.getId()) {
														case R.id.buttonSearch: {
															doDiscovery();
															break;
														}
														case R.id.buttonSend: {
															mAsyncSending = new AsyncSending();
															mAsyncSending.execute();
															break;
														}
														case R.id.buttonLoad: {
															mAsyncLoading = new AsyncLoading();
															mAsyncLoading.execute();
															break;
														}
														case R.id.buttonDiscover:
															// Ensure this device is discoverable by others
															ensureDiscoverable();
															break;
													}
												}
											};
	
	@Override
	protected void onStart() {
		super.onStart();
		// If Bluetooth is off, enabling is requested and setupService runs later from
		// onActivityResult; otherwise the service is created only once.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(i, IDS.REQUEST_ENABLE_BLUETOOTH);
		} else if (mService == null) {
			setupService();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mService != null) {
			// Restart the service when it is in its idle state
			if (mService.getState() == 0) {
				mService.start();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mService != null)
			mService.stop();
		// Unfinished tasks are cancelled with interruption; their onCancelled hides the dialog.
		if ((mAsyncSending!=null)&&(!mAsyncSending.getStatus().equals(AsyncTask.Status.FINISHED))) {
			mAsyncSending.cancel(true);
		}
		if ((mAsyncLoading!=null)&&(!mAsyncLoading.getStatus().equals(AsyncTask.Status.FINISHED))) {
			mAsyncLoading.cancel(true);
		}
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.cancelDiscovery();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The receiver is only registered when Bluetooth is available
		if (mBluetoothAdapter != null)
			unregisterReceiver(mReceiver);
	}
	
	private AdapterView.OnItemClickListener	itemListener	= new AdapterView.OnItemClickListener() {
																@Override
																public void onItemClick(
																		AdapterView<?> arg0,
																		View v,
																		int arg2,
																		long arg3) {
																	// The 'no devices' entry names no device to connect to
																	if (((TextView) v).getText().toString()
																			.equals(getString(R.string.labelNoDevices)))
																		return;
																	// Discovery is stopped before connecting so the two
																	// do not run at the same time.
																	mBluetoothAdapter
																			.cancelDiscovery();
																	progressDialog
																			.setMessage(getString(R.string.msgConnecting));
																	progressDialog
																			.show();
																	// The entry text is "name\naddress", and a Bluetooth
																	// address written as six hex pairs with five colons
																	// is 17 characters, so the last 17 characters give
																	// the address.
																	String info = ((TextView) v)
																			.getText()
																			.toString();
																	String address = info
																			.substring(info
																					.length() - 17);
																	connectDevice(address);
																	
																}
															};
	
	private final BroadcastReceiver	mReceiver		= new BroadcastReceiver() {
														@Override
														public void onReceive(
																Context context,
																Intent intent) {
															String action = intent
																	.getAction();
															if (action
																	.equals(BluetoothDevice.ACTION_FOUND)) {
																BluetoothDevice device = intent
																		.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
																if (device
																		.getBondState() == BluetoothDevice.BOND_BONDED) {
																	return;
																}
																String address = device
																		.getAddress();
																// A device is added only if no existing entry
																// contains its address, so repeated found broadcasts
																// for one device give one entry.
																boolean add = true;
																for (int i = 0; i < mAvailableAdapter
																		.getCount(); i++) {
																	String info = mAvailableAdapter
																			.getItem(i);
																	if (info.contains(address)) {
																		add = false;
																		break;
																	}
																}
																if (add) {
																	mAvailableAdapter
																			.add(device
																					.getName()
																					+ "\n"
																					+ device.getAddress());
																}
															} else if (action
																	.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
																// Ends the search dialog that doDiscovery showed.
																if (progressDialog
																		.isShowing()) {
																	progressDialog
																			.dismiss();
																}
																// In case we still have no available devices show this info
																if (mAvailableAdapter.getCount()==0) {
																	String noDevs = getString(R.string.labelNoDevices);
																	mAvailableAdapter.add(noDevs);
																}
															}
														}
													};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case IDS.REQUEST_ENABLE_BLUETOOTH: {
				if (resultCode == Activity.RESULT_OK) {
					// The paired list is rebuilt after Bluetooth is turned on, then the service is
					// created; refusing to enable Bluetooth closes the activity.
					mPairedAdapter.clear();
					Set<BluetoothDevice> pairedDevs = mBluetoothAdapter
							.getBondedDevices();
					if (pairedDevs.size() > 0) {
						for (BluetoothDevice device : pairedDevs) {
							mPairedAdapter.add(device.getName() + "\n"
									+ device.getAddress());
						}
					} else {
						mPairedAdapter
								.add(getString(R.string.labelNoDevices));
					}
					setupService();
				} else {
					Toast.makeText(this, R.string.msgBluetoothNotEnabled,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * Clears the available list, placeholder included, and restarts discovery; the dialog stays up
	 * until the discovery-finished broadcast.
	 */
	private void doDiscovery() {
		progressDialog.setMessage(getString(R.string.msgSearchDevs));
		progressDialog.show();
		
		mAvailableAdapter.clear();
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		mBluetoothAdapter.startDiscovery();
	}
	
	private void ensureDiscoverable() {
		// Asks for discoverability only when the device is not already connectable and
		// discoverable.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			startActivity(intent);			
		}
	}

	private void connectDevice(String address) {
		System.out.println("Address: " + address);
		// The address comes from the list entry text; the service handles the connection and
		// reports progress through mHandler.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		System.out.println("Data: " + device.getName() + " "
				+ device.getAddress());
		mService.connect(device);
	}

	private void setupService() {
		// The service reports back through mHandler; the buffer is reset here, so this must run
		// before any read message arrives.
		mService = new BluetoothService(mHandler);
		mOutStringBuffer = new StringBuffer("");
	}
	
	private final Handler	mHandler	= new Handler() {
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
													case MESSAGE_STATE_CHANGE:
														// arg1 carries the service state: 3 connected
														// enables Send, 2 connecting changes nothing, and 1
														// or 0 hide the dialog and disable both buttons.
														switch (msg.arg1) {
															case 3:
																System.out.println("State connected");
																progressDialog.dismiss();
																buttonSend.setEnabled(true);
																break;
															case 2:
																System.out.println("State connecting");
																break;
															case 1:
															case 0:
																progressDialog.dismiss();
																textDeviceName.setText(R.string.labelNoDeviceConnected);
																buttonLoad.setEnabled(false);
																buttonSend.setEnabled(false);
																System.out.println("State none");
																break;
														}
														break;
													case MESSAGE_WRITE:
														System.out.println("Write");
														break;
													case MESSAGE_READ:
														// After a complete message, the first new chunk
														// discards the old text and disables Load until the
														// next end tag arrives.
														if (mReceivedData) {
															System.out.println("Clean buffer");
															mReceivedData = false;
															mOutStringBuffer = new StringBuffer("");
															buttonLoad.setEnabled(false);
														}
														// obj is a char array of which only the first arg1
														// characters are valid.
														char[] readBuf = (char[]) msg.obj;
														int bytes = msg.arg1;
														String readMessage = new String(readBuf, 0, bytes);
														mOutStringBuffer.append(readMessage);
														// The whole buffer is searched, so a tag split
														// across chunks, such as "</ic" followed by "e>", is
														// still detected once the second chunk is appended.
														if (mOutStringBuffer.indexOf("</ice>") >= 0) {
															buttonLoad.setEnabled(true);
															mReceivedData = true;
														}
														break;
													case MESSAGE_DEVICE_NAME:
														// save the connected device's name
														mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
														textDeviceName.setText(mConnectedDeviceName);
														break;
													case MESSAGE_TOAST:
														// The TOAST value is an int used as a string
														// resource id.
														Toast.makeText(getApplicationContext(), msg.getData().getInt(TOAST), Toast.LENGTH_SHORT).show();
														break;
												}
											}
										};
	
	private void saveAndSendData() {
		// The database is written to a file in the cache directory and sent only when
		// serialization returns 0.
		String cachefile = getCacheDir() + "/cache_sett";
		if (KData.serializeDatabase(cachefile, this) == 0 ) {
			BufferedReader br = null;
			try {
				FileInputStream fis = new FileInputStream(cachefile);
				// The file is read with the platform default charset.
				InputStreamReader isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				
				String writeData = null;
				String tempData;
				
				OutputStream	mOutStream = mService.getOutputStream();
				
				// With no output stream nothing is sent and no error reaches the user.
				if(mOutStream!=null) { 	      
					while ((tempData = br.readLine()) != null) {
						// readLine drops the line breaks, which text values may hold; each is sent again before the next line
						writeData = writeData == null ? tempData : "\n" + tempData;
						mOutStream.write(writeData.getBytes());
				  }
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed also when a write fails midway, as when the connection is lost
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
				}
			}
		  }
    }

}
