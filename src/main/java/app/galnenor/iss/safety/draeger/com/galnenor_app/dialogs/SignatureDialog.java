/*
 * Hosts a drawing surface in a plain Dialog for capturing a handwritten signature, and hands
 * results to the rest of the app through a local broadcast on the prufSignFilter action.
 * showDialog stores the Prufanlass and index, builds a fresh SignatureView and, on continue, turns
 * the drawing into a PrufSign via SignatureUtil and broadcasts it with the index.
 * showCommonTestDialog only broadcasts a doSign flag instead. createSignatureForCommonTest reads
 * the SignatureView left in the field, so one of the show methods must have run first.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.SignatureView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SignatureUtil;

public class SignatureDialog {

    private final Dialog dialog;
    private SignatureView signatureView;
    private LinearLayout signatureContent;

    private Prufanlass prufanlass;
    private int index;

    private final Context activityContext;
    private final SignatureUtil signatureUtil;

    public SignatureDialog(Context context, GalnenorApp application, String appSign) {

        dialog = new Dialog(context);

        this.activityContext = context;

        dialog.setContentView(R.layout.dialog_signature);

        signatureUtil = new SignatureUtil(application, appSign);
    }

    /**
     * The title and button listeners are reassigned on each call, so the same instance can be
     * shown repeatedly.
     */
    public void showDialog(Prufanlass prufanlass, int index) {

        this.prufanlass = prufanlass;

        // A new SignatureView replaces any earlier one, so each showing starts with a blank
        // drawing.
        initSignatureView();

        this.index = index;

        dialog.setTitle(activityContext.getString(R.string.signature));

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dialog.cancel());

        Button clearButton = dialog.findViewById(R.id.clear_signature_button);
        clearButton.setOnClickListener(v -> signatureView.clear());

        Button continueButton = dialog.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(v -> createSignature());

        dialog.setCancelable(true);

        // The constructor's context is cast to Activity here, so it must be an Activity; the
        // dialog is not shown while that activity is finishing.
        if (!((Activity) activityContext).isFinishing())
            dialog.show();
    }

    public void showCommonTestDialog() {

        initSignatureView();

        dialog.setTitle(activityContext.getString(R.string.signature));

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dialog.cancel());

        Button clearButton = dialog.findViewById(R.id.clear_signature_button);
        clearButton.setOnClickListener(v -> signatureView.clear());

        Button continueButton = dialog.findViewById(R.id.continueButton);
        // Continue here builds no signature: it only broadcasts the doSign flag and closes the
        // dialog, leaving the drawing in signatureView for createSignatureForCommonTest.
        continueButton.setOnClickListener(v -> sendContinueIntent());

        dialog.setCancelable(true);

        if (!((Activity) activityContext).isFinishing())
            dialog.show();
    }

    /**
     * Looks up the container, clears whatever it held, and adds a new white SignatureView that
     * fills it in both directions; the container is also handed to the view's constructor.
     */
    private void initSignatureView() {
        signatureContent = dialog.findViewById(R.id.signature_layout);
        signatureView = new SignatureView(dialog.getContext(), null, signatureContent);
        signatureView.setBackgroundColor(Color.WHITE);
        signatureContent.removeAllViews();
        signatureContent.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void sendContinueIntent() {
        Intent intent = new Intent("prufSignFilter");
        intent.putExtra("doSign", true);

        LocalBroadcastManager.getInstance(dialog.getContext()).sendBroadcast(intent);
        dialog.cancel();
    }

    private void createSignature() {
        // An empty drawing leaves the dialog open and sends nothing, so continue does nothing
        // until the user has drawn.
        if (!signatureView.isEmpty()) {
            PrufSign prufSign = signatureUtil.createSignature(signatureView, prufanlass, signatureContent);

            Intent intent = new Intent("prufSignFilter");
            intent.putExtra("prufSign", prufSign);
            // The index passed to showDialog is sent back alongside the signature to the receiver.
            intent.putExtra("index", index);

            LocalBroadcastManager.getInstance(dialog.getContext()).sendBroadcast(intent);
            dialog.cancel();
        }
    }

    /**
     * Returns null when nothing is drawn; otherwise it returns a PrufSign built for the Prufanlass
     * given here, not the one stored by showDialog.
     */
    public PrufSign createSignatureForCommonTest(Prufanlass prufanlass) {
        if (!signatureView.isEmpty()) {
            return signatureUtil.createSignature(signatureView, prufanlass, signatureContent);
        }

        return null;
    }
}
