/*
 * Gathers integer resource identifiers into seven nested holder classes, one per kind of source
 * reference (string, layout, menu, id, attr, dimen, integer), so callers read each value through a
 * single named path. Every field is public, static and not final, so its value is copied when its
 * nested class is initialized and can still be reassigned afterwards. Because none of the fields
 * is a compile-time constant, readers fetch the current value at run time instead of having it
 * inlined, and the fields cannot serve as switch case labels. Nothing in these classes calls
 * anything or picks among the values.
 */
package unnamed;

/**
 * The outer class has no fields or methods of its own and only acts as a namespace; each nested
 * holder is initialized on its own, the first time one of its fields is read.
 */
public final class HelpshiftResourceIds {
    /**
     * String identifiers. Reading any one field initializes this whole nested class, which runs
     * all of its initializers in declaration order; if one of them threw during that step, the
     * class would fail to initialize and every later read would raise NoClassDefFoundError.
     */
    public final static class Strings {
        /**
         * Each field here is named after its source entry, with the hs__ prefix removed and the
         * underscores folded into camelCase, so hs__conversation_detail_error becomes
         * conversationDetailError; keeping that mapping for new entries lets a field be found from
         * its source name.
         */
        public static int conversationDetailError = R.string.hs__conversation_detail_error;
        public static int invalidDescriptionError = R.string.hs__invalid_description_error;
        public static int usernameBlankError = R.string.hs__username_blank_error;
        public static int invalidEmailError = R.string.hs__invalid_email_error;
        public static int emailRequiredHint = R.string.hs__email_required_hint;
        public static int newConversationHeader = R.string.hs__new_conversation_header;
        public static int conversationStartedMessage = R.string.hs__conversation_started_message;
        public static int searchHint = R.string.hs__search_hint;
        public static int faqsSearchFooter = R.string.hs__faqs_search_footer;
        public static int markHelpfulToast = R.string.hs__mark_helpful_toast;
        public static int markUnhelpfulToast = R.string.hs__mark_unhelpful_toast;
        public static int faqHeader = R.string.hs__faq_header;
        public static int reviewMessage = R.string.hs__review_message;
        public static int reviewTitle = R.string.hs__review_title;
        public static int rateButton = R.string.hs__rate_button;
        public static int feedbackButton = R.string.hs__feedback_button;
        public static int reviewCloseButton = R.string.hs__review_close_button;
        public static int reviewAcceptedMessage = R.string.hs__review_accepted_message;
        /**
         * These two short names are kept as they stand, and they still follow the same mapping:
         * hs__ca_msg becomes caMsg and hs__cr_msg becomes crMsg.
         */
        public static int caMsg = R.string.hs__ca_msg;
        public static int crMsg = R.string.hs__cr_msg;
        public static int reviewRequestMessage = R.string.hs__review_request_message;
        public static int screenshotSentMsg = R.string.hs__screenshot_sent_msg;
        public static int sendingMsg = R.string.hs__sending_msg;
        public static int sendingFailMsg = R.string.hs__sending_fail_msg;
        public static int screenshotLimitError = R.string.hs__screenshot_limit_error;
        public static int screenshotCloudAttachError = R.string.hs__screenshot_cloud_attach_error;
        public static int networkUnavailableMsg = R.string.hs__network_unavailable_msg;
        public static int dataNotFoundMsg = R.string.hs__data_not_found_msg;
        public static int screenshotUploadErrorMsg = R.string.hs__screenshot_upload_error_msg;
        public static int networkErrorMsg = R.string.hs__network_error_msg;
        /**
         * This is a string id and is separate from Misc.notificationContentTitle, which reads an
         * integer entry under a similar name.
         */
        public static int defaultNotificationContentTitle = R.string.hs__default_notification_content_title;
        public static int screenshotAdd = R.string.hs__screenshot_add;
        public static int screenshotRemove = R.string.hs__screenshot_remove;
        public static int sendMsgBtn = R.string.hs__send_msg_btn;
        public static int confirmationFooterMsg = R.string.hs__confirmation_footer_msg;
        public static int conversationEndMsg = R.string.hs__conversation_end_msg;
        public static int csatLikeMessage = R.string.hs__csat_like_message;
        public static int csatDislikeMessage = R.string.hs__csat_dislike_message;
        public static int csatSubmitToast = R.string.hs__csat_submit_toast;
        public static int searchResultTitle = R.string.hs__search_result_title;
        public static int sendAnyway = R.string.hs__send_anyway;
        public static int couldNotReachSupportMsg = R.string.hs__could_not_reach_support_msg;
        public static int couldNotOpenAttachmentMsg = R.string.hs__could_not_open_attachment_msg;
        public static int fileNotFoundMsg = R.string.hs__file_not_found_msg;

