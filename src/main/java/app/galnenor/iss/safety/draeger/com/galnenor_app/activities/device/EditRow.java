/*
 * Abstract base for one labelled field row in the device edit form. Both constructors inflate the
 * subclass layout by calling getLayoutId() during construction, so a subclass must return a
 * constant there and not depend on its own fields, which are not yet set. Rows share required,
 * alwaysShow, isDirty and variableName with their subclass. They reach the device through the
 * owning EditsManager. Observers added with addEditRowObserver are told of changes whenever a
 * subclass calls notifyChanged.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.util.ArrayList;
import java.util.List;

public abstract class EditRow {
    protected final boolean             immutable;
    /**
     * Registration order is kept and notifications follow it.
     */
    private final List<EditRowObserver> observers = new ArrayList<>();

    protected LayoutInflater layoutInflater;
    protected LinearLayout   group;
    protected LinearLayout   content;
    protected Activity       activity;
    protected EditsManager   wrapper;

    protected boolean required;
    protected boolean alwaysShow;
    protected boolean isDirty;
    protected String  variableName;

    protected EditRow(Activity activity, LinearLayout group, boolean immutable, boolean required, EditsManager wrapper) {
        this.activity = activity;
        this.group = group;
        this.immutable = immutable;
        this.required = required;
        this.wrapper = wrapper;

        // Inflation uses the activity's base context rather than the activity itself.
        this.layoutInflater = LayoutInflater.from(activity.getBaseContext());

        this.content = (LinearLayout) layoutInflater.inflate(getLayoutId(), null, false);
    }

    protected EditRow(Activity activity, LinearLayout group, boolean immutable, boolean required, boolean alwaysShow, EditsManager wrapper) {
        this.activity = activity;
        this.group = group;
        this.immutable = immutable;
        this.required = required;
        this.wrapper = wrapper;
        this.alwaysShow = alwaysShow;

        this.layoutInflater = LayoutInflater.from(activity.getBaseContext());

        this.content = (LinearLayout) layoutInflater.inflate(getLayoutId(), null, false);
    }

    public abstract EditRow add(String label, String value);

    protected abstract void setUpUsability();

    public abstract String getText();

    public abstract String getLabel();

    public abstract void setText(String text);

    public abstract boolean focus();

    public abstract void addChangeListener(AdapterChangeListener listener);

    protected abstract int getLayoutId();

    public void addEditRowObserver(EditRowObserver observer) {
        // Null observers and ones already registered are ignored, so each observer is notified at
        // most once per change.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    protected void notifyChanged(Object newText) {
        for (EditRowObserver observer : observers) {
            observer.onRowChanged(this, newText);
        }
    }

    protected void setUpVisibility() {
        // alwaysShow rows are made visible regardless of their text.
        if (alwaysShow) {
            getContent().setVisibility(View.VISIBLE);

            return;
        }

        if (!"".equals(getText()) && getText() != null) {
            getContent().setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so an empty row takes no space in the group.
            getContent().setVisibility(View.GONE);
        }
    }

    public void setVisibility(int visibility) {
        getContent().setVisibility(visibility);
    }

    /**
     * False for both INVISIBLE and GONE.
     */
    public boolean isVisible() { return getContent().getVisibility() == View.VISIBLE; }

    public LinearLayout getContent() {
        return content;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Device getDevice(){
        return wrapper.getDevice();
    }

    public boolean isAlwaysShow() {
        return alwaysShow;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }
}
