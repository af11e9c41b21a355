package com.zalralor.models;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Parse the results of a POST Checkin to badges
 * 
 * Response will be set of values representing scores and/or badges
 * as well as a generic "message" and possible error.
 * 
 * <pre>
 * 'badges' => [
 *            'id' => 2,
 *            'name' => "Badge Name",
 *            'description' => "Badge description here.",
 *            'icon' => '&lt;image url&gt;'
 * 'scores' => [
 *            'points' => 5,
 *            'message' => '+5 points for below.',
 *            'icon' => '&lt;image url&gt;'
 *            ]
 * 'message' => 'Badge earned!'
 * 'error' => 'Whatever this error is, if applicable.'
 * </pre>
 * 
 */
public class CheckinModel implements Serializable {

	/**
	 * The attributes in this class define the keys of the response.
	 * 
	 * There are two arrays one for each of the two supported sections.
	 * @attribute badgeKeys
	 * @attribute scoreKeys
	 * 
	 * @attribute scores the parsed scores
	 * @attribute badges the parsed badges
	 * @attribute message
	 * @attribute error
	 * 
	 */
	public static final String TAG = CheckinModel.class.getName();
	/**
	 * Each section is parsed independently, so a missing badges, scores, message or error section
	 * leaves that part empty or null without failing the rest.
	 */
	private static final long serialVersionUID = 1L;
    
    public static final String BADGES = "badges";
    public static final String SCORES = "scores";
    public static final String MESSAGE = "message";
    public static final String ERROR = "error";
    
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ICON = "icon";
    
    public static final String POINTS = "points";
	
    /**
     * Order defines column order in each badge DataRow.
     */
    private String[] badgeKeys = { ID, NAME, DESCRIPTION, ICON };
	private String[] scoreKeys = { POINTS, MESSAGE, ICON };
	
	private ArrayList<DataRow> scores = new ArrayList<DataRow>();
	private ArrayList<DataRow> badges = new ArrayList<DataRow>();
	private String message;
	private String error;
	

	@SuppressWarnings("unchecked")
	public CheckinModel(InputStream is) throws IOException {
		
		AbstractReader reader;
		reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(is);
		
		// get badges
		Vector<PlistProperties> dataRows;
		// Any failure, including a wrong type, is swallowed and leaves badges empty; rows added
		// before the failure stay.
		try {
			dataRows = (Vector<PlistProperties>) props.getPropertyRecursive(BADGES);
			setBadges(dataRows);
		} catch (Exception e) { /* don't really care */}
		
		// get scores
		try {
			dataRows = (Vector<PlistProperties>) props.getPropertyRecursive(SCORES);
			setScores(dataRows);
		} catch (Exception e) { /* don't really care */}
		
		// get message & error
		try {
			// If MESSAGE is missing, error is never read either and both remain null.
			message = (String) props.getProperty(MESSAGE);
			error = (String) props.getProperty(ERROR);
		} catch (Exception e) { /* left null if missing */ }
		
	}
	
	/**
	 * Parse all the "scores" data for this checkin.
	 * Stored the scores as data rows with the keys
	 * given in scoreKeys[] array.
	 * 
	 * @param dataRows the data to be parsed
	 */
	private void setScores(Vector<PlistProperties> dataRows) {
		
		DataRow data;
		for (int i=0; i<dataRows.size(); i++) {
			data = new DataRow();
			data.values = new String[scoreKeys.length];
			data.keys = new String[scoreKeys.length];
			// A missing key is logged and leaves that value null, not "", unlike CategoriesModel.
			for (int k=0; k<scoreKeys.length; k++) {
				data.keys[k] = scoreKeys[k];
				try {
					// A non-String value throws ClassCastException, which escapes to the
					// constructor's catch and stops parsing the remaining scores.
					data.values[k] = (String) dataRows.get(i).getProperty(scoreKeys[k]);
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			
			scores.add(data);
		}
		
	}
	
	/**
	 * Parse all the "badges" data for this checkin.
	 * Stored the badges as data rows with the keys
	 * given in badgeKeys[] array.
	 * 
	 * @param dataRows the data to be parsed.
	 */
	private void setBadges(Vector<PlistProperties> dataRows) {
		
		DataRow data;
		for (int i=0; i<dataRows.size(); i++) {
			data = new DataRow();
			data.values = new String[badgeKeys.length];
			data.keys = new String[badgeKeys.length];
			for (int k=0; k<badgeKeys.length; k++) {
				data.keys[k] = badgeKeys[k];
				try {
					// A missing key is logged and leaves that value null.
					data.values[k] = (String) dataRows.get(i).getProperty(badgeKeys[k]);
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			
			badges.add(data);
		}
		
	}
	
	/**
	 * Get the parsed "scores" data.
	 * 
	 * @return ArrayList<DataRow> the score total and message
	 */
	public ArrayList<DataRow> getScores() {
		return scores;
	}
	
	/**
	 * Get the parsed "badges" data.
	 * 
	 * @return an ArrayList<DataRow> of "badges" object 
	 */
	public ArrayList<DataRow> getBadges() {
		return badges;
	}
	
	/**
	 * Get the "message" data.
	 * 
	 * @return the "message" value or null
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * The error result.
	 * 
	 * @return the "error" value or null
	 */
	public String getError() {
		return error;
	}
	
}