        /**
         * The eight fileType fields form one family ending in fileTypeUnknown; nothing in this
         * class maps a file to one of them, so adding a type only means adding a field here.
         */
        public static int fileTypeAudio = R.string.hs__file_type_audio;
        public static int fileTypeVideo = R.string.hs__file_type_video;
        public static int fileTypePdf = R.string.hs__file_type_pdf;
        public static int fileTypeMsOffice = R.string.hs__file_type_ms_office;
        public static int fileTypeRtf = R.string.hs__file_type_rtf;
        public static int fileTypeCsv = R.string.hs__file_type_csv;
        public static int fileTypeText = R.string.hs__file_type_text;
        public static int fileTypeUnknown = R.string.hs__file_type_unknown;

        public static int screenType = R.string.hs__screen_type;
        public static int contactUsBtn = R.string.hs__contact_us_btn;

        public static int helpHeader = R.string.hs__help_header;
        public static int questionHeader = R.string.hs__question_header;
        public static int conversationHeader = R.string.hs__conversation_header;
    }

    /**
     * Layout identifiers, named by the same rule as Strings, so hs__msg_txt_admin becomes
     * msgTxtAdmin and hs__simple_list_item_1 becomes simpleListItem1.
     */
    public final static class Layouts {
        public static int faqs = R.layout.hs__faqs;
        public static int newConversationFragment = R.layout.hs__new_conversation_fragment;
        public static int conversation = R.layout.hs__conversation;
        public static int searchListFooter = R.layout.hs__search_list_footer;
        public static int noFaqs = R.layout.hs__no_faqs;

        public static int simpleListItem1 = R.layout.hs__simple_list_item_1;
        public static int messagesFragment = R.layout.hs__messages_fragment;
        public static int question = R.layout.hs__question;
        public static int questionFragment = R.layout.hs__question_fragment;
        public static int questionsList = R.layout.hs__questions_list;
        public static int section = R.layout.hs__section;

        public static int actionbarCompatHome = R.layout.hs__actionbar_compat_home;
        public static int actionbarCompat = R.layout.hs__actionbar_compat;

        public static int simpleSearchView = R.layout.hs__simple_search_view;

        /**
         * One field per message-row layout; nothing here enumerates them, so a new message variant
         * needs its own field added by hand.
         */
        public static int msgTxtAdmin = R.layout.hs__msg_txt_admin;
        public static int msgTxtUser = R.layout.hs__msg_txt_user;
        public static int msgConfirmationBox = R.layout.hs__msg_confirmation_box;
        public static int msgConfirmationStatus = R.layout.hs__msg_confirmation_status;
        public static int msgRequestScreenshot = R.layout.hs__msg_request_screenshot;
        public static int localMsgRequestScreenshot = R.layout.hs__local_msg_request_screenshot;
        public static int msgScreenshotStatus = R.layout.hs__msg_screenshot_status;
        public static int msgReviewRequest = R.layout.hs__msg_review_request;
        public static int msgReviewAccepted = R.layout.hs__msg_review_accepted;

        public static int webviewCustomContent = R.layout.hs__webview_custom_content;
        public static int videoLoadingProgress = R.layout.hs__video_loading_progress;

        public static int messagesListFooter = R.layout.hs__messages_list_footer;
        public static int csatDialog = R.layout.hs__csat_dialog;
        /**
         * Ids also has a screenshotPreview field, and the two hold different kinds of value
         * (layout versus id); refer to each through its holder to avoid mixing them up.
         */
        public static int screenshotPreview = R.layout.hs__screenshot_preview;
        public static int csatView = R.layout.hs__csat_view;

        public static int searchResultActivity = R.layout.hs__search_result_activity;
        public static int simpleListItem3 = R.layout.hs__simple_list_item_3;
        public static int searchResultFooter = R.layout.hs__search_result_footer;
        public static int searchResultHeader = R.layout.hs__search_result_header;

