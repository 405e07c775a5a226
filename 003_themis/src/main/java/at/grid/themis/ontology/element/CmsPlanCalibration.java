/*
 * Holds one planfile's calibration together with the image size in pixels: either worldfile text
 * or two plan points with their geo coordinates. toGeometry turns it into a GridGeometry, while
 * toString and fromString convert it to and from comma-separated text, with the field count
 * deciding the method on reading.
 */
package at.grid.themis.ontology.element;

import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.util.Util;

import java.io.IOException;

public class CmsPlanCalibration {

    /**
     * Stays -1 unless set; the point constructor leaves it so, and toGeometry and toString then
     * take the coordinate path.
     */
    int method = -1;
    double planX1, planY1;
    double planX2, planY2;
    double geoX1, geoY1;
    double geoX2, geoY2;
    String worldfile;
    int width, height;

    public CmsPlanCalibration(String worldfile, int w, int h) {
        this.worldfile = worldfile;
        method = CmsPlan.CALIB_WORLDFILE;
        width = w;
        height = h;
    }

    public CmsPlanCalibration(double planX1, double planY1, double planX2, double planY2, double geoX1, double geoY1, double geoX2, double geoY2, int w, int h) {
        this.planX1 = planX1;
        this.planY1 = planY1;
        this.planX2 = planX2;
        this.planY2 = planY2;
        this.geoX1 = geoX1;
        this.geoY1 = geoY1;
        this.geoX2 = geoX2;
        this.geoY2 = geoY2;
        this.width = w;
        this.height = h;
    }

    public int getMethod() {
        return method;
    }

    public double getPlanX1() {
        return planX1;
    }

    public double getPlanY1() {
        return planY1;
    }

    public double getPlanX2() {
        return planX2;
    }

    public double getPlanY2() {
        return planY2;
    }

    public String getPlan1String() {
        return Util.round(planX1, 1) + " / " + Util.round(planY1, 1);
    }

    public String getPlan2String() {
        return Util.round(planX2, 1) + " / " + Util.round(planY2, 1);
    }

    public String getWorldfile() {
        return worldfile;
    }

    public double getGeoX1() {
        return geoX1;
    }

    public double getGeoY1() {
        return geoY1;
    }

    public double getGeoX2() {
        return geoX2;
    }

    public double getGeoY2() {
        return geoY2;
    }

    /**
     * Scale is geo span over plan span on each axis, so the two plan points must differ in both x
     * and y. The corner is the geo position of plan point (0, height), and the cell height is
     * -sizeY. Example: (0,0)→(1000,500) and (100,100)→(1200,700) with height 100 give size 2 and
     * corner (1000, 700).
     */
    public GridGeometry toGeometry() {
        if (method == CmsPlan.CALIB_NONE) {
            return null;

        } else if (method == CmsPlan.CALIB_WORLDFILE) {
            try {
                return new GridGeometry(worldfile, width, height);
            } catch (IOException ex) {
                return null;
            }
        }

        double sizeX = (geoX2 - geoX1) / (planX2 - planX1);
        double sizeY = (geoY2 - geoY1) / (planY2 - planY1);

        Coordinates2D corner = new Coordinates2D(
                geoX1 - (planX1 * sizeX),
                geoY1 + ((height - planY1) * sizeY));
        return new GridGeometry(width, height, corner, sizeX, -sizeY);
    }

    @Override
    public String toString(){
        // CALIB_POINTS writes seven fields, keeping only geoX1 of the geo values. Ten fields read
        // back as CALIB_COORDINATES and three as a worldfile.
        switch(method) {
            case CmsPlan.CALIB_POINTS:
                return width + "," + height + "," + planX1 + "," + planY1 + "," + planX2 + "," + planY2 + "," + geoX1;
            case CmsPlan.CALIB_WORLDFILE:
                return width + "," + height + "," + worldfile;
            case CmsPlan.CALIB_NONE:
                // Empty text reads back as CALIB_NONE in fromString.
                return "";
            default:
                return width + "," + height + "," + planX1 + "," + planY1 + "," + planX2 + "," + planY2 + "," + geoX1 + "," + geoY1 + "," + geoX2 + "," + geoY2;
        }
    }
    
    /**
     * Null or empty text gives an all-zero CALIB_NONE calibration, and three fields mean width,
     * height and worldfile text. Otherwise at least six fields fill size and plan points, and at
     * least ten also fill the geo points with CALIB_COORDINATES. Anything else becomes
     * CALIB_POINTS with geo 0,0 to 100,100; e.g. "800,600,10,20,110,220,0" gives geoX2 = 100.
     * Non-numeric fields throw NumberFormatException.
     */
    public static CmsPlanCalibration fromString(String s) {
        if(s == null || "".equals(s)) {
            CmsPlanCalibration calib = new CmsPlanCalibration(0,0,0,0,0,0,0,0,0,0);
            calib.method = CmsPlan.CALIB_NONE;
            return calib;
        }else {
            String[] split = s.split(",");
            CmsPlanCalibration calib;
            if(split.length == 3) { //worldfile
                calib = new CmsPlanCalibration(split[2], Integer.parseInt(split[0]), Integer.parseInt(split[1]));
            }else {
                calib = new CmsPlanCalibration(0,0,0,0,0,0,0,0,0,0);
                if(split.length >= 6) {
                    calib.width = Integer.parseInt(split[0]);
                    calib.height = Integer.parseInt(split[1]);
                    calib.planX1 = Double.parseDouble(split[2]);
                    calib.planY1 = Double.parseDouble(split[3]);
                    calib.planX2 = Double.parseDouble(split[4]);
                    calib.planY2 = Double.parseDouble(split[5]);
                }
                if(split.length >= 10) {
                    calib.method = CmsPlan.CALIB_COORDINATES;
                    calib.geoX1 = Double.parseDouble(split[6]);
                    calib.geoY1 = Double.parseDouble(split[7]);
                    calib.geoX2 = Double.parseDouble(split[8]);
                    calib.geoY2 = Double.parseDouble(split[9]);
                }else {
                    calib.method = CmsPlan.CALIB_POINTS;
                    calib.geoX1 = 0;
                    calib.geoY1 = 0;
                    calib.geoX2 = 100;
                    calib.geoY2 = 100;
                }
            }
            return calib;
        }
    }

    public void setMethod(int method) {
        this.method = method;
    }
    
}
