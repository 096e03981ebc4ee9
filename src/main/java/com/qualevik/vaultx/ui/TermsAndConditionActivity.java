/*
 * Shows the terms-and-conditions and privacy-policy lines as text with a clickable link each, and
 * only lets the user go on once both checkboxes are ticked. onCreate formats the two string
 * resources with ">" and "<" markers. createClickableText turns each marked part into a link whose
 * text is also kept as the title for the web page it opens. The Continue button either stores
 * acceptance, returns the launching intent as an OK result and finishes, or shows an info dialog.
 * That dialog is dismissed by its positive button or when the activity is destroyed.
 */
package com.qualevik.vaultx.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualevik.Settings;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.terms_and_condition)
public class TermsAndConditionActivity extends RoboSherlockFragmentActivity implements View.OnClickListener, VaultUIUtils.DialogClickListener
{
    @InjectView(R.id.chkBoxTc)
    CheckBox chkBoxTermsCondition;

    @InjectView(R.id.chkBoxPp)
    CheckBox chkBoxPrivacyPolicy;

    @InjectView(R.id.btnContinue)
    Button btnContinue;

    @InjectView(R.id.tbPrivacyPolicy)
    TextView tbPrivacyPolicy;

    @InjectView(R.id.tbTermAndCondition)
    TextView tbTermAndCondition;

    /**
     * Link text taken from the marked part of each string, sent as the "title" extra when that
     * link opens PublicWebViewActivity.
     */
    private String titleTC;
    private String titlePP;
    private VaultUIUtils infoDialog;
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        btnContinue.setOnClickListener(this);
        settings  = new Settings(this);

        // The spans read titleTC and titlePP only when clicked, so it does not matter that the
        // fields are set further down in onCreate.
        ClickableSpan clickableTC = new ClickableSpan() 
        {
            @Override
            public void onClick(View widget) 
            {
                Intent intent= new Intent(TermsAndConditionActivity.this,PublicWebViewActivity.class);
                intent.putExtra("title",titleTC);
                intent.putExtra("url","http://www.vendor.example/Root/AboutUs.aspx?id=eula&cid=112939");
                startActivity(intent);

            }
        };
        ClickableSpan clickablePP = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Intent intent= new Intent(TermsAndConditionActivity.this,PublicWebViewActivity.class);
                intent.putExtra("title",titlePP);
                intent.putExtra("url","http://www.vendor.example/root/Campaign.aspx?cid=112938");
                startActivity(intent);

            }
        };

        // Each format call fills the resource's two placeholders with the markers that
        // createClickableText looks for.
        String tc = String.format(getString(R.string.terms_and_condition_url),">","<");
        String pp = String.format(getString(R.string.privacy_policy_url),">","<");
        titleTC = createClickableText(clickableTC, tc, tbTermAndCondition);
        titlePP = createClickableText(clickablePP, pp,tbPrivacyPolicy);
    }

    // Strips the ">" and "<" markers from the text and makes the enclosed part clickable
    private String createClickableText(ClickableSpan clickableSpan, String markedText, TextView textView) {
        int start = markedText.indexOf(">");
        int end = markedText.lastIndexOf("<");
        String linkText = markedText.substring(start+1,end);
        String fullText = markedText.substring(start,end+1);
        String newText = markedText.replace(fullText, linkText);
        SpannableString spannable = new SpannableString(newText);
        spannable.setSpan(clickableSpan, start, linkText.length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return linkText;
    }

    @Override
    public void onClick(View v) 
    {
        if (v == btnContinue)
        {
            // Acceptance is stored only when both boxes are ticked; otherwise nothing is saved and
            // a dialog asks the user to accept both.
            if(chkBoxTermsCondition.isChecked() && chkBoxPrivacyPolicy.isChecked())
            {
                settings.setBoolean("termsandcondition", true);
                // The result reuses the intent that started this activity, with the extra added,
                // so the caller gets back its own extras.
                Intent i = getIntent();
                i.putExtra("termsandconditionAccepted", 303);
                this.setResult(RESULT_OK, i);
                finish();
            }
            else
            {
                infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.forgot_tc_policy_title, R.string.forgot_tc_policy_prompt, R.string.continue_button,0,0);
                infoDialog.show(getSupportFragmentManager(), "info_dialog");
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only a dialog still attached to its fragment manager is dismissed.
        if(infoDialog != null && infoDialog.isAdded())
        {
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    @Override
    public void positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action)
    {
        if(infoDialog != null)
        {
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    @Override
    public void negativeVaultUIUtilDialog(DialogInterface dialog, int id, int action)
    {

    }
    /**
     * ClickableSpan that hands each click to the View.OnClickListener given to its constructor.
     */
    static class InternalURLSpan extends ClickableSpan
    {
        View.OnClickListener mListener;
        public InternalURLSpan(View.OnClickListener listener) {
            mListener = listener;
        }
        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }
}
