/*
 * Builds PrufSign records for a test occasion, giving each the next id after the highest
 * PR_PRUFSIGN id, which is read once in the constructor. Each createSignature call raises the
 * counter: with 41 stored, signatures get 42, then 43. Ids come only from this counter, so rows
 * added elsewhere after construction are not counted.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.SignatureView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;

import java.util.Date;

public class SignatureUtil {
    private final GalnenorApp application;
    private final UniqueColumnValueGenerator columnValueGenerator;
    private int maxLfdNr;
    private final String user;

    public SignatureUtil(GalnenorApp application, String user) {
        this.application = application;
        this.user = user;

        this.columnValueGenerator = application.getColumnValueGenerator();
        this.maxLfdNr = columnValueGenerator.getMaxLfdNr("PR_PRUFSIGN");
    }

    /**
     * Stamps the current date and time, the Prufanlass lfdNr as parent, the user, and the image
     * bytes from the view.
     */
    public PrufSign createSignature(SignatureView signature, Prufanlass prufanlass, LinearLayout saveAndCancel) {
        maxLfdNr = maxLfdNr + 1;

        PrufSign prufSign = new PrufSign();

        prufSign.setModiD(DateUtils.getDateString(new Date()));
        prufSign.setModiZ(DateUtils.getTimeString(new Date()));
        prufSign.setId(maxLfdNr);
        prufSign.setParentId(prufanlass.getLfdNr());
        prufSign.setBearbaiter(this.user);
        prufSign.setBild(signature.getSignatureInBytes(saveAndCancel));

        return prufSign;
    }
}
