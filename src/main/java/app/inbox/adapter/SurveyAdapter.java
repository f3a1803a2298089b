/*
 * Binds each survey from a SurveyList into an inbox card. Each card shows at most one status
 * banner, styled start and due dates, a logo, contact links, pay details and an expandable details
 * area. getView inflates a card only when no recycled view is given, caching its child views in a
 * ViewHolder stored as the view's tag. bindSurvey then rebinds every field, hiding and unwiring
 * the conditional parts in the branches that do not apply, so a recycled card does not keep the
 * previous survey's banner or buttons. Action buttons share the inbox fragment as click listener
 * and carry their survey as the view tag. As an inbox model listener, the adapter recomputes the
 * multi-profile flag, refreshes the list and reports an empty list to the fragment.
 */
package app.inbox.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SurveyList;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.i18n.LocalizationManager;
import app.storage.DateUtils;
import app.storage.FileUtils;
import app.storage.UrlEncoder;
import app.ui.inbox.SurveyInboxFragment;
import app.util.DateTruncator;

/**
 * Adapter class for the items in the inbox Listview
 */
public class SurveyAdapter extends BaseAdapter implements InboxModel.InboxListener {

    protected LayoutInflater inflater;
    /**
     * The fragment has several roles: click listener for the action buttons, resource source for
     * the constructor, and target of dialPhone, sendEmail and updateEmptyState.
     */
    protected SurveyInboxFragment listener;
    /**
     * Rows come straight from this list: its size is the row count and positions index into it
     * directly.
     */
    private SurveyList model;

    protected int titleColor;
    protected int errorColor;
    /**
     * Fixed color used for "today" labels and for a future due date once the planned date has
     * arrived.
     */
    private final int grayColor = 0xff92c542;
    private final int blueColor;
    /**
     * Fixed color for overdue due dates and for past start dates whose due time has passed.
     */
    private final int overdueColor = 0xfff35a54;
    private final Drawable todayIcon;
    private final Drawable overdueIcon;
    /**
     * A dimension in pixels; it is truncated to int each time it is applied as the gap between
     * icon and date text.
     */
    private final float iconPadding;
    private String overdueLabel;
    /**
     * Title-bar backgrounds; the three tinted variants are separate copies of the same triangle
     * resource, built in the constructor.
     */
    private final Drawable triangle;
    private final Drawable warningTriangle;
    private final Drawable errorTriangle;
    private final Drawable greenTriangle;

    /**
     * True only when more than one profile is active; it decides whether each card shows the
     * profile name and the company-offering label.
     */
    protected boolean multiProfile = false;

    public SurveyAdapter(LayoutInflater inflater, SurveyList model, SurveyInboxFragment listener) {
        this.inflater = inflater;
        this.model = model;
        this.listener = listener;

        updateMultiProfile();

        // All colors, icons and the padding are resolved once here and reused for every bound
        // card.
        titleColor = listener.getResources().getColor(R.color.inbox_title);
        errorColor = listener.getResources().getColor(R.color.color_maj_error_bg);
        blueColor = listener.getResources().getColor(R.color.color_maj_blue_bg);
        todayIcon = listener.getResources().getDrawable(R.drawable.date_today);
        overdueIcon = listener.getResources().getDrawable(R.drawable.date_overdue);
        iconPadding = listener.getResources().getDimension(R.dimen.date_icon_padding);

        Drawable bgTriangle = listener.getResources().getDrawable(R.drawable.bg_triangle);
        triangle = listener.getResources().getDrawable(R.drawable.bg_triangle);

        // newDrawable gives a separate drawable, and mutate stops it from sharing state with other
        // drawables from the same resource, so each color filter tints only its own copy.
        warningTriangle = bgTriangle.getConstantState().newDrawable().mutate();
        // SRC_IN keeps the triangle's shape and fills it with the given color.
        warningTriangle.setColorFilter(listener.getResources().getColor(R.color.color_maj_warning_bg), PorterDuff.Mode.SRC_IN);

        errorTriangle = bgTriangle.getConstantState().newDrawable().mutate();
        errorTriangle.setColorFilter(listener.getResources().getColor(R.color.color_maj_error_bg), PorterDuff.Mode.SRC_IN);

        greenTriangle = bgTriangle.getConstantState().newDrawable().mutate();
        greenTriangle.setColorFilter(listener.getResources().getColor(R.color.color_maj_green_bg), PorterDuff.Mode.SRC_IN);

    }