        /**
         * The attachment rows come in two layouts, generic and image, mirroring the two attachment
         * entries in the source.
         */
        public static int msgAttachmentGeneric = R.layout.hs__msg_attachment_generic;
        public static int msgAttachmentImage = R.layout.hs__msg_attachment_image;
    }

    /**
     * Menu identifiers, named by the same rule as Strings, so hs__faqs_fragment becomes
     * faqsFragment.
     */
    public final static class Menus {
        public static int showConversation = R.menu.hs__show_conversation;
        public static int addConversationMenu = R.menu.hs__add_conversation_menu;
        public static int faqsFragment = R.menu.hs__faqs_fragment;
        public static int messagesMenu = R.menu.hs__messages_menu;
        public static int searchOnConversation = R.menu.hs__search_on_conversation;
        public static int actionbarIndeterminateProgress = R.menu.hs__actionbar_indeterminate_progress;
    }

    /**
     * Widget id identifiers. Several field names repeat names used in other holders (question,
     * contactUsBtn, actionbarCompat, actionbarCompatHome, screenshotPreview), but the values are
     * of a different kind, so always qualify these with the holder name. Source names here are
     * also mixed: some keep camelCase after the prefix, as in hs__conversationDetail, and some
     * have no hs__ prefix at all.
     */
    public final static class Ids {
        public static int actionReportIssue = R.id.hs__action_report_issue;
        public static int notificationBadge = R.id.hs__notification_badge;
        public static int conversationIcon = R.id.hs__conversation_icon;
        public static int actionAddConversation = R.id.hs__action_add_conversation;
        public static int attachScreenshot = R.id.hs__attach_screenshot;

        public static int conversationDetail = R.id.hs__conversationDetail;
        public static int username = R.id.hs__username;
        public static int email = R.id.hs__email;
        public static int screenshot = R.id.hs__screenshot;
        public static int newConversationFooter = R.id.hs__newConversationFooter;
        public static int fragmentHolder = R.id.hs__fragment_holder;
        public static int helpshiftActivityFooter = R.id.hs__helpshiftActivityFooter;
        public static int actionSearch = R.id.hs__action_search;
        /**
         * This is a separate field from actionReportIssue above, reading report_issue rather than
         * hs__action_report_issue, so changing one leaves the other untouched.
         */
        public static int reportIssue = R.id.report_issue;

        public static int messagesList = R.id.hs__messagesList;
        public static int messageText = R.id.hs__messageText;
        public static int sendMessageBtn = R.id.hs__sendMessageBtn;

        public static int confirmation = R.id.hs__confirmation;

        public static int newConversation = R.id.hs__new_conversation;

        /**
         * relativeLayout1 keeps its unprefixed source name unchanged, so the prefix-stripping rule
         * does not apply here.
         */
        public static int relativeLayout1 = R.id.relativeLayout1;
        public static int newConversationBtn = R.id.hs__new_conversation_btn;

        public static int webViewParent = R.id.hs__webViewParent;
        public static int contactUsContainer = R.id.hs__contactUsContainer;

        public static int question = R.id.hs__question;
        public static int helpfulText = R.id.hs__helpful_text;
        public static int unhelpfulText = R.id.hs__unhelpful_text;
        public static int contactUsBtn = R.id.hs__contact_us_btn;
        public static int actionFaqHelpful = R.id.hs__action_faq_helpful;
        public static int actionFaqUnhelpful = R.id.hs__action_faq_unhelpful;

        public static int sectionsPager = R.id.hs__sections_pager;
        public static int pagerTabStrip = R.id.hs__pager_tab_strip;
        public static int sectionFooter = R.id.hs__sectionFooter;
        public static int sectionContainer = R.id.hs__sectionContainer;

        public static int actionbarCompatUp = R.id.hs__actionbar_compat_up;
        public static int actionbarCompatItemRefreshProgress = R.id.hs__actionbar_compat_item_refresh_progress;
        public static int actionbarCompat = R.id.hs__actionbar_compat;
        public static int actionbarCompatHome = R.id.hs__actionbar_compat_home;

        public static int webviewMainContent = R.id.hs__webview_main_content;
        public static int customViewContainer = R.id.hs__customViewContainer;

        public static int searchQuery = R.id.hs__search_query;
        public static int searchButton = R.id.hs__search_button;
        public static int searchQueryClear = R.id.hs__search_query_clear;

