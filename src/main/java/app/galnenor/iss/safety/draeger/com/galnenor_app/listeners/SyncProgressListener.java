package app.galnenor.iss.safety.draeger.com.galnenor_app.listeners;

/**
 * Used to transport synchronization process to the other activities.
 */
public interface SyncProgressListener {

    /**
     * As soon as the synchronization process has a progress update, this method is called.
     *
     * @param action    the action which has been updated.
     * @param msg       the message to show in a dialog.
     */
    public void onProgressUpdate(String action, String msg);

}
