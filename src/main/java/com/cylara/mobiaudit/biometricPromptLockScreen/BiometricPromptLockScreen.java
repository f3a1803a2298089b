/*
 * Covers the host activity and asks for biometric or device-credential authentication when the
 * activity resumes more than five seconds after its last pause, provided isLockEnabled allows it.
 * The constructor registers the object as a lifecycle observer, so its onCreate, onPause and
 * onResume run with the activity's own lifecycle. onPause stamps the static lastPauseTime and
 * onResume calls lockIfNeeded. lock shows a cover dialog and a BiometricPrompt, and a successful
 * authentication calls unlock, which removes the cover and restarts the grace window. If the
 * device has no credential set up, a confirm dialog is shown whose confirmation finishes the
 * activity.
 */
package com.cylara.mobiaudit.biometricPromptLockScreen;

import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.ProfileStore;

import cover.CoverDialogFragment;

import dialogs.ConfirmDialog;

import app.i18n.LocalizationManager;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Locks the host activity behind a biometric prompt.
 *
 * Use like this from each activity:
 *
 * private BiometricPromptLockScreen lockScreen;
 *
 * lockScreen = new BiometricPromptLockScreen(this);
 */

public class BiometricPromptLockScreen implements LifecycleObserver, ConfirmDialog.ConfirmListener {

    private static final String TAG_COVER = "FRAGMENT_TAG_COVER";
    private static final String TAG_CONFIRM_BLOCKED = "FRAGMENT_TAG_CONFIRM_APP_BLOCK";
    /**
     * Static, so the grace window is shared by every activity with a lock screen: pausing one and
     * resuming another within five seconds skips the prompt.
     */
    private static Date lastPauseTime;

    private final AppCompatActivity activity;

    private BiometricPrompt prompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * True from lock until unlock, or until a cancel while not resumed clears it; it stops
     * lockIfNeeded from starting a second lock on top of the first.
     */
    private boolean locked;

    public BiometricPromptLockScreen(AppCompatActivity activity) {
        this.activity = activity;
        this.activity.getLifecycle().addObserver(this);
    }

    // Logging is a no-op.
    private void log(String message) {
    }

    private boolean isLockEnabled() {
        // The lock is currently always disabled.
        ProfileStore.getInstance().getProfileList().size();
        return false;
    }

    private void lockIfNeeded() {
        if (isLockEnabled() && isGracePeriodOver() && !locked) {
            lock();
        }
    }

    // Re-attach the listener to a restored block dialog.
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Looks the dialog up by tag after the activity is recreated, so confirming it still
        // reaches onConfirmed and finishes the activity.
        attachBlockDialogListener();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        log("Lifecycle: onResume, locked is " + locked);

        // A pause while locked keeps the older stamp, so it does not open a new grace window.
        if (!locked) {
            lastPauseTime = new Date();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        log("Lifecycle: onResume");
        lockIfNeeded();
    }

    private static boolean isGracePeriodOver() {
        final long now = new Date().getTime();
        if (lastPauseTime != null) {
            final long diff = now - lastPauseTime.getTime();
            // Example: paused at 10000 ms and resumed at 13000 ms gives diff 3000, inside the
            // window, so no lock; resumed at 16000 ms gives 6000 and locks. A null stamp, or a
            // diff of zero or less as after the clock moves back, counts as over.
            if (diff > 0 && diff <= 5000) {
                return false;
            }
        }
        return true;
    }

    private String localize(String tag) {
        return LocalizationManager.getInstance().getStringOrFallback(tag);
    }

    private void unlock() {
        locked = false;
        // Stamping the time here means the resume that follows closing the prompt falls inside the
        // window and does not lock again.
        lastPauseTime = new Date();
        hideCover();
    }

    private void lock() {
        locked = true;
        showCover();
        showPrompt();
    }

