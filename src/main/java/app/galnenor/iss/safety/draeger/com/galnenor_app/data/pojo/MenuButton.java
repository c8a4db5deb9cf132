package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A main-menu tile in the stored order (pref "menuButtons"): its button id and whether it is shown.
 * Equal by value, so EditMenuActivity can tell a changed order or state from the received one.
 */
public class MenuButton implements Serializable {

    private int id;
    private boolean active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuButton)) return false;
        MenuButton that = (MenuButton) o;
        return id == that.id && active == that.active;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, active);
    }
}
