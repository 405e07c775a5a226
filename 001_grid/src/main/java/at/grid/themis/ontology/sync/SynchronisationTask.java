package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SynchronisationTask 
{
	// split into different classes...
	public static final int KEYTABLE = 1;
	public static final int ELEMENT = 2;
	public static final int SQL = 3;
	
	// how to switch optionally to old language????
	String language = null;
	/**
	 * Returned lists are the live ones, so callers' changes affect this task.
	 */
	ArrayList<SynchronisationTask> postTasks = new ArrayList<SynchronisationTask>();
	ArrayList<SynchronisationTask> cleanupTasks = new ArrayList<SynchronisationTask>();
	long idEvent = -1;
	protected ThemisProject work = null;
	protected ThemisProject master = null;

	public SynchronisationTask(String lang)
	{
		this.language = lang;
	}

	public void setEvent(long id)
	{
		idEvent = id;
	}

	protected abstract void execute();

	
	// POST SYNC TASKS (anything that SHOULD happen after sync) 
	//
	public boolean hasPostSynchronisationTasks()
	{
		return !postTasks.isEmpty();
	}

	public void addPostSynchronisationTask(SynchronisationTask t)
	{
		postTasks.add(t);
	}

	public ArrayList<SynchronisationTask> getPostSynchronisationTasks()
	{
		return postTasks;
	}


	// CLEANUP TASKS
	//
	public boolean hasCleanupTasks()
	{
		return !cleanupTasks.isEmpty();
	}

	public void addCleanupTask(SynchronisationTask t)
	{
		cleanupTasks.add(t);
	}

	public ArrayList<SynchronisationTask> getCleanupTasks()
	{
		return cleanupTasks;
	}


	// functions used by the user interface for showing task information
	//
	public abstract int getCategory();

	public abstract String getCode();
	public abstract String getTitle();
	public abstract long getIdWork();
	public abstract long getIdMaster();
	public abstract String getAction();

	@Override
	public String toString()
	{
		return getCode() + ": " + getTitle() + "\n  ID: " + getIdWork() + " -> " + getIdMaster() + "\n  Action: "
				+ getAction();
	}


	/**
	 * Updates the shown information about an upload, so that the upload is NEW and RECREATE the
	 * physical file in the file folders.
	 * 
	 * This is very useful when directly copy an upload from one project to another 
	 * - just setting the IDs would not work because there might be an other file in the same file name
	 *   folder... 
	 */
	protected void updateUploads(CmsElement e)
	{
		ArrayList<UploadAttribute> uploadAttributes = e.getUploadAttributes();
		for (UploadAttribute att : uploadAttributes)
		{
			for (UploadItem item : att.getAllUploadItems())
			{
				// assign a new id to the upload item
				item.createId();
				// reset the uploaditem to be recreated in filesystem					
				item.setNew(true);
				item.setStatus(UploadItem.STATUS_COPY);
			}
		}		
	}	
	
	
	/**
	 * Copies all histories from WORK element to MASTER element.
	 */
	protected void copyElementHistory(long idWork, long idMaster)
	{
		TreeMap<Date, String> workHistories = work.getDatastorage().getElementHistory(idWork);
		TreeMap<Date, String> masterHistories = master.getDatastorage().getElementHistory(idMaster);
		for (Date dt : workHistories.keySet())
	    {
			if (!masterHistories.keySet().contains(dt))
			{
				try
				{
					master.getDatastorage().insertElementHistory(idMaster, Util.deflate(workHistories.get(dt)));
				} catch (SQLException ex)
				{
					Logger.getLogger(SynchronisationTask.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
	    }		
	}
}
