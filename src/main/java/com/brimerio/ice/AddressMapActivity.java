/*
 * Shows a map with a house marker at a geocoded or tapped position. onCreate adds a KOverlay and,
 * when the "address" extra is non-empty, starts AsyngGeo. That task geocodes in the background and
 * writes addressPoint and posFinded; onPostExecute then zooms and centres the map, and the overlay
 * reads both fields on each draw. A tap replaces both fields and forces a redraw.
 */
package com.brimerio.ice;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class AddressMapActivity extends MapActivity {
	MapView 		mapView ;
	MapController	mapController ;
	String			mAddress = "" ;
	
	/**
	 * Coordinates in microdegrees; 0,0 is only a placeholder until a position is found.
	 */
	GeoPoint		addressPoint = new GeoPoint(0, 0) ;
	/**
	 * Gates marker drawing in KOverlay; set by a successful geocode or by any tap.
	 */
	boolean			posFinded	= false ;
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
        setContentView(R.layout.map_layout);
        
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
        
        mapController = mapView.getController();
        mapController.setZoom(10); // Zoom 1 is world view			
				
		KOverlay overlay = new KOverlay(); 
		List<Overlay> listOfOverlays = mapView.getOverlays(); 
		listOfOverlays.add(overlay);
				
		Bundle extras = getIntent().getExtras();
        
        if(extras!=null)
        {
        	mAddress =  extras.getString("address");
        	
        	// An empty address skips geocoding, so the map keeps its default view with no marker
        	// until a tap.
        	if(mAddress.length()>0)
        	{
        		new AsyngGeo().execute();
        	}
        	
        }
		
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onBackPressed() 
	{
		System.out.println(addressPoint.getLongitudeE6()+","+addressPoint.getLatitudeE6());
		
		super.onBackPressed();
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
            
            if(AddressMapActivity.this.posFinded)
            {
        		System.out.println("Position finded!");
        		
	            Point screenPoint = new Point();	        
	            mapView.getProjection().toPixels(AddressMapActivity.this.addressPoint, screenPoint);
	            
				if(homeBitmap != null)
				{
					// Shifting by half the bitmap size centres it on the point: a 64x64 bitmap at
					// screen point (200, 300) is drawn from (168, 268).
					canvas.drawBitmap(homeBitmap, screenPoint.x - (homeBitmap.getWidth() >> 1), screenPoint.y - (homeBitmap.getHeight() >> 1), null);	
				}
            }
            
    		System.out.println(AddressMapActivity.this.addressPoint.getLongitudeE6()+","+AddressMapActivity.this.addressPoint.getLatitudeE6());
    			            
        }
        
        @Override
        public boolean onTap(GeoPoint p, MapView mv)
        {


        	System.out.println("TAP!");
        	
            // The tapped point replaces any geocoded one, and invalidate makes draw place the
            // marker there.
            AddressMapActivity.this.addressPoint = p;
            AddressMapActivity.this.posFinded	= true ;
            
            mv.invalidate();

        	return super.onTap(p, mv);
        }	
	}

	


	private class AsyngGeo extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Created with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog	progress = new ProgressDialog(AddressMapActivity.this) ;
		boolean			geoError = false ;
		
		public AsyngGeo()
		{
		
		}
		@Override
		protected void onPreExecute()
		{
			progress.setMessage(getString(R.string.messageWait));
			progress.show();
	     }
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			 Geocoder geoCoder = new Geocoder(AddressMapActivity.this);
				
			 try 
			 {
				 // At most two matches are requested and only the first is used.
				 List<Address> addresses = geoCoder.getFromLocationName(AddressMapActivity.this.mAddress, 2);
				 if (addresses != null && addresses.size() > 0)
				 {
					 // GeoPoint takes latitude first, both scaled by a million and truncated:
					 // 52.2297 becomes 52229700.
					 AddressMapActivity.this.addressPoint = new GeoPoint(
							 (int) (addresses.get(0).getLatitude() * 1E6), 
							 (int) (addresses.get(0).getLongitude() * 1E6));
		
					 AddressMapActivity.this.posFinded 	= true ;	 
				 }
				 
			 }
			 catch(Exception e)
			 {
				 // Separates a thrown error from an empty result, so onPostExecute can pick the
				 // right message.
				 geoError = true ;
			 }
			 
			return null;
		 }
		
	     @Override
	     protected void onPostExecute(Void result) 
	     {
	    	if (progress != null && progress.isShowing())
	    	{
				progress.dismiss();
			}			 
	    	 
	    	if(AddressMapActivity.this.posFinded == false)
	    	{
	    		// posFinded is still false here either after an exception or when no match was
	    		// returned.
	    		Toast.makeText(AddressMapActivity.this, geoError ? getString(R.string.errorGeocoderError) : "Address not found", Toast.LENGTH_SHORT).show();
	    	}
	    	else
	    	{
	    		// The controller is driven on the UI thread, once the background look-up is done.
	    		mapController.setZoom(17);
	    		mapController.animateTo(addressPoint);
	    	}
	    	
	    	// Redraws in both cases so the overlay reflects the current posFinded.
	    	mapView.invalidate();
	     }
	}	
}
