/*
 * Lets the user type a name and draw a signature, then sends both back as an AuftragSign through a
 * local broadcast. onCreate builds the signature pad and fills both fields from any signature
 * passed in the Intent. Saving needs a non-empty name; it sends the signature under
 * "signatureIntent" and then closes. Going back sends it under "backIntent", or sends null when
 * nothing was entered. Neither path writes to the database.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.SignatureView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.Objects;

public class DeliverySignatureActivity extends Activity {

    private EditText abholer;
    private LinearLayout signatureContent;
    private SignatureView signatureView;
    private UniqueColumnValueGenerator columnValueGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_signature);

        abholer = findViewById(R.id.abholer_edit_text);

        columnValueGenerator = ((GalnenorApp) getApplication()).getColumnValueGenerator();

        findViewById(R.id.signature_label).setVisibility(View.VISIBLE);
        signatureContent = findViewById(R.id.signature_layout);
        signatureContent.setVisibility(View.VISIBLE);
        // The pad is created in code and stretched over the whole container layout.
        signatureView = new SignatureView(this, null, signatureContent);
        signatureView.setBackgroundColor(Color.WHITE);
        signatureContent.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        // Uses the same extra key as the view model; a stored signature is redrawn only when its
        // bytes are present.
        AuftragSign auftragSign = IntentCompatEx.getSerializableExtra(intent, DeliveryArticlesViewModel.SIGN_INTENT, AuftragSign.class);
        if (auftragSign != null) {
            abholer.setText(auftragSign.getBearbeiter());
            if (auftragSign.getSign() != null) {
                signatureView.preDrawSignature(auftragSign.getSign());
            }
        }

        Button button = findViewById(R.id.clear_signature_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> signatureView.clear());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_change, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An empty name blocks saving with a toast; the drawn signature itself is not checked.
        if (id == R.id.action_save && !Objects.equals(abholer.getText().toString(), "")) {

            // The key is the table maximum plus one at this moment. Nothing is inserted here, so
            // saving twice before the row is written yields the same key.
            int lfdNr = columnValueGenerator.getMaxLfdNr("AUFTRAGN_SIGN");
            AuftragSign auftragSign = new AuftragSign();
            auftragSign.setLfdNr(lfdNr + 1);
            auftragSign.setSign(signatureView.getSignatureInBytes(signatureContent));
            auftragSign.setBearbeiter(abholer.getText().toString());

            // Receivers tell save apart from back by the action string; the signature travels
            // under SIGN_INTENT.
            Intent intent = new Intent("signatureIntent");
            intent.putExtra(DeliveryArticlesViewModel.SIGN_INTENT, auftragSign);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            finish();

        } else if (id == R.id.action_save && Objects.equals(abholer.getText().toString(), "")) {

            Toaster.show(this, this.getString(R.string.abholer) + " " + this.getString(R.string.edit_is_empty_toast));

        } else if (id == android.R.id.home) {
            // On back, either a drawn signature or a typed name is enough to build and send a
            // signature, even if the name is empty. With neither, null is sent under SIGN_INTENT.
            AuftragSign auftragSign;
            if (!signatureView.isEmpty() || !Objects.equals(abholer.getText().toString(), "")) {
                // a signature or a name has been entered
                int lfdNr = columnValueGenerator.getMaxLfdNr("AUFTRAGN_SIGN");
                auftragSign = new AuftragSign();
                auftragSign.setLfdNr(lfdNr + 1);
                auftragSign.setSign(signatureView.getSignatureInBytes(signatureContent));
                auftragSign.setBearbeiter(abholer.getText().toString());
            } else {
                auftragSign = null;
            }
            Intent intent = new Intent("backIntent");
            intent.putExtra(DeliveryArticlesViewModel.SIGN_INTENT, auftragSign);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // The home case does not call finish here; the item goes on to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
