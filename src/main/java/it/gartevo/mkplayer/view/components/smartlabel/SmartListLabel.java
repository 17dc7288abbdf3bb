package it.gartevo.mkplayer.view.components.smartlabel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A label that performs, on click, an activity showing selected values using formatting set beforehand
 * */
public class SmartListLabel extends TextView implements OnClickListener {
	
	private final String mTAG = SmartListLabel.class.getSimpleName();
	
	/**
	 * Shared by every label for the life of the process. An entry stays until ClearValues or
	 * releaseValues removes it, and all access is synchronized on this map.
	 */
	private static final Map<String, List<String>> VALUES = 
			new HashMap<String, List<String>>();
	
	Context mContext;

	private int mTitleResourceId = -1;
	private String mValuesId, mDefaultValuesId;
	private int mMaxEntriesTitle = 10;
	
	
	public SmartListLabel(Context context) {
		this(context, null);
	}

	public SmartListLabel(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public SmartListLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//Setting on click
		if(!isInEditMode())
		{
			mContext = context;
			this.setOnClickListener(this);
		}
	}
	
	/**
	* Set items, they will allocated as long as execution lives.
	 * @param pId Code to access to data for further use
	 * @param pValues String list containing items
	 * @param pDefaultValues Default values, may be null
	 * */
	private void setValues(String pId, String[] pValues, String[] pDefaultValues){
		mValuesId = pId;
		_doSetValues(pId, pValues);
		if(pDefaultValues != null)
		{
			// Defaults live under a derived key: "genres" becomes "genres_DEFAULT".
			mDefaultValuesId = BuildDefaultValuesId(pId);
			_doSetValues(mDefaultValuesId, pDefaultValues);
		}
	}
	
	/**
	 * Holds the values in this activity, must be set before launching different activity
	 * @param pId Identifier for retrieving values
	 * @param pValues Values to list
	 * */
	private void _doSetValues(String pId, String[] pValues)
	{
		synchronized (VALUES) 
		{
			// pValues must not be null. The copy decouples the map from the caller's array, and a
			// second put under the same id replaces the earlier list.
			VALUES.put(pId, new ArrayList<String>(Arrays.asList(pValues)));					
		}
	}
	
	private String[] _doGetValues(String pId)
	{
		String[] values = null;
		synchronized (VALUES) 
		{
			if(VALUES.containsKey(pId))
			{
				List<String> vals = VALUES.get(pId);
				// Returns null when the id is unknown.
				values = vals == null ? new String[]{} : vals.toArray(new String[vals.size()]);
			}
		}
		return values;
	}
	
	/**
	* Gets a string formed by passed params and returns a formatted string separating values with a comma
	 * @param pLabel Title to show for the list
	 * @param pValues Values of the items in the list
	 * @param pMax Maximum number of displayed items
	 * */
	public static final String FormatLabel(String pLabel, String[] pValues, int pMax)
	{
		final StringBuilder valuesBuilder = new StringBuilder();
		if(pValues.length > 0)
		{
			valuesBuilder.append(pValues[0]);
			// At most pMax items are joined, but the first is added even when pMax is below 1.
			// Example: pMax 2 and {"a","b","c"} give "Title: a, b"; an empty array gives "Title:
			// ".
			for(int i = 1; i < Math.min(pMax, pValues.length); i++)						
					valuesBuilder.append(", ").append(pValues[i]);
		}
		return String.format("%s: %s", pLabel, valuesBuilder.toString());
	}
	
	/**
	 * Builds ID for default values using passed ID
	 * @param pValuesId Values ID
	 * @return ID for default values
	 * */
	public static final String BuildDefaultValuesId(String pValuesId)
	{
		return String.format("%s_DEFAULT", pValuesId);
	}
	
	/**
	* Get values contained with the specifyed ID
	 * @param pId Identifier for holded items
	 * @return Values holded with the correspondig ID
	 * */
	public static final List<String> GetValues(String pId)
	{
		synchronized (VALUES) 
		{
			// Returns the stored list itself, so changes made through it are seen by every reader
			// of this id.
			return VALUES.containsKey(pId) ? VALUES.get(pId) : null;
		}
	}
	
	/**
	* Clear a list of items identified by passed identifier
	 * @param pId Identifier for holded items
	 * @return Removed items
	 * */
	public static final List<String> ClearValues(String pId)
	{
		List<String> removed = null;
		synchronized (VALUES) 
		{
			if(VALUES.containsKey(pId))
				removed = VALUES.remove(pId);
		}
		return removed;
	}
	
	@Override
	public void onClick(View v) {
		// Only ids are passed to the activity, which reads the values from the static map. They
		// must be set, and not yet released, before the click.
		final Intent i = new Intent(mContext, SmartListLabelActivity.class);
		final Bundle extras = new Bundle();
		extras.putString("values_id", mValuesId);
		if(mDefaultValuesId != null)
			extras.putString("defaults_id", mDefaultValuesId);
		// -1 marks "no title".
		if(mTitleResourceId != -1){
			extras.putInt("title_id", mTitleResourceId);
		}
		i.putExtras(extras);
		mContext.startActivity(i);
	}
	
	/**Calling this method on view changed from user side will let properly release values
	 * associated with this view*/
	public void releaseValues(){
		ClearValues(mValuesId);
		if(mDefaultValuesId != null)
			ClearValues(mDefaultValuesId);
	}
	
	/**
	* Gets values associated to this label
	 * @return List of currently holded values
	 * */
	public String[] getValues()
	{
		return mValuesId == null ? null : _doGetValues(mValuesId);
	}
	
	/**
	 * Sets title to apply prefixed to the values string 
	 * @param pTitleResourceId Resource ID of string to use as title
	 * */
	public void setTitleResourceId(int pTitleResourceId)
	{
		mTitleResourceId = pTitleResourceId;
	}
	
	/**
	* Apply changes updating label's text
	 * */
	public void updateLabel()
	{
		// Values must already be set under mValuesId, since FormatLabel reads the array's length.
		if(mTitleResourceId != -1)
			setText(FormatLabel(mContext.getResources().getString(mTitleResourceId), getValues(), mMaxEntriesTitle));
	}
	
	/**
	* Apply settings from configuration object
	 * @param pConfig Object which aggragates settinks
	 * */
	public void setConfiguration(SmartConfiguration pConfig) {
		setValues(pConfig.getValuesId(), pConfig.getValues(), pConfig.getDefaultValues());
		setTitleResourceId(pConfig.getTitleResourceId());
	}
	
	/**
	* Interface used for initializing an instance of SmartListLabel
	 * */
	public interface SmartConfiguration
	{
		/**
		* Values' ID
		 * @return Values' ID
		 * */
		public String getValuesId();
		/**
		* Current values to hold
		 * @return Values to hold
		 * */
		public String[] getValues();
		/**
		* Default values
		 * @return Default values
		 * */
		public String[] getDefaultValues();
		/**
		* Ttile's resource ID
		 * @return Title's resource ID
		 * */
		public int getTitleResourceId();
	}
}
