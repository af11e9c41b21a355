package com.cyberen.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyberen.core.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Thread to process mock location data and send back off one at a time
 * to the app for location testing.
 */
public class MockLocationProviderThread extends Thread {
	
	/** Tag name. */
	private static final String TAG = "MockLocationProviderThread";
	
	/** PROVIDER_NAME. */
	public static final String PROVIDER_NAME = "MockProvider_" + System.currentTimeMillis();
	
	/** Polling delay. */
	private long delay;
	
	/** Are we still running. */
	private boolean running = true;
	
	/** KML data. */
	private InputStream kmlInputStream;
	
	/** All points in the KML data. */
	private ArrayList<double[]> allPoints = new ArrayList<double[]>();
	
	/** Current point in the array. */
	private int currentPoint;
	
	/** Location manager. */
	private LocationManager locationManager;
	
	/** Is the thread finished ?*/
	public boolean finished;
	
	/** Is playback paused. */
	private boolean paused;
	
	/**
	 * Constructor.
	 * @param aContext activity context.
	 * @param kmlData kml data.
	 * @param pDelay polling delay.
	 */
	public MockLocationProviderThread(
			final Context aContext,
			final InputStream kmlData,
			final long pDelay ) {
		
		this.kmlInputStream = kmlData;
		this.delay = pDelay;

		// Adding test providers needs mock-location permission from the system; without it the
		// calls below throw.
		locationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);

		//Create Mock Provider.
		try {
			// Failures, for example an existing provider with this name, are ignored so that the
			// enable call can still run.
			locationManager.addTestProvider(PROVIDER_NAME,
					false, false, false, false, false,
					false, false, 0, 0);
		}catch(Exception e) {
		}
		locationManager.setTestProviderEnabled(PROVIDER_NAME, true);

		// The thread starts from inside the constructor, so run() may begin before any subclass
		// finishes constructing.
		start();
		
	}
	
	/**
	 * Accessor for paused.
	 * @return
	 */
	public boolean isPaused() {
		synchronized (this) {
			return this.paused;
		}
	}
	
	/**
	 * Kill thread.
	 */
	public void kill() {
		synchronized (this) {
			// The flag is read by the parser callbacks and the playback loop, which then stop.
			if (running) this.running = false;
		}
		synchronized (this) {
			if (!this.finished) {
				try {
					// Wakes the playback loop from its wait(delay) so it sees the stop flag at
					// once.
					this.notifyAll();
				} catch (Exception e) {}
				try {
					// Thread.sleep is static, so this pauses the calling thread for 100 ms while
					// it still holds the monitor.
					this.sleep(100);
				} catch (Exception e) {}
			}
		}
		
		//Disable mock provider.
		locationManager.setTestProviderEnabled(PROVIDER_NAME, false);
        // The provider is removed whether or not run() has finished, so a last
        // setTestProviderLocation may fail.
        locationManager.removeTestProvider(PROVIDER_NAME);
        
	}

	class MockKmlHandler extends DefaultHandler {
		/** In point element. */
		boolean inPoint = false;
		/** Coordinate buffer. */
		StringBuffer coordBuf = new StringBuffer();

		/**
		 * Never resolve external entities.
		 */
		public InputSource resolveEntity(String publicId, String systemId) {
			// An empty source means DTD or entity references are never fetched from outside.
			return new InputSource(new StringReader(""));
		}

		/**
		 * characters.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);

			if (inPoint) {
				if (coordBuf == null) coordBuf = new StringBuffer();
				coordBuf.append(ch, start, length);
			}
			
			//Stop if kill request from outside.
			synchronized (this) {
				if (!running) endDocument();
			}
			
		}

		/**
		 * endElement.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			//Process coordinates
			if (inPoint && coordBuf != null) {
				// Buffers of 10 characters or fewer are ignored as blank or whitespace.
				if (coordBuf.length() > 10) {
					//Process
					String coordStr = null;
					try {
						coordStr = coordBuf.toString();
						// KML stores longitude first; only the first longitude,latitude pair is
						// used, and points are stored as {lat, lng}.
						String[] coords = coordStr.split(",");
						double longitude = Double.parseDouble(coords[0]);
						allPoints.add(new double[] { Double.parseDouble(coords[1]),longitude });
					}catch(Exception e) {
						Log.e(TAG, "Failed to parce coordinate" + coordStr + ": " + e.getMessage(),e);
						throw new  RuntimeException(e);
					}
				}
			}
			
			//Stop parsing if kill request from outside.
			synchronized (this) {
				// Throwing is the only way to abort SAXParser.parse early; run() catches it.
				if (!running) throw new SAXException("Early terminate parsing");
			}
			
			// Cleared after every end tag, so text from a later element is never added to an
			// earlier coordinate.
			coordBuf = null;
		}

		/**
		 * startElement.
		 */
		public void startElement(String uri, String localName, String qName, Attributes arg3) throws SAXException {
			super.startElement(uri, localName, qName, arg3);
  			// Any element starts or ends point capture, so only text directly inside a coordinates
  			// element is collected.
  			inPoint = "coordinates".equalsIgnoreCase((localName == null || localName.length() == 0) ? qName : localName);
		}
		
	}

	/**
	 * Utility Pause.
	 */
	public void locationPause(){
		Log.i(TAG,"Paused");
		synchronized (this) {
			this.paused = true;
		}
	}

	/**
	 * Utility Play.
	 */
	public void locationPlay(){
		Log.i(TAG,"Play");
		synchronized (this) {
			this.paused = false;
		}
	}

	/**
	 * Utility Reset.
	 */
	public void locationReset(){
		Log.i(TAG,"Reset");
		synchronized (this) {
			this.currentPoint = 0;
		}
	}

	public void run() {

		//Load KML Data
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser saxParser = factory.newSAXParser();
			// A parse failure is only logged; whatever points were read before it are still played
			// back.
			saxParser.parse(kmlInputStream, new MockKmlHandler());
		} catch (Throwable t) {
			Log.e(TAG, "Mock location provider failed: " + t.getMessage(),t);
		} finally {
			try {
				kmlInputStream.close();
			} catch (Exception e) {
			}
		}

		//Inject location updates to notify listeners.
		boolean isPaused = false;
		int currentPt = 0;
		boolean runCycle = true;
		// The loop ends only through kill(); if no points were parsed, nothing is sent.
		while (true) {

			//Determine run state changes
			synchronized (this) {
				runCycle = running;
				// Taken under the lock so that a reset from another thread takes effect on the
				// next cycle.
				currentPt = currentPoint;
				isPaused = paused;
			}

			//Test if runCycle kill request.
			if (!runCycle) {
				synchronized (this) {
					running = false;
				}
				break;
			}

			//Set current position.
			if (!isPaused && !allPoints.isEmpty()) {

				//Get current point.
				final double[] currPt = allPoints.get(currentPt);

	            final Location location = new Location(PROVIDER_NAME);
	            location.setLatitude(currPt[0]);
	            location.setLongitude(currPt[1]);
	            location.setTime(System.currentTimeMillis());
	            locationManager.setTestProviderLocation(
	                    PROVIDER_NAME,
	                    location);

	            //increment locations.
				currentPoint++;

	            //increment location index for next location.
	            if (allPoints.size() <= currentPoint)currentPoint = 0;

			}

            //Sleep a bit .
            synchronized (this) {
            	try {
            		// Uses wait and not sleep so that kill() can wake the thread early through
            		// notifyAll.
            		wait(delay);
            	}catch(Exception e) {
            	}
    		}

		}

		//Mark thread as finished.
		synchronized (this) {
			finished = true;
		}

	}

}
