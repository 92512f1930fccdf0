/*
 * Shows the Zendesk contact form under the app's theme and keeps its email field on screen when
 * the stored anonymous identity has no email. onCreate applies the theme, window colours and
 * title, gives the identity to ZendeskConfig and records whether the email is empty. onResume then
 * finds the form fragment and email view, sets the fragment's private isEmailFieldVisible flag by
 * reflection and attaches a layout listener that shows the view again whenever it is hidden.
 * onPause detaches that listener, and start builds the launching intent.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayerPro.R;
import com.zendesk.sdk.feedback.WrappedZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.lang.reflect.Field;

import unnamed.ThemeUtils;

public class ContactActivity extends ContactZendeskActivity {
    /**
     * Set once in onCreate; onResume looks up the fragment and email view only when this is true.
     */
    public boolean emailMissing;
    public View emailView;
    public Fragment emailFragment;

    /**
     * Runs after every layout pass while attached; if the email view has been hidden, it is made
     * visible and the fragment flag is set again.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (emailView.getVisibility() != View.VISIBLE) {
                emailView.setVisibility(View.VISIBLE);
                forceEmailFieldVisible();
            }
        }
    };

    public static void start(Context context, ZendeskFeedbackConfiguration configuration) {
        Intent intent = new Intent(context, ContactActivity.class);

        // A non-null configuration that is not already wrapped is wrapped before it goes into the
        // extra; null and already-wrapped values are stored as they are.
        intent.putExtra(
                "extra_contact_configuration",
                configuration == null || configuration instanceof WrappedZendeskFeedbackConfiguration ? configuration : new WrappedZendeskFeedbackConfiguration(configuration)
        );

        context.startActivity(intent);
    }

    /**
     * Does nothing until onResume has found the fragment; if the field cannot be found or set, the
     * exception is caught and only the view visibility changes.
     */
    public final void forceEmailFieldVisible() {
        if (emailFragment == null) {
            return;
        }

        try {
            Field emailFieldVisible = emailFragment.getClass().getDeclaredField("isEmailFieldVisible");

            emailFieldVisible.setAccessible(true);
            emailFieldVisible.set(emailFragment, true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Context context = getApplicationContext();
        final Integer themeStyleRes = SettingsUtils.getThemeStyleRes(context);

        // The theme is applied before super.onCreate so the inherited layout is inflated with it;
        // a null result keeps the current theme.
        if (themeStyleRes != null) {
            setTheme(themeStyleRes);
        }

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getAttrColor(this, R.attr.containerBackground, Color.BLACK)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getStatusBarColor(this, Color.BLACK));
        }

        setTitle(context.getString(com.zendesk.sdk.R.string.contact_fragment_title));

        AnonymousIdentity identity = SettingsUtils.getAnonymousIdentity(context);

        ZendeskConfig.INSTANCE.setIdentity(identity);

        // A null or empty email means the user must type one, which is what makes onResume force
        // the field visible.
        emailMissing = TextUtils.isEmpty(identity.getEmail());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (emailView != null) {
            // Removed here and added again in onResume, so at most one registration exists per
            // resume.
            emailView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (emailMissing) {
            // The fragment is looked up using the parent activity's simple class name as its tag.
            emailFragment = getSupportFragmentManager().findFragmentByTag(ContactZendeskActivity.class.getSimpleName());
            emailView = findViewById(R.id.contact_fragment_email);

            if (emailView != null) {
                forceEmailFieldVisible();
                emailView.setVisibility(View.VISIBLE);
                emailView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }
    }
}
