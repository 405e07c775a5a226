/*
 * Compares one element of the WORK project with its counterpart in MASTER and records each
 * differing non-virtual attribute whose code does not start with "meta_" as a Conflict. The user
 * then either picks a side for the whole element through setElementSolution or sets solution on
 * each Conflict from getConflicts, and isSolved reports when that choice is complete. execute
 * applies it: the WORK element overwrites MASTER, MASTER is kept, or the chosen WORK attribute
 * values are copied into MASTER and saved.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.FloatAttribute;
import at.grid.cms.attribute.IntegerAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents synchronisation conflicts between entity in WORK and MASTER dataset.
 */
public class SynchronisationConflict extends SynchronisationTask
{
	private SynchronisationFeature featureWork = null;
	private SynchronisationFeature featureMaster = null;
	private ThemisProject work = null;
	private ThemisProject master = null;
	/**
	 * Filled only in the constructor; getConflicts hands out this same list so callers set each
	 * entry's solution in place.
	 */
	private ArrayList<Conflict> conflicts = new ArrayList<Conflict>();

	public static final int USE_WORK = 1;
	public static final int USE_MASTER = 2;
	public static final int NONE = -1;

	/**
	 * Starts at -1, which equals NONE, so a new task has no element-wide choice.
	 */
	private int elementSolution = -1;

	public SynchronisationConflict(ThemisProject work, ThemisProject master, SynchronisationFeature featureWork,
			SynchronisationFeature featureMaster, long idEvent)
	{
		super(work.getUser().getCurrentLanguage());

		this.work = work;
		this.master = master;
		this.featureWork = featureWork;
		this.featureMaster = featureMaster;
		this.idEvent = idEvent;

		// Both elements are loaded by their feature ids; each WORK attribute is looked up in
		// MASTER by its code and compared as a string.
		CmsElement eleC = work.loadElement(featureWork.id, work.getUser());
		CmsElement eleM = master.loadElement(featureMaster.id, master.getUser());
		for (CmsAttribute att : eleC.getAttributes())
		{
			if (att.isVirtual())
				continue;

			String valueC = att.getValue();
			String valueM = (eleM.getAttribute(att.getCode())).getValue();

			// ignore meta tags!
			if (!valueC.equals(valueM) && !att.getCode().startsWith("meta_"))
				conflicts.add(new Conflict(att.getCode(), valueC, valueM));
		}
	}

	public ThemisProject getWorkProject()
	{
		return work;
	}

	public ThemisProject getMasterProject()
	{
		return master;
	}

	public SynchronisationFeature getSynchronisationFeature()
	{
		return featureWork;
	}

	/**
	 * Resets both the element-wide choice and every attribute choice, so isSolved is false again
	 * unless the conflict list is empty.
	 */
	public void clearSolutions()
	{
		for (Conflict c : conflicts)
			c.solution = NONE;

		elementSolution = NONE;
	}

	public void setElementSolution(int elementSolution)
	{
		this.elementSolution = elementSolution;
	}

	public ArrayList<Conflict> getConflicts()
	{
		return conflicts;
	}

	/**
	 * An element-wide choice wins regardless of attribute choices; otherwise every Conflict needs
	 * a solution, and an empty list counts as solved.
	 */
	public boolean isSolved()
	{
		// check if exactly the elment is solved
		if (elementSolution != NONE)
			return true;

		// check if attributes are solved
		for (Conflict c : conflicts)
		{
			if (c.solution == NONE)
				return false;
		}

		return true;
	}

