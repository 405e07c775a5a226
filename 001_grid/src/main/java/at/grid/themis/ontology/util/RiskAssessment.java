package at.grid.themis.ontology.util;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

/**
 * Risikoklassen usw.
 * Risiko ergibt sich aus der Summe der Indizes von Wahrscheinlichkeit und Schadensausmaß
 */
public class RiskAssessment {
    /**
     * The project is fetched once per instance, and the constructor resolves all three keytables
     * by name in it.
     */
    ThemisProject project = ThemisApplication.getInstance().getProject();
    Keytable tblProbability=null, tblDamage=null, tblRisk=null;
    

    public RiskAssessment(String tblProbName, String tblDamageName, String tblRiskName) {
        tblProbability=project.getKeytable(tblProbName);
        tblDamage=project.getKeytable(tblDamageName);
        tblRisk=project.getKeytable(tblRiskName);
    }

    /**
     * Berechnen des Risiko Indikators anhand von Wahrscheinlichkeit und Schadensausmaß
     *
     */
    public long calcRisk(long idProbability, long idDamage) {
        // Returns -1 when the project is closed or any of the three tables is missing or empty.
        if(!project.isOpen())
            return -1;
        if(tblProbability==null || tblProbability.size()==0)
            return -1;
        if(tblDamage==null || tblDamage.size() == 0)
            return -1;
        if(tblRisk==null || tblRisk.size()==0)
            return -1;
        
        int idxProbability = tblProbability.getIndex(idProbability);
        int idxDamage = tblDamage.getIndex(idDamage);

        
        // Berechnung des Risikoindex aus Wahrscheinlichkeit und Schadensausmaß
        int risk = idxProbability + 1 + idxDamage; //plus 1 weil die indexe bei null beginnen
        // With the same sizes, 3 + 4 - 1 = 6 equals the highest value of risk.
        int riskMax = tblProbability.size() + tblDamage.size() - 1; // höchster möglicher Wert

        
        // Umrechnen auf die Risikoklassen
        int countRiskClass = tblRisk.size();
        float riskClassStep = (float)riskMax/countRiskClass;//das schrittmaß
        int idxRisk = tblRisk.size()-1; //assume max risk
        for(int ii=0;ii<tblRisk.size();ii++) {
            int upperClassLimit = (int)((ii+1) * riskClassStep);//obergrenze index
            if(risk<=upperClassLimit) {
                idxRisk = ii; //merker für letzte(=hohe) risikokategorie
                break;
            }
        }
        // Returns the id of the chosen risk class, not its index.
        long idRisk = tblRisk.getIdSafe(idxRisk);
        return idRisk;//der zu setzende key
    }
}
