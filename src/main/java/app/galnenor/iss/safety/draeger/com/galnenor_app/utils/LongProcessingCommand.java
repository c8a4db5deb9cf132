/*
 * A two-step unit of work for LongProcessingTask: a background step, then a UI-thread step.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public interface LongProcessingCommand {
    void doInBackgroung();

    void onPostExecute();
}