	public void execute()
	{
		// The elements are reloaded here rather than kept from the constructor, so the copy works
		// on their current stored state.
		CmsElement elementWork = work.loadElement(featureWork.id, work.getUser());
		CmsElement elementMaster = master.loadElement(featureMaster.id, master.getUser());

		if (elementSolution == USE_WORK)
		{
			// just re-use the task for overwriting :-)
			OverwriteElementInMaster overwriter = new OverwriteElementInMaster(this);
			// The overwrite task is built from this conflict and run at once; no attribute-level
			// choice is applied on this path.
			overwriter.execute();
		} else if (elementSolution == USE_MASTER)
		{
			// master stays as it is
		} else
		{
			// Only conflicts set to USE_WORK change MASTER; those at USE_MASTER or NONE keep the
			// MASTER value.
			for (Conflict c : conflicts)
			{
				if (c.solution == USE_WORK)
				{
					CmsAttribute att = elementWork.getAttribute(c.att);
					CmsAttribute attMaster = elementMaster.getAttribute(c.att);
					// Each case casts both attributes to the class it names and copies through its
					// typed getter and setter, not the string value used for the comparison.
					switch (att.getType())
					{
					case 1:
						((BooleanAttribute) attMaster).setValue(((BooleanAttribute) att).isSet());
						break;
					case 2:
						((DateAttribute) attMaster).setDate(((DateAttribute) att).getDate());
						break;
					case 3:
						((FloatAttribute) attMaster).setValue(((FloatAttribute) att).getFloatValue());
						break;
					case 7:
						((IntegerAttribute) attMaster).setValue(((IntegerAttribute) att).getValue());
						break;
					case 8:
						((KeyAttribute) attMaster).setValue(((KeyAttribute) att).getId());
						break;
					case 9:
						((LongAttribute) attMaster).setValue(((LongAttribute) att).getLong());
						break;
					case 10:
						((MultikeyAttribute) attMaster).clear();
						// Values are replaced, not merged: MASTER is cleared, then each WORK id is
						// added in WORK order.
						Long[] ids = ((MultikeyAttribute) att).getIds();
						for (long id : ids)
							((MultikeyAttribute) attMaster).addId(id);
						break;
					case 12:
						attMaster.setValue(att.getValue());
						break;
					case 13:
						attMaster.setValue(att.getValue());
						break;
					case 14:
						((RelationAttribute) attMaster).clear();
						List<Long> elements = ((RelationAttribute) att).getElementIds();
						for (long id : elements)
							((RelationAttribute) attMaster).add(id);
						break;
					default:
						// other attribute types are not copied
						break;
					}
				}
			}

			// Saved once after all copies, and also when no conflict chose USE_WORK.
			elementMaster.save();
		}
	}

	public int getCategory()
	{
		return SynchronisationTask.ELEMENT;
	}

	public String getCode()
	{
		return featureWork.elementtype;
	}

	public String getTitle()
	{
		return featureWork.title + (featureWork.deleted ? " [DELETED]" : "");
	}

	// in any case return featureWork ID -> purely used for display and logging
	public long getIdWork()
	{
		return featureWork.id;
	}

	// in any case return featureMaster ID -> purely used for display and logging
	public long getIdMaster()
	{
		return featureMaster.id;
	}

	public String getAction()
	{
		return "Konflikt";
	}
	

	public String compare()
	{
		StringBuilder sb = new StringBuilder();
		
		return sb.toString();
	}

    /**
     * A single attribute whose value differs between WORK and MASTER
     */
	public class Conflict
	{
		public String att;
		public String valWork;
		public String valMaster;
		/**
		 * Set by the caller to USE_WORK or USE_MASTER; NONE means undecided.
		 */
		public int solution = NONE;

		public Conflict(String att, String vw, String vm)
		{
			this.att = att;
			this.valWork = vw;
			this.valMaster = vm;
		}
		
		@Override
		public String toString()
		{
			// Looks up a label under a key built from the WORK element type and the attribute
			// code, e.g. type "room" and code "name" give "attribute.room.name".
			return ThemisApplication.getInstance().getProject().getResourceText(
					"attribute."+getSynchronisationFeature().getElementtype()+"."+att, 
					ThemisApplication.getInstance().getLocale());
		}
	}	
}