        /**
         * From here through sendAnywayButton, most source names lack the hs__ prefix and use
         * either camelCase or snake_case, so each field name has to be checked against its source
         * entry rather than derived from it.
         */
        public static int screenshotPreview = R.id.screenshotPreview;
        public static int change = R.id.change;
        public static int send = R.id.send;

        /**
         * The csat fields split across holders: the stub id is here, the dialog and view layouts
         * are in Layouts, the messages are in Strings and the rating value is in Misc.
         */
        public static int csatViewStub = R.id.csat_view_stub;
        public static int ratingBar = R.id.ratingBar;
        public static int csatDislikeMsg = R.id.csat_dislike_msg;
        public static int csatLikeMsg = R.id.csat_like_msg;

        public static int optionText = R.id.option_text;

        public static int divider = R.id.divider;
        public static int adminMessage = R.id.admin_message;
        public static int userMessage = R.id.user_message;
        public static int buttonSeparator = R.id.button_separator;

        public static int likeStatus = R.id.like_status;

        public static int additionalFeedback = R.id.additional_feedback;
        public static int submit = R.id.submit;

        public static int searchResultMessage = R.id.search_result_message;

        /**
         * actionDone goes back to the hs__ prefix, unlike the unprefixed entries around it.
         */
        public static int actionDone = R.id.hs__action_done;

        public static int sendAnywayButton = R.id.send_anyway_button;
    }

    /**
     * Theme attribute identifiers. Names here are shortened, not mapped mechanically:
     * hs__actionbarCompatItemBaseStyle becomes actionbarItemBaseStyle and
     * hs__buttonCompoundDrawableIconColor becomes buttonCompoundIconColor, so look a field up by
     * its source name rather than by guessing.
     */
    public final static class Attrs {
        public static int actionbarItemBaseStyle = R.attr.hs__actionbarCompatItemBaseStyle;
        public static int actionbarProgressStyle = R.attr.hs__actionbarCompatProgressIndicatorStyle;
        public static int actionbarTitleStyle = R.attr.hs__actionbarCompatTitleStyle;
        public static int faqsTabIndicatorColor = R.attr.hs__faqsPagerTabStripIndicatorColor;
        public static int actionButtonIconColor = R.attr.hs__actionButtonIconColor;
        public static int actionButtonNotificationIconColor = R.attr.hs__actionButtonNotificationIconColor;
        public static int buttonCompoundIconColor = R.attr.hs__buttonCompoundDrawableIconColor;
        public static int sendMessageButtonIconColor = R.attr.hs__sendMessageButtonIconColor;
        public static int sendMessageButtonActiveIconColor = R.attr.hs__sendMessageButtonActiveIconColor;
        public static int acceptButtonIconColor = R.attr.hs__acceptButtonIconColor;
        public static int rejectButtonIconColor = R.attr.hs__rejectButtonIconColor;
        public static int attachScreenshotButtonIconColor = R.attr.hs__attachScreenshotButtonIconColor;
        public static int reviewButtonIconColor = R.attr.hs__reviewButtonIconColor;
        public static int adminChatBubbleColor = R.attr.hs__adminChatBubbleColor;
        public static int userChatBubbleColor = R.attr.hs__userChatBubbleColor;
        public static int contentSeparatorColor = R.attr.hs__contentSeparatorColor;
        public static int downloadAttachmentButtonIconColor = R.attr.hs__downloadAttachmentButtonIconColor;
        public static int launchAttachmentButtonIconColor = R.attr.hs__launchAttachmentButtonIconColor;
        public static int searchHighlightColor = R.attr.hs__searchHighlightColor;
    }

    /**
     * Only two dimension identifiers exist, both named by the prefix-stripping rule used in
     * Strings.
     */
    public final static class Dimens {
        public static int actionbarCompatButtonWidth = R.dimen.hs__actionbar_compat_button_width;
        public static int actionbarCompatHeight = R.dimen.hs__actionbar_compat_height;
    }

    /**
     * Identifiers read from integer entries rather than from any of the kinds above.
     */
    public final static class Misc {
        /**
         * This value comes from an integer entry, not a string entry, so it is a different value
         * from Strings.defaultNotificationContentTitle despite the similar name.
         */
        public static int notificationContentTitle = R.integer.hs__notification_content_title;
        /**
         * Also read from an integer entry.
         */
        public static int csatRatingValue = R.integer.hs__csat_rating_value;
    }
}
