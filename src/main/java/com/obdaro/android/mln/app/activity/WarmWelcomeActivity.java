package com.obdaro.android.mln.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.WarmWelcomeWeatherFragment;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.AppStateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Welcome screen shown on top of the launch stack (see RootModes.getWelcomeSplashIntent) to offer
 * breaking-news push ({@link #EXTRA_WELCOME_PUSH}) and weather alerts
 * ({@link #EXTRA_WELCOME_WEATHER}). Its pages are fragments in {@code R.id.welcome_container}
 * that register for the end of the wizard; the done button ends it.
 */
public class WarmWelcomeActivity extends AppCompatActivity {

    public static final String EXTRA_WELCOME_PUSH =
            WarmWelcomeActivity.class.getSimpleName() + ":EXTRA_WELCOME_PUSH";
    public static final String EXTRA_WELCOME_WEATHER =
            WarmWelcomeActivity.class.getSimpleName() + ":EXTRA_WELCOME_WEATHER";

    /**
     * Told when the user finishes the welcome wizard, so a page can apply its choices.
     */
    public interface OnWizardCompleteListener {
        void onWizardComplete();
    }

    /**
     * Pages add themselves and are never removed; they are called in the order they registered.
     */
    private final List<OnWizardCompleteListener> wizardCompleteListeners = new ArrayList<>();

    private boolean welcomeWeather = false;

    public void addOnWizardCompleteListenter(OnWizardCompleteListener listener) {
        wizardCompleteListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the intent on every create, so the flag survives recreation without saved
        // state.
        welcomeWeather = getIntent().getBooleanExtra(EXTRA_WELCOME_WEATHER, false);
        setContentView(R.layout.core_warm_welcome_layout);
        findViewById(R.id.welcome_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeWizard();
            }
        });
        // The weather page (it registers for the end of the wizard itself).
        if (welcomeWeather && savedInstanceState == null) {
            // Added only on a fresh start: a restored page comes back through the fragment
            // manager, and a second add would show it twice.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.welcome_container, new WarmWelcomeWeatherFragment(), WarmWelcomeWeatherFragment.TAG)
                    .commit();
        }
    }

    private void completeWizard() {
        // Listeners run before the preference is written and before finish, so pages apply their
        // choices while the activity is still alive.
        for (OnWizardCompleteListener listener : wizardCompleteListeners) {
            listener.onWizardComplete();
        }
        // The weather offer is made once.
        if (welcomeWeather) {
            // Written only when the weather page was offered, so a push-only welcome does not
            // count as having asked about weather.
            final SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(this);
            Persistence.setUserPromptedForWeather(prefs, true);
        }
        finish();
    }
}