    /**
     * Removes any icon and padding that a recycled card may still hold, then colors the due text
     * for a future due date whose planned date is today or past.
     */
    private void applyGrayDue(ViewHolder holder) {
        holder.dueDate.setTextColor(grayColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.dueDate.setCompoundDrawablePadding(0);
    }

    /**
     * Neutral due style with no icon, used for a missing due date or a future due date whose
     * planned date has not arrived.
     */
    private void applyTitleDue(ViewHolder holder) {
        holder.dueDate.setTextColor(titleColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.dueDate.setCompoundDrawablePadding(0);
    }

    /**
     * Replaces the due text with the translated overdue label and adds the overdue icon;
     * bindSurvey picks this whenever the due instant is already past.
     */
    private void showOverdue(ViewHolder holder) {
        holder.dueDate.setText(translate("ma_label_overdue"));
        holder.dueDate.setTextColor(overdueColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
        holder.dueDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * Replaces the due text with the translated today label and adds the today icon; used when the
     * due day is today but the due instant is still ahead.
     */
    private void showToday(ViewHolder holder) {
        holder.dueDate.setText(translate("ma_label_today"));
        holder.dueDate.setTextColor(grayColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
        holder.dueDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * Every visible text goes through this key lookup, so the keys passed in must match the
     * localization tables as written.
     */
    private String translate(String s) {
        return LocalizationManager.getInstance().getStringOrFallback(s);
    }

    /**
     * Resolves a logo name to a bitmap. A relative name is prefixed with the profile URL. An http
     * or https name, or any name with no profile, is used as given. The full name becomes a safe
     * file name under inboxLogos in external storage, and the decoded bitmap is cached under that
     * path. Null comes back when the file is missing or cannot be decoded. Such misses are not
     * cached, so the next call tries the file again.
     */
    public static Bitmap loadLogo(Profile profile, String logoName) {
        String photoFullName = logoName;
        // logoName must not be null at this point, or startsWith fails; showLogo screens out null
        // and blank names before calling.
        if (profile != null && !logoName.startsWith("http://") && !logoName.startsWith("https://")) {
            photoFullName = profile.getUrl() + logoName;}

        String encoded = UrlEncoder.toSafeFileName(photoFullName);
        String storage = MobiAuditBaseApplication.getStorageRoot() + "inboxLogos/";

        String path = FileUtils.getExternalDir().getAbsolutePath() + "/" + storage + encoded;
        Bitmap bm = MobiAuditBaseApplication.bitmapCache.getIfPresent(path);
        if (bm == null) {
            bm = BitmapFactory.decodeFile(path);
            if (bm != null) {
                MobiAuditBaseApplication.bitmapCache.put(path, bm);
            }
        }

        return bm;
    }

    /**
     * Shows the logo and its separator only when a non-blank name loads a bitmap. A blank name or
     * a failed load hides both, so a recycled card never shows a stale logo area.
     */
    private void showLogo(ImageView logo, View logoSep, Profile profile, String logoName) {
        if (logoName == null || logoName.trim().equals("")) {
            hideLogo(logo, logoSep, profile, logoName);
            return;
        }

        logo.setVisibility(View.VISIBLE);
        logoSep.setVisibility(View.VISIBLE);
        Bitmap bm = loadLogo(profile, logoName);
        if (bm != null) {
            BitmapDrawable drawable = new BitmapDrawable(MobiAuditBaseApplication.getAppContext().getResources(), bm);
            logo.setImageDrawable(drawable);

            drawable.getBitmap().getWidth();
            drawable.getBitmap().getHeight();
            // FIT_CENTER scales the bitmap to fit inside the view while keeping its aspect ratio.
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else
            hideLogo(logo, logoSep, profile, logoName);
    }

    private void hideLogo(ImageView logo, View logoSep, Profile profile, String logoName) {
        logo.setVisibility(View.GONE);
        logoSep.setVisibility(View.GONE);
    }

    /**
     * Sets the survey-independent texts once per inflated card. bindSurvey overwrites the
     * certification text with a per-survey count whenever certification is required.
     */
    private void bindLabels(ViewHolder holder, View v) {
        holder.certOpenButton.setText(translate("ma_button_certifications_go"));
        holder.openReturnedButton.setText(translate("ma_button_resume"));
        holder.returnedToShopper.setText(translate("ma_maj_message_returned_to_shoopper_short"));
        holder.returnedToShopperDetails.setText(translate("ma_maj_message_returned_to_shoopper_details"));
        holder.certificationRequired.setText(translate("ma_maj_certifications_required"));
        holder.submitButton.setText(translate("R.string.button_submit"));
        holder.acceptButton.setText(translate("ma_button_accept_focused"));
        ((TextView) v.findViewById(R.id.label_due_date)).setText(translate("label_survey_due_in").toUpperCase());
        ((TextView) v.findViewById(R.id.label_start_date)).setText(translate("ma_label_start_date").toUpperCase());
        ((TextView) v.findViewById(R.id.label_company_offering)).setText(translate("ma_label_company_offering").toUpperCase());
        ((TextView) v.findViewById(R.id.lableAddress)).setText(translate("ma_maj_label_address").toUpperCase());
        holder.createNewButton.setText(translate("ma_button_create_survey_short"));
        holder.completedMessage.setText(Html.fromHtml(translate("ma_maj_message_completed")));
        holder.labelJobId.setText(translate("ma_label_job_id"));
        holder.labelFilesAttached.setText(translate("ma_label_files_attached"));
        holder.labelCompensation.setText(translate("ma_label_compensation"));
        holder.labelReimbursement.setText(translate("ma_lable_reimbursement"));
        holder.labelPackageId.setText(translate("ma_label_package_id"));
        holder.declineButton.setText(translate("button_decline"));
        holder.labelSurveyCreateNew.setText(translate("ma_message_create_survey"));
        // Read once per inflation from the current localization.
        overdueLabel = translate("ma_maj_overdue");
    }

    /**
     * Starting this on a view dims it to half opacity at once. It keeps the view dimmed because
     * setFillAfter retains the final state of the zero-length run.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(0.5f, 0.5f);

    {
        fadeAnimation.setDuration(0);
        fadeAnimation.setFillAfter(true);
    }

    /**
     * Neutral start-date style without icon, used for future planned dates and for past ones whose
     * due instant has not yet passed.
     */
    private void resetPlannedStyle(ViewHolder holder) {
        holder.startDate.setTextColor(titleColor);
        holder.startDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.startDate.setCompoundDrawablePadding(0);
    }

    /**
     * Keeps the formatted planned date the caller has already set, but colors it as overdue and
     * adds the overdue icon.
     */
    private void showOverduePlanned(ViewHolder holder) {
        holder.startDate.setTextColor(overdueColor);
        holder.startDate.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
        holder.startDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * Replaces the start date with the translated today label and adds the today icon.
     */
    private void showTodayPlanned(ViewHolder holder) {
        holder.startDate.setText(translate("ma_label_today"));
        holder.startDate.setTextColor(grayColor);
        holder.startDate.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
        holder.startDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * Holds the card's child views, filled once in getView and kept in the card's tag so rebinding
     * a recycled card needs no view lookups.
     */
    static class ViewHolder {
        TextView title, location, dueDate, profile, companyOffering, customProperties, returnedToShopper, returnedToShopperDetails, certificationRequired, acceptanceRequired, completedMessage, labelJobId, labelFilesAttached, labelCompensation, labelReimbursement, labelPackageId, filesAttached, jobId, compensation, reimbursement, packageId, companyPhone, companyEmail,labelSurveyCreateNew;
        TextView startDate;
        View certificationRequiredContainer, acceptanceRequiredContainer, returnedContainer, card, titleDivider, completedMessageContainer, moreArea, titleContainer,createNewContainer,ornamentBlue;
        Button submitButton, acceptButton, createNewButton;
        Button certOpenButton, openButton, openReturnedButton, declineButton;
        ImageView locationLogo;
        ImageButton locationButton, moreButton;
        View locationLogoSeparator;
    }

    @SuppressLint("NewApi")
	private void bindSurvey(View v, final ViewHolder h, final Survey s) {
        // A null survey leaves the card exactly as it was last bound.
        if (s == null)
            return;
        boolean showOthers = true;

        if (s.isCertificationRequired()) {
            h.certificationRequiredContainer.setVisibility(View.VISIBLE);
            h.certOpenButton.setOnClickListener(listener);
            h.certOpenButton.setTag(s);
            // %count% is replaced with the number of certification IDs on the survey.
            h.certificationRequired.setText(translate("ma_maj_certifications_required_short").replace("%count%", "" + s.getCertIDsCount()));
            showOthers = false;
            h.titleContainer.setBackground(warningTriangle);
        } else {
            h.certOpenButton.setOnClickListener(null);
            h.certOpenButton.setTag(null);
            h.certificationRequiredContainer.setVisibility(View.GONE);
        }

        if (showOthers && s.isAcceptanceRequired()) {
            h.acceptButton.setOnClickListener(listener);
            h.acceptButton.setTag(s);
            h.acceptanceRequiredContainer.setVisibility(View.VISIBLE);
            h.titleContainer.setBackground(errorTriangle);
            // %company% becomes the profile's inbox string, or an empty string when the survey has
            // no profile.
            h.acceptanceRequired.setText(translate("ma_maj_message_accept_required_short").replace("%company%", s.getProfile() != null ? s.getProfile().getProfileStringInbox() : ""));
            showOthers = false;
        } else {
            h.acceptanceRequiredContainer.setVisibility(View.GONE);
            h.acceptButton.setOnClickListener(null);
            h.acceptButton.setTag(null);
        }
        
        if (showOthers && s.isTemplate()) {
        	h.createNewButton.setVisibility(View.VISIBLE);
            h.createNewButton.setOnClickListener(listener);
            h.createNewButton.setTag(s);
            h.createNewContainer.setVisibility(View.VISIBLE);
            h.titleContainer.setBackground(greenTriangle);
            showOthers = false;
        } else {
            h.createNewButton.setOnClickListener(null);
            h.createNewButton.setTag(null);
            h.createNewContainer.setVisibility(View.GONE);
        }

        // In the else branch, hiding returnedContainer hides the whole returned block.
        if (showOthers && s.isReturnedToShopper()) {
            h.returnedToShopper.setVisibility(View.VISIBLE);

            h.returnedContainer.setVisibility(View.VISIBLE);
            h.openReturnedButton.setOnClickListener(listener);
            h.openReturnedButton.setTag(s);
            showOthers = false;
            h.titleContainer.setBackground(errorTriangle);
        } else {
            h.openReturnedButton.setOnClickListener(null);
            h.openReturnedButton.setTag(null);
            h.returnedContainer.setVisibility(View.GONE);
        }

        // Submit is offered when stat is "complete", or when allowSendIncomplete is "1" and stat
        // is any non-empty value, and only while the survey is not submitting. A null stat never
        // shows it. Its green triangle overrides any triangle set above. When showOthers is still
        // true, the blue background below overrides it in turn.
        if ((s.getStat() != null && (s.getStat().equals("complete") || (s.getAllowSendIncomplete() != null &&
                s.getAllowSendIncomplete().equals("1") && !s.getStat().equals("")))) && !s.submitting) {
            h.submitButton.setVisibility(View.VISIBLE);
            h.submitButton.setOnClickListener(listener);
            h.submitButton.setTag(s);

            h.completedMessageContainer.setVisibility(View.VISIBLE);
            h.titleContainer.setBackground(greenTriangle);
        } else {
            h.submitButton.setVisibility(View.GONE);
            h.completedMessageContainer.setVisibility(View.GONE);
        }

        // The title is rendered as HTML from the escaped name.
        h.title.setText(Html.fromHtml(s.getEscapedName()));

        if (showOthers) {
            // this is the usual case of normal surveys - button open is shown
            h.openButton.setVisibility(View.VISIBLE);
            h.openButton.setOnClickListener(listener);
            h.openButton.setTag(s);
            // A work flag of "1" labels the open button as resume; any other value, including
            // null, gives the plain open label.
            if ("1".equals(s.getWork()))
                h.openButton.setText(translate("ma_button_resume"));
            else
                h.openButton.setText(translate("ma_maj_button_survey_open"));
                
            // setBackgroundColor replaces whatever triangle drawable this recycled card carried,
            // and the divider is swapped for the blue ornament.
            h.titleContainer.setBackgroundColor(blueColor);
            h.titleDivider.setVisibility(View.GONE);
            h.ornamentBlue.setVisibility(View.VISIBLE);
            
        } else {
            h.ornamentBlue.setVisibility(View.GONE);
            h.openButton.setVisibility(View.GONE);
            h.titleDivider.setVisibility(View.VISIBLE);
        }
        
        // The logo and the location button are bound for every survey, whatever its status.
        showLogo(h.locationLogo, h.locationLogoSeparator, s.getProfile(), s.getLocationLogoUnescaped());
        h.locationButton.setOnClickListener(listener);
        h.locationButton.setTag(s);
            
        List<CustomProperty> cps = s.getCustomProperties();
        // Custom properties appear only when the list is non-empty and the formatted string is
        // non-null; otherwise the field is hidden.
        if (cps != null && cps.size() > 0) {
            String customPropertiesString = s.getCustomPropertiesString();
            if (customPropertiesString != null) {
                h.customProperties.setVisibility(View.VISIBLE);
                h.customProperties.setText(Html.fromHtml(customPropertiesString));
            } else {
                h.customProperties.setVisibility(View.GONE);
            }
        } else
            h.customProperties.setVisibility(View.GONE);

        // Day-level comparisons with today use the truncated dates. The overdue tests compare the
        // full due instant with now, so a due time earlier today counts as overdue.
        final Date planed = s.getPlannedDate();
        final Date due = s.getDueUtcDate();

        Date planedTrucated = null;
        if (planed != null) // to compare today
            planedTrucated = DateTruncator.truncate(planed, Calendar.DATE);

        Date dueTrucated = null;
        if (due != null) // to compare today
            dueTrucated = DateTruncator.truncate(due, Calendar.DATE);

        final Date today = DateTruncator.truncate(new Date(), Calendar.DATE);
        // Today's planned date gets the today label. A past one shows its formatted date, and any
        // other value, including null, shows the formatted date in neutral style.
        if (planedTrucated != null && planedTrucated.equals(today))
            showTodayPlanned(h);
        else if (planedTrucated != null && planedTrucated.before(today)) {
            h.startDate.setText(s.getPlannedForInbox());

            // A past start date is flagged overdue only if the due instant has also passed.
            if (due != null && due.before(new Date()))
                showOverduePlanned(h);
            else
                resetPlannedStyle(h);
        } else {
            h.startDate.setText(s.getPlannedForInbox());
            resetPlannedStyle(h);
        }

        // No due date shows a dash in the neutral style.
        if (due == null) {
            h.dueDate.setText("-");
            applyTitleDue(h);
        } else {
            // The negated daysBetween result is used only in the future-due branch below. For
            // example, a result of -4 gives days = 4, which fills %days%. A value of exactly 1
            // picks the singular label instead.
            int days = -DateUtils.daysBetween(today, dueTrucated);
            // Overdue is tested before today, so a due time that passed earlier today shows
            // overdue rather than today.
            if (due.getTime() < new Date().getTime()) // overdue
                showOverdue(h);
            else if (dueTrucated.equals(today))
                showToday(h);
            else {
                h.dueDate.setText(days == 1 ? translate("ma_label_due_in_one_day") : translate("ma_label_due_in_n_days").replace("%days%", String.format("%d", days)));
                // A future due date turns gray once the planned day has arrived or passed;
                // otherwise it keeps the title color.
                if (planedTrucated != null && (planedTrucated.equals(today) || planedTrucated.before(today)))
                    applyGrayDue(h);
                else
                    applyTitleDue(h);
            }
        }

        // The expanded state is stored on the survey, so it follows the survey when the card is
        // recycled. Here it is applied without animation.
        if (s.isMoreVisible()) {
            h.moreArea.setVisibility(View.VISIBLE);
            h.moreButton.setImageResource(R.drawable.more_up);
        } else {
            h.moreArea.setVisibility(View.GONE);
            h.moreButton.setImageResource(R.drawable.more_down);
        }

        // One listener serves both the more button and the whole card. It flips the survey's flag,
        // then animates the area and swaps the arrow to match the new state.
        View.OnClickListener moreListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                s.setMoreVisible(!s.isMoreVisible());
                if (!s.isMoreVisible()) {
                    ExpandAnimations.collapse(h.moreArea);
                    h.moreButton.setImageResource(R.drawable.more_down);

                } else {
                    ExpandAnimations.expand(h.moreArea);
                    h.moreButton.setImageResource(R.drawable.more_up);
                }
            }
        };

        h.moreButton.setOnClickListener(moreListener);
        h.card.setOnClickListener(moreListener);

        h.jobId.setText(s.getIdForInbox());
        h.filesAttached.setText(String.format("%d", s.getImageCount()));

        // The profile line and its label appear only when several profiles are active and this
        // survey has a profile.
        if (multiProfile) {
            if (s.getProfile() != null) {
                h.profile.setVisibility(View.VISIBLE);
                h.companyOffering.setVisibility(View.VISIBLE);
                String st = s.getProfile().getProfileStringInbox();
                h.profile.setText(Html.fromHtml(st));
                h.profile.setTextColor(titleColor);
            } else {
                h.profile.setOnClickListener(null);
                h.profile.setVisibility(View.GONE);
                h.companyOffering.setVisibility(View.GONE);
            }
        } else {
            h.profile.setOnClickListener(null);
            h.profile.setVisibility(View.GONE);
            h.companyOffering.setVisibility(View.GONE);
        }

        // Each bind installs a new click listener holding this survey's phone number, shown
        // underlined via HTML. An empty or missing number hides the field and removes the
        // listener.
        final String mspPhone = s.getProfile() != null ? s.getProfile().getMspPhone() : null;
        if (mspPhone != null && !mspPhone.isEmpty()) {
            h.companyPhone.setVisibility(View.VISIBLE);
            h.companyPhone.setText(Html.fromHtml("<u>" + mspPhone + "</u>"));
            // Click listener to the phone
            h.companyPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.dialPhone(mspPhone);
                }
            });
        } else {
            h.companyPhone.setOnClickListener(null);
            h.companyPhone.setVisibility(View.GONE);
        }

        final String mspEmail = s.getProfile() != null ? s.getProfile().getMspEmail() : null;
        if (mspEmail != null && !mspEmail.isEmpty()) {
            h.companyEmail.setVisibility(View.VISIBLE);
            h.companyEmail.setText(Html.fromHtml("<u>" + mspEmail + "</u>"));
            // Click listener to the email
            h.companyEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The email subject combines the job id, location id and location name; the
                    // body is a fixed greeting.
                    listener.sendEmail(mspEmail,"Job ID: " + s.getId() + ": " + s.getLocid() + "-" + s.getLocationName(), "Hello, \n" );
                }
            });
        } else {
            h.companyEmail.setOnClickListener(null);
            h.companyEmail.setVisibility(View.GONE);
        }

        // A non-empty rate is formatted and followed by the survey's currency; a null or empty
        // rate shows a dash.
        String comp_rate = s.getPayRate();
        if(comp_rate != null && !comp_rate.equals("")) {
            h.compensation.setText(UrlEncoder.formatAmount(comp_rate) + ' ' + s.payCurrency);
        } else {
        	h.compensation.setText("-");
        }

        String reimb = s.getPayReimbursement();
        if(reimb != null && !reimb.equals("")) {
            // The reimbursement text is the translated "up to" prefix, the formatted amount, then
            // the currency.
            h.reimbursement.setText(translate("ma_lable_reimbursement_up_to") + ' ' + UrlEncoder.formatAmount(reimb) + ' ' + s.payCurrency);
        } else {
            h.reimbursement.setText("-");
        }

        String package_id = s.getPackageID();
        if(package_id != null && !package_id.equals("")) {
            h.packageId.setText(package_id);
        } else {
            h.packageId.setText("-");
        }

        // Decline is wired for every survey, whatever its status.
        h.declineButton.setOnClickListener(listener);
        h.declineButton.setTag(s);

        // Runs last so a subclass decides how the location line looks after the rest of the card
        // is bound.
        bindLocation(v, h, s);
    }

    @Override
    public void onUpdated() {
        // The profile flag is recomputed before notifying, so the cards rebound by the refresh use
        // the current profile count.
        updateMultiProfile();
        notifyDataSetChanged();

        if(getCount() == 0) {
            listener.updateEmptyState();
        }
    }

    @Override
    public int getCount() {
        return model.size();
    }

    @Override
    public Object getItem(int position) {
        return model.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Creates the view for this list item, reusing the holder of a recycled view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder h = null;
        View v = null;
        Survey survey = null;

        // A recycled view already carries its holder, so only a new inflation looks up children
        // and binds labels; every call then rebinds the survey at the position.
        if (convertView != null) {
            v = convertView;
            h = (ViewHolder) v.getTag();
        } else {
            v = inflater.inflate(R.layout.inbox_list_item, null);
            h = new ViewHolder();

            h.title = (TextView) v.findViewById(R.id.surveyTitle);
            h.location = (TextView) v.findViewById(R.id.surveyLocation);
            h.dueDate = (TextView) v.findViewById(R.id.surveyDueDate);
            h.startDate = (TextView) v.findViewById(R.id.surveyStartDate);
            h.profile = (TextView) v.findViewById(R.id.surveyProfile);
            h.companyOffering = (TextView) v.findViewById(R.id.label_company_offering);

            h.locationLogo = (ImageView) v.findViewById(R.id.locationLogo);
            h.locationLogoSeparator = v.findViewById(R.id.locationLogoSep);

            h.submitButton = (Button) v.findViewById(R.id.surveySubmit);
            h.locationButton = ((ImageButton) v.findViewById(R.id.buttonLocation));

            h.acceptButton = (Button) v.findViewById(R.id.surveyAccept);
            h.returnedToShopper = (TextView) v.findViewById(R.id.surveyReturnedToShopper);
            h.returnedToShopperDetails = (TextView) v.findViewById(R.id.surveyReturnedToShopperDetails);

            h.returnedContainer = v.findViewById(R.id.returnedContainer);

            h.certificationRequired = (TextView) v.findViewById(R.id.surveyCertificationRequired);
            h.certificationRequiredContainer = v.findViewById(R.id.surveyCertificationRequiredContainer);
            h.customProperties = (TextView) v.findViewById(R.id.customProperties);
            h.card = v.findViewById(R.id.card);
            h.acceptanceRequiredContainer = v.findViewById(R.id.acceptanceRequiredContainer);
            h.acceptanceRequired = (TextView) v.findViewById(R.id.acceptanceRequired);
            h.openButton = (Button) v.findViewById(R.id.surveyOpen);
            h.createNewButton = (Button) v.findViewById(R.id.surveyCreateNew);
            h.createNewContainer = v.findViewById(R.id.createNewContainer);
            h.labelSurveyCreateNew = (TextView) v.findViewById(R.id.labelSurveyCreateNew);
            h.openReturnedButton = (Button) v.findViewById(R.id.surveyOpenReturned);
            h.completedMessageContainer = v.findViewById(R.id.completedMessageContainer);
            h.completedMessage = (TextView) v.findViewById(R.id.completedMessage);

            h.titleDivider = v.findViewById(R.id.surveyTitleDevider);
            h.titleContainer = v.findViewById(R.id.surveyTitleContainer);
            h.certOpenButton = (Button) v.findViewById(R.id.buttonCertOpen);
            h.ornamentBlue = v.findViewById(R.id.ornamentBLue);
            h.moreButton = (ImageButton) v.findViewById(R.id.inboxMore);
            h.moreArea = v.findViewById(R.id.moreArea);

            h.labelJobId = (TextView) v.findViewById(R.id.labelJobId);
            h.jobId = (TextView) v.findViewById(R.id.jobId);

            h.labelFilesAttached = (TextView) v.findViewById(R.id.labelFilesAttached);
            h.filesAttached = (TextView) v.findViewById(R.id.filesAttached);

            h.labelCompensation = (TextView) v.findViewById(R.id.labelCompensation);
            h.compensation = (TextView) v.findViewById(R.id.compensation);

            h.labelReimbursement = (TextView) v.findViewById(R.id.labelReimbursement);
            h.reimbursement = (TextView) v.findViewById(R.id.reimbursement);

            h.labelPackageId = (TextView) v.findViewById(R.id.labelPackageId);
            h.packageId = (TextView) v.findViewById(R.id.packageId);

            h.declineButton = (Button) v.findViewById(R.id.declineButton);

            h.card = v.findViewById(R.id.card);
            h.companyPhone = (TextView) v.findViewById(R.id.companyPhone);
            h.companyEmail = (TextView) v.findViewById(R.id.companyEmail);
            // Labels are bound only here because they do not vary by survey, and the tag keeps the
            // holder for later reuse of this view.
            bindLabels(h, v);
            v.setTag(h);

        }
        // getItem returns the list's element untyped, so it is cast back to Survey before binding.
        survey = (Survey) getItem(position);
        bindSurvey(v, h, survey);
        return v;

    }

    /**
     * Sets the flag to whether more than one profile is active.
     */
    public void updateMultiProfile() {
        // Zero or one active profile gives false.
        multiProfile = ProfileStore.getInstance().getActiveProfiles().size() > 1;
    }
    
    /**
     * Default location line: the escaped location rendered as HTML. CityAdapter and
     * NoLocationAdapter override this.
     */
    protected void bindLocation(View v, ViewHolder h, Survey s) {
        h.location.setText(Html.fromHtml(s.getEscapedLocation()));
    }
    
}
