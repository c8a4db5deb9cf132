/*
 * Holds one record line with an expected and a real count, barcode, charge data, an ablaufDatum
 * string, a ConsumerGoodsType and an article id, on top of whatever it inherits from
 * ItemWithPlace. Its equals and hashCode are built from the same fields in the same order. Every
 * field declared here takes part except realCount, so two items with the same record data but
 * different counted amounts compare equal.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;

import java.io.Serializable;
import java.util.Objects;

public class AbgangItem extends ItemWithPlace implements Serializable {
    private Integer recordId;
    private String recordInfo;
    private double expectedCount;
    /**
     * Left out of equals and hashCode, so it can be updated while the item sits in a HashSet or
     * serves as a HashMap key without the item being lost there.
     */
    private double realCount;
    private String barcode;
    private Integer chargen;
    private String charge;
    private String ablaufDatum;
    private ConsumerGoodsType type;
    private Integer artikelId;

    public Integer getRecordId() {
        return recordId;
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public String getRecordInfo() {
        return recordInfo;
    }

    public void setRecordInfo(String recordInfo) {
        this.recordInfo = recordInfo;
    }

    public double getExpectedCount() {
        return expectedCount;
    }

    public void setExpectedCount(double count) {
        this.expectedCount = count;
    }

    public double getRealCount() {
        return realCount;
    }

    public void setRealCount(double realCount) {
        this.realCount = realCount;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Integer getChargen() {
        return chargen;
    }

    public void setChargen(Integer chargen) {
        this.chargen = chargen;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getAblaufDatum() {
        return ablaufDatum;
    }

    public void setAblaufDatum(String ablaufDatum) {
        this.ablaufDatum = ablaufDatum;
    }

    public ConsumerGoodsType getType() {
        return type;
    }

    public void setType(ConsumerGoodsType type) {
        this.type = type;
    }

    public Integer getArtikelId() {
        return artikelId;
    }

    public void setArtikelId(Integer artikelId) {
        this.artikelId = artikelId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals a plain AbgangItem, which keeps equals symmetric. Fields inherited from
        // ItemWithPlace are not compared, since super.equals is not called.
        if (o == null || getClass() != o.getClass()) return false;
        AbgangItem that = (AbgangItem) o;
        // Double.compare instead of == makes two NaN counts equal and 0.0 differ from -0.0, which
        // matches the bit-based hashing of the same field below.
        if (Double.compare(that.expectedCount, expectedCount) != 0) return false;
        if (!Objects.equals(recordId, that.recordId)) return false;
        if (!Objects.equals(barcode, that.barcode)) return false;
        if (!Objects.equals(recordInfo, that.recordInfo)) return false;
        if (!Objects.equals(chargen, that.chargen)) return false;
        if (!Objects.equals(charge, that.charge)) return false;
        if (!Objects.equals(ablaufDatum, that.ablaufDatum)) return false;
        if (type != that.type) return false;
        return Objects.equals(artikelId, that.artikelId);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with the usual 31 * result + h scheme, where a null
        // field adds 0. Adding a field here that equals does not check would let equal items hash
        // differently.
        int result = recordId != null ? recordId.hashCode() : 0;
        result = 31 * result + (barcode != null ? barcode.hashCode() : 0);
        result = 31 * result + (recordInfo != null ? recordInfo.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(expectedCount);
        // Folds the 64 bits of expectedCount into 32 by XOR-ing the high half onto the low half,
        // the same result Double.hashCode gives.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (chargen != null ? chargen.hashCode() : 0);
        result = 31 * result + (charge != null ? charge.hashCode() : 0);
        result = 31 * result + (ablaufDatum != null ? ablaufDatum.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (artikelId != null ? artikelId.hashCode() : 0);
        return result;
    }
}
