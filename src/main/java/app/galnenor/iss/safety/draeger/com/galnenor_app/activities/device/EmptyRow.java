/*
 * Immutable pairing of an AdditionalField with a string value, exposing the field's caption as its
 * label; it holds no views and does not extend EditRow.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalField;

public class EmptyRow {

    private final AdditionalField additionalField;
    private final String rowValue;

    public EmptyRow(AdditionalField additionalField, String rowValue){
        this.additionalField = additionalField;
        this.rowValue = rowValue;
    }

    public AdditionalField getAdditionalField(){
        return additionalField;
    }

    public String getRowValue(){
        return rowValue;
    }

    public String getLabel (){
        // Reads through additionalField, so a row built with a null field throws here.
        return additionalField.getCaption();
    }
}
