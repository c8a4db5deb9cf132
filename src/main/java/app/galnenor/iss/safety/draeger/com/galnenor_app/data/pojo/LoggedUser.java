package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * A user name that has logged in on this device (LOGGED_USER), offered again in the login search.
 * toString gives the user name, which the auto-complete field takes over when an entry is picked.
 */
public class LoggedUser implements SearchableObjectInSearcher {

    private int id;
    private String username;

    public LoggedUser(int id, String username) {
        this.id = id;
        this.username = username;
    }

    public LoggedUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int getLfdNr() {
        return id;
    }

    @Override
    public String getFirstColumnText() {
        return username;
    }

    @Override
    public String getSecondColumnText() {
        return null;
    }

    @Override
    public String getThirdColumnText() {
        return null;
    }

    @Override
    public String toString() {
        return username;
    }
}
