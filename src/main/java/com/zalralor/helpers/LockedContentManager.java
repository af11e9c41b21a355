package com.zalralor.helpers;

import android.content.Context;

import com.zalralor.constants.AppSections;
import com.zalralor.models.LegacyLockedContentModel;
import com.zalralor.models.LockedContentModel;

import java.util.HashMap;

/**
 * Lazily created singleton that keeps per-item, group, in-app purchase and viewed states in one
 * serialized model stored in a file named from the band id.
 */
public class LockedContentManager
{
	public static final String TAG = LockedContentManager.class.getName();

	private static LockedContentManager lockedMan;

	private LockedContentModel lockModel;
	private FileSystemAccessor files = FileSystemAccessor.getInstance();
	private Context context = AppContext.get();
	private String bandId;
	private String lockedContentFile;
	private String GROUP = "Group";
	
	private LockedContentManager()
	{
		final ConfigurationManager confMan = ConfigurationManager.getConfig(context);		
		bandId = confMan.getBandId();
		
		StringBuffer sb = new StringBuffer(bandId);
		sb.append("lf237459283");
		lockedContentFile = sb.toString();
		
		Object file = files.getReadFileToObject(context, lockedContentFile);
		if(file != null)
		{
			lockModel = (LockedContentModel) file;
		}
		else
		{
			lockModel = new LockedContentModel();
		}
		
		// Legacy data is merged into the model on every construction; each legacy file is deleted
		// after it is read.
		updateFromLegacy();
	}
	
	public static LockedContentManager getInstance()
	{
		if(lockedMan == null)
		{
			try
			{
				// If construction throws, the error is logged, null is returned and the next call
				// tries again.
				lockedMan = new LockedContentManager();
			}catch(Exception e)
			{
				Logger.loge(TAG, e.getMessage());
			}
		}
		return lockedMan;
	}
	
	private void updateFromLegacy()
	{
		boolean updateLockModel = false;
		LegacyLockedContentModel legacyLockModel;
		StringBuffer sb = new StringBuffer(bandId);
		sb.append("vlf237459283");
		
		Object file = files.getReadFileToObject(context, sb.toString());
		if(file != null)
		{
			legacyLockModel = (LegacyLockedContentModel) file;
			final HashMap<Long, Integer> legacyLockedContent = legacyLockModel.getItemMap();
			// Legacy ids become keys such as section_id, so the merged entries match the keys
			// built by getItemKey.
			if(legacyLockedContent.size() > 0)
			{			
				for(Long key : legacyLockedContent.keySet())
				{				
					lockModel.put(getItemKey(AppSections.VIDEOS, Long.toString(key)), legacyLockedContent.get(key));
				}
				updateLockModel = true;
			}
		}
		
		context.deleteFile(sb.toString());
		
		// MUSIC
		sb = new StringBuffer(bandId);
		sb.append("mlf237459283");
		
		file = files.getReadFileToObject(context, sb.toString());
		if(file != null)
		{
			legacyLockModel = (LegacyLockedContentModel) file;
			final HashMap<Long, Integer> legacyLockedContent = legacyLockModel.getItemMap();
			if(legacyLockedContent.size() > 0)
			{			
				for(Long key : legacyLockedContent.keySet())
				{				
					lockModel.put(getItemKey(AppSections.MUSIC, Long.toString(key)), legacyLockedContent.get(key));
				}
				updateLockModel = true;
			}
		}
		
		context.deleteFile(sb.toString());
		
		// PHOTOS
		sb = new StringBuffer(bandId);
		sb.append("plf237459283");
		
		file = files.getReadFileToObject(context, sb.toString());
		if(file != null)
		{
			legacyLockModel = (LegacyLockedContentModel) file;
			final HashMap<Long, Integer> legacyLockedContent = legacyLockModel.getItemMap();
			if(legacyLockedContent.size() > 0)
			{			
				for(Long key : legacyLockedContent.keySet())
				{				
					lockModel.put(getItemKey(AppSections.PHOTOS, Long.toString(key)), legacyLockedContent.get(key));
				}
				updateLockModel = true;
			}
		}
		
		context.deleteFile(sb.toString());		
		
		// GROUPS
		sb = new StringBuffer(bandId);
		sb.append("glf237459283");
		
		file = files.getReadFileToObject(context, sb.toString());
		if(file != null)
		{
			legacyLockModel = (LegacyLockedContentModel) file;
			final HashMap<Long, Integer> legacyLockedContent = legacyLockModel.getItemMap();
			if(legacyLockedContent.size() > 0)
			{			
				for(Long key : legacyLockedContent.keySet())
				{				
					lockModel.put(getGroupKey(Long.toString(key)), legacyLockedContent.get(key));
				}
				updateLockModel = true;
			}
		}
		
		context.deleteFile(sb.toString());
		
		// Write out only if changes made
		if(updateLockModel)
		{
			files.putObjectToFile(context, lockedContentFile, lockModel);
		}
	}
	
