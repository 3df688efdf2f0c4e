/*
 * Turns a ConfirmDialog.Builder into a fully configured dialog. resolveTheme and resolveLayout
 * choose the style and layout resources from builder fields. setupDialog then fills in the dialog,
 * and it expects dialog.rootLayout to be set already, because it finds every child view through
 * it. It resolves colours from theme attributes and writes them back into the builder. It then
 * styles the title, content and three buttons, builds a list adapter for plain items, and hands
 * off to setupProgress and setupInput. Because the builder is changed along the way, later steps
 * read colours that earlier steps resolved.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.internal.MDButton;

import java.util.ArrayList;
import java.util.Arrays;

class DialogInit {

    /**
     * Reads md_dark_theme, using the builder's current DARK choice as the fallback. It then
     * rewrites builder.theme to the outcome, so the theme checks in setupDialog see the resolved
     * value, and returns the matching style.
     */
    public static int resolveTheme(ConfirmDialog.Builder builder) {
        final boolean isDarkTheme = DialogUtils.resolveBoolean(builder.context, ResIds.Attr.md_dark_theme,
                builder.theme == DialogTheme.DARK);
        builder.theme = isDarkTheme ? DialogTheme.DARK : DialogTheme.LIGHT;
        return isDarkTheme ? ResIds.Style.MD_Dark : ResIds.Style.MD_Light;
    }

    /**
     * Picks the first match in this order: custom view, then a non-empty item array or any
     * adapter, then determinate progress, then indeterminate progress, then input, then basic. For
     * example, a builder with both items and an input callback gets the list layout.
     */
    public static int resolveLayout(ConfirmDialog.Builder builder) {
        if (builder.customView != null) {
            return ResIds.Layout.md_dialog_custom;
        }
        if ((builder.items != null && builder.items.length > 0) || builder.listAdapter != null) {
            return ResIds.Layout.md_dialog_list;
        }
        // Progress values of -2 or less mean no determinate progress. A value of -1 or more
        // selects the progress layout before indeterminateProgress is even checked.
        if (builder.progress > -2) {
            return ResIds.Layout.md_dialog_progress;
        }
        if (builder.indeterminateProgress) {
            return ResIds.Layout.md_dialog_progress_indeterminate;
        }

        // Reached only when nothing above matched. An empty items array with no adapter also lands
        // here.
        return builder.inputCallback != null ? ResIds.Layout.md_dialog_input : ResIds.Layout.md_dialog_basic;
    }

    /**
     * Applies default styling/parameter processing to the dialog
     *
     * @param dialog Dialog to process and apply everything to
     */
    public static void setupDialog(ConfirmDialog dialog) {
        // Every later step reads and writes this builder directly, so colours resolved here are
        // visible to setupProgress, setupInput and createButtonColors.
        ConfirmDialog.Builder builder = dialog.builder;
        dialog.setCancelable(builder.cancelable);
        // A background of 0 counts as unset and is looked up from md_background_color. If that
        // also yields 0, the root layout keeps its own background.
        if (builder.backgroundColor == 0) {
            builder.backgroundColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_background_color);
        }
        if (builder.backgroundColor != 0) {
            dialog.rootLayout.setBackgroundColor(builder.backgroundColor);
        }

        // The builder's own colour is passed as the fallback for each attribute lookup, and the
        // result overwrites the builder field.
        builder.positiveColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_positive_color, builder.positiveColor);
        builder.neutralColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_neutral_color, builder.neutralColor);
        builder.negativeColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_negative_color, builder.negativeColor);
        builder.widgetColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_widget_color, builder.widgetColor);
        // Only when the caller never set a title colour explicitly: md_title_color is tried, with
        // the platform primary text colour as the fallback.
        if (!builder.titleColorSet) {
            final int primaryTextColor =
                    DialogUtils.resolveColor(builder.context, android.R.attr.textColorPrimary);
            builder.titleColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_title_color, primaryTextColor);
            // The colour still equals the platform default, so it is checked against the dialog
            // theme. A dark colour on a DARK dialog, or a light colour on a LIGHT dialog, is
            // swapped for the inverse primary text colour.
            if (builder.titleColor == primaryTextColor) {
                // Use the inverse text color when the default one does not suit the dialog theme
                if (DialogUtils.isColorDark(builder.titleColor)) {
                    if (builder.theme == DialogTheme.DARK) {
                        builder.titleColor = DialogUtils.resolveColor(builder.context, android.R.attr.textColorPrimaryInverse);
                    }
                } else if (builder.theme == DialogTheme.LIGHT) {
                    builder.titleColor = DialogUtils.resolveColor(builder.context, android.R.attr.textColorPrimaryInverse);
                }
            }
        }
        // Same rule as the title, using the secondary text colour and its inverse.
        if (!builder.contentColorSet) {
            final int secondaryTextColor =
                    DialogUtils.resolveColor(builder.context, android.R.attr.textColorSecondary);
            builder.contentColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_content_color, secondaryTextColor);
            if (builder.contentColor == secondaryTextColor) {
                // Use the inverse text color when the default one does not suit the dialog theme
                if (DialogUtils.isColorDark(builder.contentColor)) {
                    if (builder.theme == DialogTheme.DARK) {
                        builder.contentColor = DialogUtils.resolveColor(builder.context, android.R.attr.textColorSecondaryInverse);
                    }
                } else if (builder.theme == DialogTheme.LIGHT) {
                    builder.contentColor = DialogUtils.resolveColor(builder.context, android.R.attr.textColorSecondaryInverse);
                }
            }
        }
        // Item colour falls back to the content colour resolved just above, so this block must
        // stay after the content block.
        if (!builder.itemColorSet) {
            builder.itemColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_item_color, builder.contentColor);
        }

        //Build title and content views
        dialog.titleView = (TextView) dialog.rootLayout.findViewById(ResIds.Id.title);
        dialog.iconView = (ImageView) dialog.rootLayout.findViewById(ResIds.Id.icon);
        dialog.titleFrame = dialog.rootLayout.findViewById(ResIds.Id.titleFrame);
        dialog.contentView = (TextView) dialog.rootLayout.findViewById(ResIds.Id.content);
        // listView is null for layouts without a list, and the list setup below checks for that.
        dialog.listView = (ListView) dialog.rootLayout.findViewById(ResIds.Id.contentListView);
        // Every layout must provide all three button ids, because these views are used below
        // without checks.
        dialog.positiveButton = (MDButton) dialog.rootLayout.findViewById(ResIds.Id.buttonDefaultPositive);
        dialog.neutralButton = (MDButton) dialog.rootLayout.findViewById(ResIds.Id.buttonDefaultNeutral);
        dialog.negativeButton = (MDButton) dialog.rootLayout.findViewById(ResIds.Id.buttonDefaultNegative);
        // Setup buttons in case text is specified
        if (builder.inputCallback != null && builder.positiveText == null) {
            // An input dialog with no positive text gets the platform OK label, so it always has a
            // button for submitting.
            builder.positiveText = builder.context.getText(android.R.string.ok);
        }
        dialog.positiveButton.setVisibility(builder.positiveText != null ? View.VISIBLE : View.GONE);
        dialog.neutralButton.setVisibility(builder.neutralText != null ? View.VISIBLE : View.GONE);
        dialog.negativeButton.setVisibility(builder.negativeText != null ? View.VISIBLE : View.GONE);

        // Copied to a local so that the theme and limit overrides below leave builder.maxIconSize
        // unchanged.
        int maxIconSize = builder.maxIconSize;
        // An icon set in the builder wins over the md_icon theme attribute. With neither, the icon
        // view is hidden.
        if (builder.icon != null) {
            dialog.iconView.setVisibility(View.VISIBLE);
            dialog.iconView.setImageDrawable(builder.icon);
        } else {
            Drawable d = DialogUtils.resolveDrawable(builder.context, ResIds.Attr.md_icon);
            if (d != null) {
                dialog.iconView.setVisibility(View.VISIBLE);
                dialog.iconView.setImageDrawable(d);
            } else {
                dialog.iconView.setVisibility(View.GONE);
            }
        }

        // A size of -1 means the builder gave none, so the theme's md_icon_max_size dimension is
        // used.
        if (maxIconSize == -1) {
            maxIconSize = DialogUtils.resolveDimension(builder.context, ResIds.Attr.md_icon_max_size);
        }
        // Limiting to the default size replaces whatever size was chosen above with the
        // md_icon_max_size dimension resource.
        if (builder.limitIconToDefaultSize || DialogUtils.resolveBoolean(builder.context, ResIds.Attr.md_icon_limit_icon_to_default_size)) {
            maxIconSize = builder.context.getResources().getDimensionPixelSize(ResIds.Dimen.md_icon_max_size);
        }
        // Only a non-negative size caps the icon. A size of 48, for example, sets both max height
        // and max width to 48, and adjustViewBounds keeps the aspect ratio.
        if (maxIconSize > -1) {
            dialog.iconView.setAdjustViewBounds(true);
            dialog.iconView.setMaxHeight(maxIconSize);
            dialog.iconView.setMaxWidth(maxIconSize);
            dialog.iconView.requestLayout();
        }

        // The md_divider attribute serves as the fallback for md_divider_color, and the result is
        // stored in the builder before it is applied.
        int defaultDividerColor = DialogUtils.resolveColor(dialog.getContext(), ResIds.Attr.md_divider);
        builder.dividerColor = DialogUtils.resolveColor(builder.context, ResIds.Attr.md_divider_color, defaultDividerColor);
        dialog.rootLayout.setDividerColor(builder.dividerColor);

        // Setup title
        if (builder.title == null) {
            // A null title hides the whole title frame rather than just the text view.
            dialog.titleFrame.setVisibility(View.GONE);
        } else {
            dialog.titleView.setText(builder.title);
            dialog.applyFont(dialog.titleView, builder.titleFont);
            dialog.titleView.setTextColor(builder.titleColor);
            // Gravity positions the text on every version. setTextAlignment exists only from API
            // 17, hence the version check.
            dialog.titleView.setGravity(builder.titleGravity.getGravity());
            if (Build.VERSION.SDK_INT >= 17) {
                dialog.titleView.setTextAlignment(builder.titleGravity.getOffset());
            }
        }

        // Setup content
        if (dialog.contentView != null) {
            // A layout may lack a content view, hence the guard around this block. When the view
            // is present, null content hides it.
            if (builder.content != null) {
                dialog.contentView.setText(builder.content);
                // LinkMovementMethod makes links inside the content text clickable.
                dialog.contentView.setMovementMethod(new LinkMovementMethod());
                dialog.applyFont(dialog.contentView, builder.contentFont);
                // Uses no extra spacing and the builder's value as the line spacing multiplier.
                dialog.contentView.setLineSpacing(0, builder.lineSpacing);
                // Links take the positive button colour. A positive colour of 0 means unset, and
                // the primary text colour is used instead.
                if (builder.positiveColor == 0) {
                    dialog.contentView.setLinkTextColor(DialogUtils.resolveColor(dialog.getContext(), android.R.attr.textColorPrimary));
                } else {
                    dialog.contentView.setLinkTextColor(builder.positiveColor);
                }
                dialog.contentView.setTextColor(builder.contentColor);
                dialog.contentView.setGravity(builder.contentGravity.getGravity());
                if (Build.VERSION.SDK_INT >= 17) {
                    dialog.contentView.setTextAlignment(builder.contentGravity.getOffset());
                }
            } else {
                dialog.contentView.setVisibility(View.GONE);
            }
        }

        // Set button stacking if required
        dialog.rootLayout.setButtonGravity(builder.buttonGravity);
        // The gravity and stacking settings go to the root layout, which arranges the buttons.
        dialog.rootLayout.setButtonStackedGravity(builder.stackedButtonGravity);
        dialog.rootLayout.setForceStack(builder.forceStack);

        boolean allCaps;
        // All-caps holds only if both the platform textAllCaps (API 14+) and the own textAllCaps
        // attribute resolve true, each defaulting to true. Below API 14, only the own attribute is
        // read.
        if (Build.VERSION.SDK_INT >= 14) {
            allCaps = DialogUtils.resolveBoolean(builder.context, android.R.attr.textAllCaps, true);
            if (allCaps) {
                allCaps = DialogUtils.resolveBoolean(builder.context, ResIds.Attr.textAllCaps, true);
            }
        } else {
            allCaps = DialogUtils.resolveBoolean(builder.context, ResIds.Attr.textAllCaps, true);
        }

        // Setup positive button
        MDButton button = dialog.positiveButton;
        // Every button uses the title font.
        dialog.applyFont(button, builder.titleFont);
        button.setAllCapsCompat(allCaps);
        button.setText(builder.positiveText);
        // Each button gets a two-state colour list built from its resolved colour; see
        // createButtonColors.
        button.setTextColor(createButtonColors(builder.context, builder.positiveColor));
        // Stacked and side-by-side button layouts use separate background selectors.
        dialog.positiveButton.setStackedSelector(dialog.getActionSelector(DialogAction.POSITIVE, true));
        dialog.positiveButton.setDefaultSelector(dialog.getActionSelector(DialogAction.POSITIVE, false));
        // The DialogAction tag lets the dialog, which is the one click listener for all three
        // buttons, tell which action was pressed.
        dialog.positiveButton.setTag(DialogAction.POSITIVE);
        dialog.positiveButton.setOnClickListener(dialog);
        dialog.positiveButton.setVisibility(View.VISIBLE);

        // Setup negative button
        button = dialog.negativeButton;
        // Same setup as the positive button, here for NEGATIVE.
        dialog.applyFont(button, builder.titleFont);
        button.setAllCapsCompat(allCaps);
        button.setText(builder.negativeText);
        button.setTextColor(createButtonColors(builder.context, builder.negativeColor));
        dialog.negativeButton.setStackedSelector(dialog.getActionSelector(DialogAction.NEGATIVE, true));
        dialog.negativeButton.setDefaultSelector(dialog.getActionSelector(DialogAction.NEGATIVE, false));
        dialog.negativeButton.setTag(DialogAction.NEGATIVE);
        dialog.negativeButton.setOnClickListener(dialog);
        dialog.negativeButton.setVisibility(View.VISIBLE);

        // Setup neutral button
        button = dialog.neutralButton;
        // Same setup as the positive button, here for NEUTRAL.
        dialog.applyFont(button, builder.titleFont);
        button.setAllCapsCompat(allCaps);
        button.setText(builder.neutralText);
        button.setTextColor(createButtonColors(builder.context, builder.neutralColor));
        dialog.neutralButton.setStackedSelector(dialog.getActionSelector(DialogAction.NEUTRAL, true));
        dialog.neutralButton.setDefaultSelector(dialog.getActionSelector(DialogAction.NEUTRAL, false));
        dialog.neutralButton.setTag(DialogAction.NEUTRAL);
        dialog.neutralButton.setOnClickListener(dialog);
        dialog.neutralButton.setVisibility(View.VISIBLE);

        if (builder.multiChoiceCallback != null) {
            // A multi-choice dialog starts with an empty selection list. It is replaced below if
            // the builder supplies initial indices.
            dialog.selectedIndices = new ArrayList<>();
        }

        if (dialog.listView != null) {
            // Same list condition as in resolveLayout.
            if ((builder.items != null && builder.items.length > 0) || builder.listAdapter != null) {
                dialog.listView.setSelector(dialog.getListSelector());
                // Only plain items get the built-in adapter. Its mode depends on which callback is
                // set, and single-choice wins when both callbacks are present.
                if (builder.listAdapter == null) {
                    if (builder.singleChoiceCallback != null) {
                        dialog.selectedMode = ConfirmDialog.ListType.SINGLE;
                    } else if (builder.multiChoiceCallback != null) {
                        dialog.selectedMode = ConfirmDialog.ListType.MULTI;
                        if (builder.selectedIndices != null) {
                            // Copies the builder's indices into a new mutable list, so selection
                            // changes never touch the builder's array.
                            dialog.selectedIndices = new ArrayList<>(Arrays.asList(builder.selectedIndices));
                        }
                    } else {
                        dialog.selectedMode = ConfirmDialog.ListType.REGULAR;
                    }
                    // The generated adapter is stored back in builder.listAdapter.
                    builder.listAdapter = new OptionAdapter(dialog,
                            ConfirmDialog.ListType.getAdapterType(dialog.selectedMode), ResIds.Id.title, builder.items);
                } else if (builder.listAdapter instanceof RoomStyledAdapter) {
                    ((RoomStyledAdapter) builder.listAdapter).setStyle(dialog);
                }
            }
        }

        // Setup progress dialogs
        setupProgress(dialog);
        // Both helpers read builder.contentColor and widgetColor, so they run only after the
        // colours are resolved above.
        setupInput(dialog);
        if (builder.customView != null) {
            // The custom-view layout must contain customViewFrame. The frame is kept on the
            // dialog.
            FrameLayout frame = (FrameLayout) dialog.rootLayout.findViewById(ResIds.Id.customViewFrame);
            dialog.customViewFrame = frame;
            View innerView = builder.customView;
            // When wrapping, vertical content padding always goes on the scroll view. Horizontal
            // frame padding goes on the scroll view for an EditText and on the inner view
            // otherwise. With clipToPadding off, content scrolls into that padding.
            if (builder.wrapInScrollView) {
                final Resources r = dialog.getContext().getResources();
                final int framePadding =
                        r.getDimensionPixelSize(ResIds.Dimen.md_dialog_frame_margin);
                ScrollView scrollView = new ScrollView(dialog.getContext());
                final int padding = r.getDimensionPixelSize(ResIds.Dimen.md_content_padding_top);
                final int paddingBottom =
                        r.getDimensionPixelSize(ResIds.Dimen.md_content_padding_bottom);
                scrollView.setClipToPadding(false);
                if (innerView instanceof EditText) {
                    scrollView.setPadding(framePadding, padding, framePadding, paddingBottom);
                } else {
                    scrollView.setPadding(0, padding, 0, paddingBottom);
                    innerView.setPadding(framePadding, 0, framePadding, 0);
                }

                // The inner view fills the width and wraps its height inside the scroll view,
                // which then takes its place as the view added to the frame.
                scrollView.addView(innerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                innerView = scrollView;
            }
            frame.addView(innerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dialog.prepareDialog();


        // Each listener is set only when the builder provides one, so a listener already on the
        // dialog stays when the builder has none.
        if (builder.showListener != null) {
            dialog.setOnShowListener(builder.showListener);
        }
        if (builder.cancelListener != null) {
            dialog.setOnCancelListener(builder.cancelListener);
        }
        if (builder.dismissListener != null) {
            dialog.setOnDismissListener(builder.dismissListener);
        }
        if (builder.keyListener != null) {
            dialog.setOnKeyListener(builder.keyListener);
        }

        dialog.prepareWindow();
        dialog.attachRoot(dialog.rootLayout);
        dialog.finishSetup();
    }

    /**
     * Does nothing unless progress is requested, and returns early if the layout lacks the
     * platform progress view. Determinate progress starts at 0 of progressMax. With showMinMax and
     * a progressMax of 100, for example, the min/max text reads "0/100".
     */
    private static void setupProgress(ConfirmDialog dialog) {
        ConfirmDialog.Builder builder = dialog.builder;
        //Init ProgressBar
        if (builder.indeterminateProgress || builder.progress > -2) {
            dialog.progressBar = (ProgressBar) dialog.rootLayout.findViewById(android.R.id.progress);
            if (dialog.progressBar == null) {
                return;
            }

            // Both modes are tinted with the widget colour.
            TintHelper.tintProgressBar(dialog.progressBar, builder.widgetColor);
            // Indeterminate bars get only the tint. The label and min/max views are left alone.
            if (!builder.indeterminateProgress) {
                dialog.progressBar.setProgress(0);
                dialog.progressBar.setMax(builder.progressMax);
                dialog.progressLabel = (TextView) dialog.rootLayout.findViewById(ResIds.Id.label);
                dialog.progressLabel.setTextColor(builder.contentColor);
                dialog.applyFont(dialog.progressLabel, builder.titleFont);
                dialog.progressMinMax = (TextView) dialog.rootLayout.findViewById(ResIds.Id.minMax);
                dialog.progressMinMax.setTextColor(builder.contentColor);
                dialog.applyFont(dialog.progressMinMax, builder.contentFont);
                if (builder.showMinMax) {
                    dialog.progressMinMax.setVisibility(View.VISIBLE);
                    dialog.progressMinMax.setText("0/" + builder.progressMax);
                    // The bar's layout params are treated as margin params, and their left and
                    // right margins are zeroed whenever the min/max text is shown.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialog.progressBar.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                } else {
                    dialog.progressMinMax.setVisibility(View.GONE);
                }
                dialog.progressLabel.setText("0%"); //since progress will always be initialized to 0
            }
        }
    }

    /**
     * Styles the input field only when the layout has android.R.id.input, and otherwise returns at
     * once.
     */
    private static void setupInput(ConfirmDialog dialog) {
        ConfirmDialog.Builder builder = dialog.builder;
        dialog.inputEditText = (EditText) dialog.rootLayout.findViewById(android.R.id.input);

        if (dialog.inputEditText == null) {
            return;
        }
        dialog.applyFont(dialog.inputEditText, builder.contentFont);

        if (builder.inputPrefill != null) {
            dialog.inputEditText.setText(builder.inputPrefill);
        }
        dialog.setupInputWatcher();
        dialog.inputEditText.setHint(builder.inputHint);
        dialog.inputEditText.setSingleLine();
        dialog.inputEditText.setTextColor(builder.contentColor);
        // The hint uses the content colour at 30% alpha.
        dialog.inputEditText.setHintTextColor(DialogUtils.withAlpha(builder.contentColor, 0.3f));
        TintHelper.tintEditText(dialog.inputEditText, dialog.builder.widgetColor);

        // An input type of -1 keeps the EditText's default input type.
        if (builder.inputType != -1) {
            dialog.inputEditText.setInputType(builder.inputType);

            // Any input type whose bits include the password variation, such as text combined with
            // password, also gets the masking transformation.
            if ((builder.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                dialog.inputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

        // The input counter reuses the minMax id. A max length above -1 shows the count of the
        // trimmed prefill, so a prefill of "  ab " counts 2. Otherwise the counter is hidden and
        // the field set to null.
        dialog.inputMinMax = (TextView) dialog.rootLayout.findViewById(ResIds.Id.minMax);
        if (builder.inputMaxLength > -1) {
            dialog.updateCharCount(dialog.inputEditText.getText().toString().trim().length());
        } else {
            dialog.inputMinMax.setVisibility(View.GONE);
            dialog.inputMinMax = null;
        }
    }

    /**
     * Builds a two-entry colour list: the disabled state gets the colour at 40% alpha, and every
     * other state gets the full colour. A primaryColor of 0 means unset and becomes the primary
     * text colour.
     */
    @SuppressWarnings("ResourceType")
    private static ColorStateList createButtonColors(Context context, int primaryColor) {
        int textColorPrimary = DialogUtils.resolveColor(context, android.R.attr.textColorPrimary);
        if (primaryColor == 0) {
            primaryColor = textColorPrimary;
        }

        // Order matters here. ColorStateList takes the first state set that matches, and the empty
        // set matches everything, so it must come last. The negated attribute means "not enabled".
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };
        final int[] colors = new int[]{
                DialogUtils.withAlpha(primaryColor, 0.4f), // disabled
                primaryColor // enabled
        };
        return new ColorStateList(states, colors);
    }

}
