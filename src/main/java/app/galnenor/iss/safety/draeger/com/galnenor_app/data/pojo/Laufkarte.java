package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * The Laufkarte settings kept in LAUFKARTE: reason (EINSTELLUNG) and test reason id (PRUFANLASS).
 */
public class Laufkarte {

    private int lfdNr;
    private int reason;
    private int testId;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }
}