	/**
	 * A composite method of getting the lock status of a "gallery" item from its
	 * own stored state, its group state or its hidden value.
	 */
	public int getItemState(String itemId, String group, String section, String hiddenVal)
	{		
		int state;
		if(Utils.isEmpty(hiddenVal) || "0".equals(hiddenVal)) // Not locked at all
		{
			return 0;
		}
		else
		{
			if(!Utils.isEmpty(itemId) && !Utils.isEmpty(section))
			{
				final String itemKey = getItemKey(section, itemId);
				
				if(!Utils.isEmpty(itemKey) && lockModel.containsKey(itemKey))	// A stored item state takes precedence
				{
					return (Integer)lockModel.getItem(itemKey);
				}
			}
			
			if(Utils.isEmpty(group) || "0".equals(group))
			{
				 state = Integer.valueOf(hiddenVal);
			}
			else
			{
				state = getGroupState(group);
				// State 3 marks a group where a single item was unlocked by share; for the other
				// items of that group it counts as locked (1).
				if(state == 3)
				{
					state = 1;
				}
			}
		}
		
		return state;
	}
	
	public int getGroupState(String group)
	{
		final String groupKey = getGroupKey(group);
		
		// If not a member of a group or not in list, falls back to state 1
		return (Utils.isEmpty(group) || "0".equals(group) || !lockModel.containsKey(groupKey)) ? 
				1 : (Integer) lockModel.getItem(groupKey);
	}
	
	/**
	 * Records an unlock and saves the model; returns true if saved or if the group is already in
	 * state 2, false on any exception.
	 */
	public boolean unlockItem(String itemId, String group, String section, String lockType)
	{
		try
		{
			final String itemKey = getItemKey(section, itemId);
			
			// Check if part of a group and handle group unlocks modified states if necessary
			if(!Utils.isEmpty(group) && !"0".equals(group))
			{
				final String groupKey = getGroupKey(group);				
				
				if(lockModel.containsKey(groupKey))
				{
					Integer groupLockStatus = (Integer) lockModel.getItem(groupKey);
					// A group in state 3 becomes fully unlocked (2) on a later unlock.
					if(groupLockStatus.intValue() == 3)
					{
						lockModel.put(groupKey, 2);
					}
					else if(groupLockStatus.intValue() == 2)
					{
						// Is already unlocked as a group, return true since it's considered unlocked
						return true;
					}		
				}
				else
				{
					// For an E4M share unlock, mark the group with state 3 and unlock the individual item
					if("e4m_share".equals(lockType))
					{
						lockModel.put(groupKey, 3);
						lockModel.put(itemKey, 2);
					}
					else // it is a normal just unlock group as a group unlock
					{
						lockModel.put(groupKey, 2);
					}
				}
			}
			else // is not part of a group unlock individually
			{
				lockModel.put(itemKey, 2);
			}
			
			return files.putObjectToFile(context, lockedContentFile, lockModel);
		}catch(Exception e)
		{
			Logger.logd(TAG, e.getMessage());
		}
		
		return false;
	}
	
	public boolean unlockInApp(String productId, Long purchaseTime)
	{		
		// The purchase time is stored under the product id itself, so a product id must not equal
		// an item, group or viewed key.
		lockModel.put(productId, purchaseTime);
		
		return files.putObjectToFile(context, lockedContentFile, lockModel);
	}
	
	public boolean isIapUnlocked(String productId, String daysParam)
	{
		try
		{
			// If it hasn't been purchased, this IAP isn't unlocked
			if(lockModel.containsKey(productId))
			{
				if(Utils.isEmpty(daysParam) || "0".equals(daysParam))
				{
					return true; // no days means this iap does not expire
				}
				else
				{
					final Long purchaseTime = (Long) lockModel.getItem(productId);
					final int days = Integer.parseInt(daysParam);
					// Multiplying by 24L makes the product a long; for example, 30 days gives
					// 2,592,000,000 ms, which is larger than an int can hold.
					final long daysTimestamp = days * 24L * 60 * 60 * 1000;
					
					// Unlocked until the purchase time plus the duration has passed; after that
					// the purchase has run out.
					return !DateUtil.hasExpired(purchaseTime + daysTimestamp);
				}
			}	
		}catch(Exception e)
		{
			Logger.logd(TAG, e.getMessage());
		}
		
		// Doesn't exist or something went wrong
		return false;
	}
	
	/**
	 * Viewed items are stored as state 4 under the given id, which overwrites any other state kept
	 * under that key.
	 */
	public boolean markViewed(String    id)
	{		
		lockModel.put(id, 4);		
		return files.putObjectToFile(context, lockedContentFile, lockModel);
	}
	
	public boolean hasBeenViewed(String id)
	{
		return lockModel.containsKey(id) && lockModel.getItem(id).equals(4);
	}
	
	private String getGroupKey(String group)
	{
		return StringHelper.build(GROUP, "_", group);
	}
	
	private String getItemKey(String section, String itemId)
	{
		return StringHelper.build(section, "_", itemId);
	}
}