    private void attachBlockDialogListener() {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TAG_CONFIRM_BLOCKED);
        if (f != null) {
            ((ConfirmDialog) f).setListener(this);
        }
    }

    private void showCover() {
        final Fragment existingCover = activity.getSupportFragmentManager().findFragmentByTag(TAG_COVER);
        // A cover restored with the activity is reused instead of stacking a second one.
        if (existingCover != null) {
            log("Cover: Cover found, not showing.");
        } else {
            final CoverDialogFragment cover = new CoverDialogFragment();
            cover.show(activity.getSupportFragmentManager(), TAG_COVER);
            log("Cover: Showing new cover.");
        }
    }

    private void hideCover() {
        log("Cover: hideCover called.");
        final Fragment existingCover = activity.getSupportFragmentManager().findFragmentByTag(TAG_COVER);
        // dismissAllowingStateLoss lets the cover go even when the activity state has already been
        // saved.
        if (existingCover != null) {
            log("Cover: Hiding cover.");
            ((CoverDialogFragment) existingCover).dismissAllowingStateLoss();
        }
    }

    private void showPrompt() {
        log("Prompt: showPrompt called.");
        // Callbacks run on the main thread, so they can touch the fragment manager and the locked
        // flag directly. A new BiometricPrompt is built on every call, including each retry below.
        Executor executor = ContextCompat.getMainExecutor(activity);
        prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                log("Prompt: onAuthenticationError " + errorCode + " " + errString);

                // Canceled: show the prompt again while the activity is resumed
                if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    // Example: the user cancels while the activity is resumed, so a new prompt
                    // appears one second later and the cover stays up.
                    if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                        log("Prompt: is resumed, showing again");

                        new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showPrompt();
                                }
                            },
                        1000
                    );
                    } else {
                        log("Prompt: not resumed, yet, clearing locked");
                        // reset "locked" property because otherwise it can't be shown again
                        locked = false;
                    }
                    // Cancels return here, so they never show the blocked dialog or a toast.
                    return;
                }

                // With no PIN, pattern or password set up, authentication cannot succeed; the
                // blocked dialog lets the user leave, and confirming it finishes the activity.
                if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
                    showBlockedDialog();
                } else {
                    // Any other error only shows its message; locked stays true and the cover
                    // stays up.
                    Toast.makeText(
                        activity,
                        errString,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                log("Prompt: onAuthenticationFailed");
                // A rejected attempt starts a fresh prompt right away.
                showPrompt();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                log("Prompt: onAuthenticationSucceeded");
                unlock();
            }
        });

        // %app_name% in the localized title and subtitle is replaced by the app's name resource.
        final String title = localize("ma_bioprompt_lock_title")
                .replace("%app_name%", activity.getString(R.string.app_name));
        final String subtitle = localize("ma_bioprompt_lock_subtitle")
                .replace("%app_name%", activity.getString(R.string.app_name));
        // Allowing the device credential lets a PIN, pattern or password stand in for a biometric,
        // and no extra confirmation tap is asked after a passive match.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();
        prompt.authenticate(promptInfo);
    }

    private void showBlockedDialog() {
        final ConfirmDialog dialog = ConfirmDialog.newInstance(
            localize("R.string.title_error"),
            localize("ma_bioprompt_lock_blocked_message"),
            localize("ma_bioprompt_lock_blocked_confirm_button"),
            null
        );
        dialog.setListener(this);
        // This tag is what onConfirmed and attachBlockDialogListener use to recognize the dialog.
        dialog.show(activity.getSupportFragmentManager(), TAG_CONFIRM_BLOCKED);
    }

    /**
     * Cancelling the blocked dialog does nothing; the cover stays in place.
     */
    @Override
    public void onCancelled(@Nullable ConfirmDialog dialog) { }

    @Override
    public void onConfirmed(@NonNull ConfirmDialog dialog) {
        // Only the blocked dialog closes the activity; other ConfirmDialogs reporting to this
        // listener are ignored.
        if (TAG_CONFIRM_BLOCKED.equals(dialog.getTag())) {
            activity.finish();
        }
    }
}
