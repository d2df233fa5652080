/*
 * Shows the first profile's name and address as text, plus a map centred on that address with a
 * house marker. onCreate geocodes the address in an AsyncTask whose onPostExecute, on the UI
 * thread, stores the first match in addressPoint, sets found, zooms to level 17 and animates
 * there, or shows an error toast. KOverlay reads both fields on each draw. With no profile the
 * activity finishes at once.
 */
package com.brimerio.ice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class AddressViewMapActivity extends MapActivity 
{
	MapView 		mapView ;
	MapController	mapController ;

	/**
	 * Microdegree coordinates; 0,0 is a placeholder until geocoding succeeds.
	 */
	GeoPoint		addressPoint = new GeoPoint(0, 0) ;
	boolean			found = false ;
	
	TextView		textAddress ;

	
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.address_view_map) ;
		
		textAddress = (TextView) findViewById(R.id.textAddress) ;
		
		mapView 		= (MapView) findViewById(R.id.mapView) ;
		mapController	= mapView.getController() ;
		
		KOverlay overlay = new KOverlay(); 
		List<Overlay> listOfOverlays = mapView.getOverlays(); 
		listOfOverlays.add(overlay);
		
		KProfile profile = KData.fetchFirstProfile() ;
		if(profile != null)
		{
			// Three lines: the label, name and surname joined by a space, then the address.
			String text = getString(R.string.labelAddress)+"\n"+profile.mName+" "+profile.mSurname+"\n"+profile.mAddress ;
			textAddress.setText(text) ;
			
			final Geocoder geoCoder 	= new Geocoder(this);
			final String address = profile.mAddress ;
			// Geocoding runs off the UI thread; any failure only shows a message.
			new AsyncTask<Void, Void, List<Address>>()
			{
				// Lets onPostExecute tell a geocoder exception apart from an empty result.
				boolean failed = false ;

				@Override
				protected List<Address> doInBackground(Void... params)
				{
					try 
					{
						// At most two matches are requested; onPostExecute uses only the first.
						return geoCoder.getFromLocationName(address, 2) ;
					} 
					catch (Exception e) 
					{  	
						failed = true ;
						return null ;
					}
				}

				@Override
				protected void onPostExecute(List<Address> addresses)
				{
					if (failed)
						Toast.makeText(AddressViewMapActivity.this, R.string.errorGeocoderError, Toast.LENGTH_SHORT).show();
					else if (addresses != null && addresses.size() > 0)
					{
						// Latitude comes first, each scaled by a million and truncated, e.g.
						// 52.2297 becomes 52229700.
						addressPoint = new GeoPoint(
							(int) (addresses.get(0).getLatitude() * 1E6), 
							(int) (addresses.get(0).getLongitude() * 1E6));
						found = true ;

						mapController.setZoom(17);
						mapController.animateTo(addressPoint);
					}
					else
						Toast.makeText(AddressViewMapActivity.this, R.string.errorAddressNotFound, Toast.LENGTH_SHORT).show();
				}
			}.execute();

		}
		else
			finish() ;
		
	}
	
	protected boolean isRouteDisplayed() 
	{
		return false;
	}
	
	private class KOverlay extends Overlay
	{
		Bitmap 		homeBitmap 	= null ;
	
	    public KOverlay()
	    {
	    	homeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.house); 	        	
	    }
	
	    @Override 
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) { 
	        super.draw(canvas, mapView, shadow);
	        
	        Point screenPoint = new Point();	        
	        // Not drawn until geocoding found the address.
	        mapView.getProjection().toPixels(AddressViewMapActivity.this.addressPoint, screenPoint);
	        
			if(homeBitmap != null && found)
			{
				// Subtracting half the bitmap width and height centres the icon on the projected
				// point.
				canvas.drawBitmap(homeBitmap, screenPoint.x - (homeBitmap.getWidth() >> 1), screenPoint.y - (homeBitmap.getHeight() >> 1), null);	
			}
	    }
	}

}
