/*
 * A plan-file element whose title is built from its first uploaded "image" item and its
 * "uploaddate", and whose calibration is kept as a string in the "calib" attribute. setCalibration
 * and getCalibration convert that string through CmsPlanCalibration's toString and fromString.
 */
package at.grid.themis.ontology.element;

import at.grid.util.Util;

import java.util.Date;

public class CmsPlanfile extends ThemisElement {

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		String filename="<kein Plan>";		
		if (getUploadAttribute("image").size()>0) {
			filename=getUploadAttribute("image").getFirstUploadItem().getName();
		}
		Date dt = getDateAttribute("uploaddate").getDate();
		// With no upload and no date this gives "<kein Plan> [-]". A dated upload gives its name
		// plus the date, formatted in the application's time zone.
		filename += " ["+((dt==null)?"-":Util.formatDate(dt,Util.DATE_READ,app.getTimeZone()))+"]";
		return filename;
	}
	@Override
	public String toString() {
		return getTitle();
	}

	public void setCalibration(CmsPlanCalibration calib) {
		if (calib!=null)
			setAttributeValue("calib",calib.toString());
		else
			getAttribute("calib").clear();
	}
	public void removeCalibration() {
		getAttribute("calib").clear();
	}
	public CmsPlanCalibration getCalibration() {
		if (hasAttributeValue("calib")) {
			return CmsPlanCalibration.fromString(getAttributeValue("calib"));
		}
		return null;
	}
	
	public boolean isCalibrated() {
		// A plan counts as calibrated only if a stored calibration parses and its method is not 0.
		return (getCalibration()!=null && getCalibration().getMethod()!=0);
	}

}
