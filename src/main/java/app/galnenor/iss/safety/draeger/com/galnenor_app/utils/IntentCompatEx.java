package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Helper class for reading typed extras from intents across API levels
 */
public final class IntentCompatEx {

    private IntentCompatEx() {
    }


    /**
     * Retrieve extended data from the intent.
     *
     * @param intent The intent to query.
     * @param name   The name of the desired item.
     * @param clazz  The type of the object expected.
     * @return the value of an item that previously added with putExtra(),
     * or <code>null</code> if no Serializable value was found.
     */
    public static <T extends Serializable> T getSerializableExtra(Intent intent, String name, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getSerializableExtra(name, clazz);
        } else {
            return (T) intent.getSerializableExtra(name);
        }
    }

    /**
     * Retrieve extended data from the intent.
     *
     * @param intent The intent to query.
     * @param name   The name of the desired item.
     * @param clazz  The type of the parcelable object expected.
     * @return the value of an item that previously added with putExtra(),
     * or <code>null</code> if no Parcelable value was found.
     */
    public static <T extends Parcelable> T getParcelableExtra(
            Intent intent,
            String name,
            Class<T> clazz) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return (T) intent.getParcelableExtra(name, clazz);
        } else {
            return intent.getParcelableExtra(name);
        }
    }
}
