/*
 * Runs each query's doInBackground on one static single-thread executor shared by all subclasses,
 * so searches execute one at a time in submission order.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SearchTask {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public void execute(String query) {
        EXECUTOR.execute(() -> {
            doInBackground(query);
        });
    }

    protected abstract void doInBackground(String query);

}
