/*
 * Report content block that stands for a form. It keeps the form's id, name and alias and sets its
 * label from them, but its XML form is a form element that carries only the alias.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsFormular;

import org.jdom.Element;

/**
 * dokumentiert einen form-placeholder für das editieren mit swing
 * 
 *
 */

public class PdfContentForm extends PdfContent {

	long id;
	String name;
	String alias;
	
	public PdfContentForm(){
		label = "Formular";
	
	}
	
	public String getFormName(){
		return name;
	}
	
	public String getFormAlias(){
		return alias;
	}

	public long getFormId(){
		return id;
	}
	
	
	/**
	 * Looks the id up in the currently open project; if no form is found, the null branch below
	 * applies.
	 */
	public void setForm(long id){
		setForm(ThemisApplication.getInstance().getProject().getFormById(id));
	}
	
	public void setForm(CmsFormular f){
		if(f==null){
			// -1 marks that no form is chosen. Before the first setForm call the id is still 0 and
			// the alias is null, which toXml writes as "".
			this.id = -1;
			name= null;
			alias = null;
			label = "Kein Formular";
		} else {
			this.id = f.getId();
			name= f.getFormName();
			alias = f.getFormAlias();
			label = "Formular [" + name + "]";
		}
	}
		
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentForm();
	}

	@Override
	public Element toXml() {
		return new Element("form").setAttribute("alias",alias==null?"":alias);
	}
}
