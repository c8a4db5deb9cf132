/*
 * Fixed group of three radio buttons, set once in the constructor, so the three widgets travel
 * together as one argument.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria;

import android.widget.RadioButton;

public class CriteriaRadios {
    public final RadioButton keineRadio;
    public final RadioButton vorlRadio;
    public final RadioButton falligRadio;

    public CriteriaRadios(RadioButton keineRadio, RadioButton vorlRadio, RadioButton falligRadio) {
        this.keineRadio = keineRadio;
        this.vorlRadio = vorlRadio;
        this.falligRadio = falligRadio;
    }
}
