/*
 * Compares one element in a work project with its counterpart in the master project and records
 * each differing attribute as a Conflict. A resolver then chooses either one solution for the
 * whole element through setElementSolution or a solution on each Conflict, and isSolved reports
 * when enough has been chosen. execute applies that choice in one of three ways: it overwrites the
 * master through OverwriteElementInMaster, it leaves the master untouched, or it copies the chosen
 * attribute values into the master element and saves it.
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

public class SynchronisationConflict extends SynchronisationTask {
	
	public class Conflict {
		public String att;
		public String valWork;
		public String valMaster;
		/**
		 * Holds USE_WORK, USE_MASTER or NONE. It starts at NONE (-1), which means no choice has
		 * been made yet.
		 */
		public int solution = -1;
		
		public Conflict(String att, String valWork, String valMaster) {
			this.att = att;
			this.valWork = valWork;
			this.valMaster = valMaster;
		}
		
		@Override
		public String toString() {
			// The label is the resource text under attribute.<element type>.<attribute code> in
			// the application's locale, for example "attribute.plan.title" for a title conflict on
			// a plan.
			return ThemisApplication.getInstance().getProject().getResourceText("attribute." +
					SynchronisationConflict.this.getSynchronisationFeature().getElementtype() + "." + this.att, 
					ThemisApplication.getInstance().getLocale());
		}
	}
	
	private SynchronisationFeature featureWork = null;
	private SynchronisationFeature featureMaster = null;
	private ThemisProject work = null;
	private ThemisProject master = null;
	private ArrayList<Conflict> conflicts = new ArrayList<Conflict>();
	
	public static final int USE_WORK = 1;
	public static final int USE_MASTER = 2;
	public static final int NONE = -1;
	
	/**
	 * Whole-element choice. Once it is not NONE, it takes precedence over every per-attribute
	 * solution in both isSolved and execute.
	 */
	private int elementSolution = -1;

	public SynchronisationConflict(ThemisProject work, ThemisProject master, SynchronisationFeature featureWork, 
			SynchronisationFeature featureMaster, long idEvent) {
		super(work.getUser().getCurrentLanguage());
		this.work = work;
		this.master = master;
		this.featureWork = featureWork;
		this.featureMaster = featureMaster;
		this.idEvent = idEvent;
		// Both elements are loaded once here, so the conflict list reflects their values at
		// construction time.
		CmsElement workElement = work.loadElement(featureWork.id, work.getUser());
		CmsElement masterElement = master.loadElement(featureMaster.id, master.getUser());
		for (CmsAttribute att : workElement.getAttributes()) {
			if (att.isVirtual())
				continue;
			String valueWork = att.getValue();
			// The master attribute is looked up by the work attribute's code, so attributes that
			// exist only in the master are never compared.
			String valueMaster = masterElement.getAttribute(att.getCode()).getValue();
			// Values are compared as strings. Attributes whose code starts with meta_, and virtual
			// ones, never become conflicts.
			if (!valueWork.equals(valueMaster) && !att.getCode().startsWith("meta_"))
				conflicts.add(new Conflict(att.getCode(), valueWork, valueMaster));
		}
	}
	
	public ThemisProject getWorkProject() {
		return this.work;
	}
	
	public ThemisProject getMasterProject() {
		return this.master;
	}
	
	public SynchronisationFeature getSynchronisationFeature() {
		return this.featureWork;
	}
	
	public void clearSolutions() {
		for (Conflict c : this.conflicts)
			c.solution = -1;
		this.elementSolution = NONE;
	}
	
	public void setElementSolution(int s) {
		this.elementSolution = s;
	}
	
	public ArrayList<Conflict> getConflicts() {
		return this.conflicts;
	}
	
	/**
	 * With no conflicts and no element solution, this returns true, because the loop finds no
	 * unsolved entry.
	 */
	public boolean isSolved() {
		if (this.elementSolution != NONE)
			return true;
		for (Conflict c : this.conflicts) {
			if (c.solution == NONE)
				return false;
		}
		return true;
	}

	@Override
	public void execute() {
		// Both elements are loaded again from their projects here rather than reused from the
		// constructor.
		CmsElement elementWork = this.work.loadElement(this.featureWork.id, this.work.getUser());
		CmsElement elementMaster = this.master.loadElement(this.featureMaster.id, this.master.getUser());
		
		if (this.elementSolution == USE_WORK) {
			(new OverwriteElementInMaster(this)).execute();
		} else if (this.elementSolution == USE_MASTER) {
			// Nix tun :-)
		} else {
			// Only conflicts marked USE_WORK change the master. Those marked USE_MASTER or left at
			// NONE keep the master value, and the master is saved once after the loop.
			for (Conflict c : this.conflicts) {
				if (c.solution == USE_WORK) {
					CmsAttribute att = elementWork.getAttribute(c.att);
					CmsAttribute attMaster = elementMaster.getAttribute(c.att);
					// The attribute type code picks the typed getter and setter shown by each
					// cast. Multi-key and relation values are cleared in the master and refilled
					// with the work ids. Type codes not listed here leave the master attribute
					// unchanged.
					switch (att.getType()) {
					case 1:
						((BooleanAttribute)attMaster).setValue(((BooleanAttribute)att).isSet());
						break;
					case 2:
						((DateAttribute)attMaster).setDate(((DateAttribute)att).getDate());
						break;
					case 3:
						((FloatAttribute)attMaster).setValue(((FloatAttribute)att).getFloatValue());
						break;
					case 7:
						((IntegerAttribute)attMaster).setValue(((IntegerAttribute)att).getValue());
						break;
					case 8:
						((KeyAttribute)attMaster).setValue(((KeyAttribute)att).getId());
						break;
					case 9:
						((LongAttribute)attMaster).setValue(((LongAttribute)att).getLong());
						break;
					case 10:
						((MultikeyAttribute)attMaster).clear();
						for (long idValue : ((MultikeyAttribute)att).getIds())
							((MultikeyAttribute)attMaster).addId(idValue);
						break;
					case 12:
						attMaster.setValue(att.getValue());
						break;
					case 13:
						attMaster.setValue(att.getValue());
						break;
					case 14:
						((RelationAttribute)attMaster).clear();
						for (long idValue : ((RelationAttribute)att).getElementIds())
							((RelationAttribute)attMaster).add(idValue);
						break;
					}
				}
			}
			elementMaster.save();
		}
	}

	@Override
	public int getCategory() {
		return SynchronisationTask.ELEMENT;
	}

	@Override
	public String getCode() {
		return this.featureWork.elementtype;
	}

	@Override
	public String getTitle() {
		return this.featureWork.title+(this.featureWork.deleted ? " [DELETED]" : "");
	}

	@Override
	public long getIdWork() {
		return this.featureWork.id;
	}

	@Override
	public long getIdMaster() {
		return this.featureMaster.id;
	}

	@Override
	public String getAction() {
		return "Konflikt";
	}
	
	public String compare() {
		StringBuilder sb = new StringBuilder();
		
		return sb.toString();
	}

}
