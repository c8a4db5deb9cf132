/*
 * Six defect states that Mangel maps to icons and labels.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public enum MangelStatus {
    NEU_GEMELDET, RUECKFRAGEN, IN_PLANUNG, BEAUFTRAGT, IN_ARBEIT, ERLEDIGT
}
