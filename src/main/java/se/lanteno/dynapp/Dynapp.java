/*
 * Holds the fixed set of string keys and values used by the rest of the program, as public static
 * final String fields on one class with no methods and no changing state. Most values are short
 * lowercase words. One group carries a "view-" prefix, some values are camelCase, and a few use
 * hyphens or underscores, so each value must be matched exactly as written. Several pairs of
 * constants hold the same text, so they are interchangeable wherever strings are compared with
 * equals. The values are compile-time constants and are copied into the classes that read them
 * when those classes are compiled.
 */
package se.lanteno.dynapp;

/**
 * No constructor is declared, so Java supplies a public no-argument one. An instance adds nothing,
 * because every member is static and is read through the class name, as in Dynapp.TITLE.
 */
public class Dynapp {
	/**
	 * Each field is static, final and set from a string literal, so the compiler inlines its text
	 * into every class that reads it. After editing a value here, recompile all of its readers, or
	 * they keep comparing against the old text.
	 */
	public static final String THEME = "theme";

	public static final String TITLE = "title";

	/**
	 * Unlike the neighbouring keys, this value contains a dot and a .json ending. It is a separate
	 * literal and is not built from DATA_ITEM, so renaming one leaves the other unchanged.
	 */
	public static final String DEFAULT_DATA_ITEM = "root.json";
	/**
	 * Java string comparison is case-sensitive, so this camelCase value matches "fullAction" and
	 * never "fullaction". Keep the capital letter in any data that is compared against it.
	 */
	public static final String FULL_ACTION = "fullAction";
	public static final String VIEW = "view";
	public static final String URL = "url";
	/**
	 * Holds the same text as DEFAULT_ITEM_CONTENT_KEY below, so an equals-based lookup with either
	 * constant reaches the same entry. Editing one literal does not change the other.
	 */
	public static final String ITEMS = "items";
	public static final String MAIN_VIEW = "mainview";
	public static final String VIEWS = "views";
	/**
	 * The value is VIEW's text with "id" appended and no separator. The two are distinct strings,
	 * so "view" and "viewid" never match each other.
	 */
	public static final String VIEW_ID = "viewid";
	public static final String TYPE = "type";
	public static final String CHILDREN = "children";
	public static final String SIZE = "size";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	public static final String DATA_PROVIDER = "dataprovider";
	public static final String CONTENT_PROVIDER = "contentprovider";
	public static final String SCROLL_FIELD = "scrollfield";
	public static final String BOTTOM_FIELD = "bottomfield";
	public static final String RELATIVE_HEIGHT = "relativeheight";
	/**
	 * Unlike most keys here, the value contains a hyphen, so it must be written "data-item"
	 * exactly; "dataitem" is a different string.
	 */
	public static final String DATA_ITEM = "data-item";
	/**
	 * Its value "items" equals ITEMS, so a lookup keyed by this constant and one keyed by ITEMS
	 * find the same entry.
	 */
	public static final String DEFAULT_ITEM_CONTENT_KEY = "items";
	public static final String ITEM_CONTENT_KEY = "itemcontentkey";
	public static final String LINK_HANDLER = "linkhandler";
	public static final String LINK_ACTION = "linkaction";
	public static final String ERROR_SUBVIEWS = "errorsubviews";
	public static final String LOADING_SUBVIEWS = "loadingsubviews";
	public static final String SUBVIEWS = "subviews";
	public static final String ERROR = "error";
	public static final String EMPTY_MESSAGE = "emptymessage";
	public static final String LOOKUP = "lookup";
	public static final String GROUP = "group";
	public static final String BADGE = "badge";
	/**
	 * GROUP_UNREAD_COUNT and UNREAD_COUNT use hyphens, but UNREAD_COUNTS below has none. So
	 * "unread-count" plus "s" is not UNREAD_COUNTS, and each must be used with its own spelling.
	 */
	public static final String GROUP_UNREAD_COUNT = "group-unread-count";
	public static final String UNREAD_COUNT = "unread-count";
	public static final String UNREAD_COUNTS = "unreadcounts";
	public static final String KEY = "key";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String ORDER = "order";
	public static final String COLOR = "color";
	/**
	 * This value is mixed case, while CHECKED_COLOR and SELECTEDCOLOR hold all-lowercase text. The
	 * color-related keys do not share one casing, so copy each value exactly as written.
	 */
	public static final String PRESSED_COLOR = "pressedColor";
	public static final String CANCEL = "cancel";
	public static final String OK = "ok";
	/**
	 * DIALOG_TITLE is camelCase and TITLE is lowercase. To equals, "dialogTitle" and "title" are
	 * unrelated strings, not one key with a prefix.
	 */
	public static final String DIALOG_TITLE = "dialogTitle";
	public static final String CONFIRM = "confirm";
	public static final String PARAMETER = "parameter";
	public static final String ACTION = "action";
	public static final String AFFINITY = "affinity";
	/**
	 * HEADER and HEADERS differ only by a trailing "s", as do POPUP and POPUPS further down. They
	 * are separate strings, so a singular key never matches a plural one.
	 */
	public static final String HEADER = "header";
	public static final String HEADERS = "headers";
	public static final String FOOTER = "footer";
	public static final String STYLE = "style";
	public static final String TEXT = "text";
	/**
	 * Holds "textAlignment" in camelCase, while ALIGNMENT further down holds plain "alignment";
	 * they are different strings.
	 */
	public static final String TEXT_ALIGNMENT = "textAlignment";
	public static final String CELL = "cell";
	public static final String FORM_TEXT = "formText";
	public static final String PLACEHOLDER = "placeholder";
	public static final String INPUT_TYPE = "inputtype";
	/**
	 * Each DEFAULT_DETAIL_* value is its DETAIL_* counterpart with "default" in front.
	 * DEFAULT_DETAIL_PARAMETER and DEFAULT_DETAIL_CONFIRM follow the same pattern but are declared
	 * much lower in the class, so search the whole class before adding a new pair.
	 */
	public static final String DEFAULT_DETAIL_CONTENT = "defaultdetailcontent";
	public static final String DETAIL_CONTENT = "detailcontent";
	public static final String DEFAULT_DETAIL_AFFINITY = "defaultdetailaffinity";
	public static final String DETAIL_AFFINITY = "detailaffinity";
	public static final String DEFAULT_DETAIL_ACTION = "defaultdetailaction";
	public static final String DETAIL_ACTION = "detailaction";
	public static final String DETAIL_CONFIG = "detailconfig";
	public static final String DETAIL_CONFIRM = "detailconfirm";
	public static final String DETAIL_PARAMETER = "detailparameter";
	public static final String SPACING = "spacing";
	public static final String LAYOUT = "layout";
	/**
	 * The value is LAYOUT's text plus "land" with no separator, so "layout" and "layoutland" are
	 * two independent keys.
	 */
	public static final String LAYOUTLAND = "layoutland";
	public static final String ORIENTATION = "orientation";
	public static final String DYNAMIC_CELLS = "dynamiccells";
	public static final String MAX = "max";
	public static final String TOOLTIP = "tooltip";
	public static final String KEEP_STATE_ON_RELOAD = "keepstateonreload";
	public static final String ON_START_KEY = "onstartkey";
	public static final String ON_START_VALUE = "onstartvalue";
	public static final String START_VALUE = "startvalue";
	public static final String END_VALUE = "endvalue";
	public static final String MODE = "mode";
	public static final String CASES = "cases";
	public static final String HTML = "html";
	public static final String DESCRIPTION = "description";
	public static final String EDITABLE = "editable";
	public static final String REQUIREVALUES = "requirevalues";
	/**
	 * Holds only the word used as a key name, not a credential. The same is true of SECRET and
	 * USERNAME.
	 */
	public static final String PASSWORD = "password";
	public static final String SECRET = "secret";
	public static final String LABEL = "label";
	public static final String USERNAME = "username";
	public static final String REALM = "realm";
	/**
	 * Holds the same text as REALM just above. The two constants compare equal, so code that reads
	 * one also matches data written with the other.
	 */
	public static final String AUTHREALM = "realm";
	public static final String HANDLESAUTH = "handlesauth";
	/**
	 * One of the constants whose values start with the lowercase, hyphenated "view-" prefix, like
	 * VIEW_LIST, VIEW_WEB and VIEW_TABS. The prefix is part of each literal and is not added by
	 * any code here.
	 */
	public static final String VIEW_FORM_INPUT = "view-form-input";
	public static final String INPUT_BACKGROUND = "inputBackground";
	public static final String INPUT_BORDER = "inputBorder";
	public static final String BUTTON_CORNER_RADIUS = "buttoncornerradius";
	public static final String PATTERN = "pattern";
	public static final String VIEW_SEGMENTS = "view-segments";
	/**
	 * Holds "url", the same text as URL, so the two constants are equal strings and cannot be told
	 * apart by value.
	 */
	public static final String URL_ENCODING = "url";
	public static final String BODY = "body";
	public static final String CORNERRADIUS = "cornerradius";
	public static final String HIDE_DIVIDER = "hidedivider";
	public static final String VIEW_STACK = "view-stack";
	public static final String BACKGROUND_IMAGE = "backgroundimage";
	public static final String FILL = "fill";
	public static final String ASPECT_FILL = "aspectfill";
	public static final String ASPECT_FIT = "aspectfit";
	public static final String ACCESSORY_VIEW = "accessoryview";
	public static final String CELL_ALTERNATE = "cellalternate";
	public static final String SOURCE = "source";
	public static final String SOURCE_CAPTION = "sourceCaption";
	public static final String SOURCE_LINK = "sourceLink";
	public static final String CHECKED_COLOR = "checkedcolor";
	public static final String STRICT = "strict";
	/**
	 * Same text as HORIZONTALSPACING, declared later: both are "horizontalspacing". In the same
	 * way, VERTICAL_SPACING and VERTICALSPACING are both "verticalspacing".
	 */
	public static final String HORIZONTAL_SPACING = "horizontalspacing";
	public static final String SOUND = "sound";
	public static final String VIEW_MARGIN = "viewmargin";
	public static final String VIEW_IMAGE = "view-image";
	public static final String VIEW_IMAGE_FULLSCREEN = "view-image-fullscreen";
	public static final String VIEW_VIDEO = "view-video";
	public static final String AUTOPLAY = "autoplay";
	public static final String VIEW_LIST = "view-list";
	public static final String VIEW_SPLIT = "view-split";
	public static final String DATE_SOURCE = "datesource";
	public static final String PRIMARY_TEXT = "primaryText";
	public static final String POPUP_TITLE = "popupTitle";
	public static final String POPUP_SUBTITLE = "popupSubtitle";
	public static final String SUBTITLE = "subtitle";
	public static final String ICON = "icon";
	public static final String OPENACTION = "openaction";
	public static final String GRAVITY = "gravity";
	public static final String WEIGHT = "weight";
	public static final String BADGE_TEXT = "badgetext";
	public static final String BADGE_CELL = "badgecell";
	public static final String BOTTOM = "bottom";
	public static final String BOUNDARY_MARKERS = "boundarymarkers";
	public static final String BOUNDARY_MARKER = "boundarymarker";
	public static final String TOP = "top";
	public static final String BUTTON = "button";
	public static final String CENTER = "center";
	/**
	 * These two values join their words with an underscore. The "view-" values use hyphens, and
	 * TOP_LEFT and its siblings use no separator at all, so each spelling must be kept exactly.
	 */
	public static final String CENTER_HORIZONTAL = "center_horizontal";
	public static final String CENTER_VERTICAL = "center_vertical";
	public static final String LEFT = "left";
	public static final String RIGHT = "right";
	public static final String VIEW_EMPTY = "view-empty";
	public static final String VIEW_INFO = "view-info";
	public static final String VIEW_INFO_POPUP = "view-info-popup";
	public static final String MESSAGE = "message";
	public static final String VIEW_WEB = "view-web";
	public static final String ZOOM = "zoom";
	public static final String VIEW_BOOKING = "view-booking";
	public static final String DATE_FORMAT = "dateformat";
	public static final String DISPLAYADDCONTACT = "displayaddcontact";
	public static final String ERROR_MESSAGE = "errormessage";
	public static final String COPYRIGHT = "copyright";
	public static final String ZOOMABLE = "zoomable";
	public static final String MENU = "menu";
	public static final String LEFT_DRAWER_ACTION = "leftdraweraction";
	public static final String VIEW_VERTICAL_LAYOUT = "view-vertical-layout";
	public static final String VERTICAL_SPACING = "verticalspacing";
	public static final String VERTICAL = "vertical";
	public static final String HORIZONTAL = "horizontal";
	/**
	 * Same text as VERTICAL_SPACING, so the two names are interchangeable wherever the value is
	 * compared.
	 */
	public static final String VERTICALSPACING = "verticalspacing";
	public static final String SENDALL = "sendall";
	public static final String VIEW_CELL_WRAPPER = "view-cell-wrapper";
	public static final String VIEW_SLIDESHOW = "view-slideshow";
	public static final String IMAGES = "images";
	public static final String PARALLAX = "parallax";
	public static final String SHAKE_ACTION = "shakeaction";
	public static final String HIDE_RELOAD_INDICATOR = "hidereloadindicator";
	public static final String VIEW_TABLE = "view-table";
	public static final String VIEW_COUNT = "view-count";
	/**
	 * Same text as HORIZONTAL_SPACING above.
	 */
	public static final String HORIZONTALSPACING = "horizontalspacing";
	public static final String VIEW_TOOLBAR = "view-toolbar";
	public static final String VIEW_BACKEND_LIST = "view-backend-list";
	public static final String SPLASH = "splash";
	public static final String VIEW_TEXT = "view-text";
	public static final String EVENT_LISTENERS = "eventlisteners";
	public static final String PATH = "path";
	public static final String VIEW_TICKER = "view-ticker";
	public static final String AMOUNT = "amount";
	public static final String CURRENCY = "currency";
	public static final String PERIOD = "period";
	public static final String UP_PERIOD = "upperiod";
	public static final String DOWN_PERIOD = "downperiod";
	public static final String TEMP = "temp";
	public static final String WIND = "wind";
	public static final String LOCATION = "location";
	public static final String PRECIPITATION = "precipitation";
	public static final String FORECAST = "forecast";
	/**
	 * This value is camelCase, while most keys near it, such as TEMP, WIND and LOCATION, are
	 * lowercase.
	 */
	public static final String LAST_UPDATED = "lastUpdated";
	public static final String CONTENT = "content";
	public static final String FORWARD_CONTENT = "forwardcontent";
	public static final String VIEW_WEATHERSUMMARY = "view-weathersummary";
	public static final String VIEW_WEATHERDETAIL = "view-weatherdetail";
	public static final String LOCALIZE_VALUE = "localizevalue";
	/**
	 * Belongs with DETAIL_PARAMETER and the other DEFAULT_DETAIL_* keys declared earlier; its text
	 * is "default" followed by that key's text.
	 */
	public static final String DEFAULT_DETAIL_PARAMETER = "defaultdetailparameter";
	public static final String SEARCH_KEYS = "searchkeys";
	public static final String POPUP = "popup";
	public static final String POPUPS = "popups";
	public static final String PARENT_VIEW = "parentview";
	public static final String DEFAULT_DETAIL_CONFIRM = "defaultdetailconfirm";
	public static final String ZOOM_ENABLED = "zoomenabled";
	public static final String TAG = "tag";
	public static final String VIEW_POPUP = "view-popup";
	public static final String VIEW_CONTACT_DIALOG = "view-contact-dialog";
	public static final String SELECTEDCOLOR = "selectedcolor";
	public static final String SHADOWCOLOR = "shadowcolor";
	public static final String SHADOWRADIUS = "shadowradius";
	public static final String VIEW_PTT = "view-ptt";
	public static final String SELECTABLE = "selectable";
	public static final String CLICKABLE = "clickable";
	public static final String SPLIT_OFFSET = "splitoffset";
	public static final String SPLIT_POSITION = "splitposition";
	public static final String VIEW_CALENDAR = "view-calendar";
	public static final String VIEW_TABS = "view-tabs";
	public static final String IMAGE = "image";
	public static final String ITEM_BINDINGS_KEY = "itembindingskey";
	public static final String ITEM_BADGE = "itembadge";
	/**
	 * ITEM_LABEL and ITEM_VALUE hold camelCase text, while ITEM_BADGE above and ITEM_ACTION
	 * further down are lowercase. Keep each casing as written.
	 */
	public static final String ITEM_LABEL = "itemLabel";
	public static final String ITEM_VALUE = "itemValue";
	public static final String BUTTON_PRESSED = "buttonPressed";
	public static final String BUTTON_TEXT = "buttonText";
	public static final String SHOW_SEPARATORS = "showseparators";
	public static final String ROW_HEIGHT = "rowheight";
	public static final String FAMILY = "family";
	public static final String BINDINGS = "bindings";
	public static final String VIEW_BOOKING_FORM = "view-booking-form";
	public static final String FONTS = "fonts";
	public static final String FONT = "font";
	public static final String SECTION = "section";
	public static final String SECTION_KEY = "sectionkey";
	public static final String SECTION_FALLBACK = "sectionfallback";
	/**
	 * PAGE_TITLE and PAGE_TITLE_BACKGROUND are camelCase, but STATIC_PAGE_TITLE is all lowercase,
	 * so "staticPageTitle" would not match it.
	 */
	public static final String PAGE_TITLE = "pageTitle";
	public static final String STATIC_PAGE_TITLE = "staticpagetitle";
	public static final String PAGE_TITLE_BACKGROUND = "pageTitleBackground";
	public static final String FALLBACK = "fallback";
	/**
	 * Same text as TABLET, declared later, so TABLET_OVERRIDE and TABLET are equal strings.
	 * ANDROID_OVERRIDE beside it has no such twin.
	 */
	public static final String TABLET_OVERRIDE = "tablet";
	public static final String ANDROID_OVERRIDE = "android";
	public static final String VIEW_GRID_PAGER = "view-grid-pager";
	public static final String VIEW_GRID = "view-grid";
	public static final String COLUMNS = "columns";
	public static final String VIEW_MENUGRID = "view-menugrid";
	public static final String ROWS = "rows";
	public static final String LINK_PARAMETER = "linkparameter";
	public static final String UID = "uid";
	public static final String SHARE_ENABLED = "shareenabled";
	public static final String DYNAPP_INTERFACE = "dynappinterface";
	public static final String UNLOCK_ACTION = "unlockaction";
	public static final String HIDE_ACTIONBAR = "hideactionbar";
	public static final String HIDE_TOOLBAR = "hidetoolbar";
	public static final String MINWIDTH = "minwidth";
	public static final String ON_SHOW_ACTION = "onshowaction";
	public static final String SHAKE_PARAMETER = "shakeparameter";
	public static final String ON_SHOW_PARAMETER = "onshowparameter";
	public static final String ITEMLIMIT = "itemlimit";
	public static final String FAIL_ACTION = "failaction";
	public static final String SHOW_HEADERS = "showheaders";
	public static final String IDENTIFIER = "identifier";
	public static final String GUIDKEY = "guidkey";
	public static final String ON_SHOW_CONFIRM = "onshowconfirm";
	public static final String WRAP = "wrap";
	public static final String VIEW_PAGE = "view-page";
	public static final String MINIMIZED = "minimized";
	public static final String END_PATTERN = "endpattern";
	public static final String START_PATTERN = "startpattern";
	public static final String PICKER_TITLE = "pickerTitle";
	public static final String PICKER_SUBTITLE = "pickerSubtitle";
	public static final String PICKER_CELL_BACKGROUND = "pickerCellBackground";
	public static final String EMAIL = "email";
	public static final String WEB = "web";
	public static final String MOBILE = "mobile";
	public static final String DEFAULT = "default";
	public static final String LOCAL = "local";
	/**
	 * Equal to TABLET_OVERRIDE; either constant produces the string "tablet".
	 */
	public static final String TABLET = "tablet";
	public static final String PHONE = "phone";
	public static final String OVERRIDE = "override";
	public static final String IMPORT = "import";
	public static final String LONG_PRESS_ACTION = "longpressaction";
	public static final String SCHEME = "scheme";
	public static final String ADDRESS = "address";
	public static final String BACKEND = "backend";
	public static final String TOPIC = "topic";
	public static final String ITEM_ACTION = "itemaction";
	public static final String ITEM_EVENT_LISTENERS = "itemeventlisteners";
	public static final String ITEM_BINDINGS = "itembindings";
	public static final String OPERATIONS = "operations";
	public static final String OPERATION = "operation";
	public static final String VIEW_MENU = "view-menu";
	public static final String PADDING = "padding";
	public static final String ALIGNMENT = "alignment";
	public static final String MAP = "map";
	public static final String ALL = "all";
	public static final String GROUP_ID = "groupid";
	public static final String SIZE_TO_FIT = "sizetofit";
	public static final String AUTH = "auth";
	public static final String COMPANY = "company";
	public static final String JOB_TITLE = "jobtitle";
	public static final String CELLCONFIG = "cellconfig";
	public static final String PACKAGE = "package";
	public static final String CURRENT = "current";
	public static final String STACK = "stack";
	/**
	 * The four corner values run both words together, as in "topleft". They are therefore not
	 * equal to TOP and LEFT joined with any separator.
	 */
	public static final String TOP_LEFT = "topleft";
	public static final String TOP_RIGHT = "topright";
	public static final String BOTTOM_LEFT = "bottomleft";
	public static final String BOTTOM_RIGHT = "bottomright";
	public static final String ANIMATION = "animation";
	public static final String OUT = "out";
	public static final String IN = "in";
	public static final String REOCCURRING = "reoccurring";
	public static final String DELAY = "delay";
	public static final String FORMAT = "format";
	/**
	 * These values are FORMAT's text with "in" or "out" in front, which are the values of IN and
	 * OUT. They are written as whole literals, though, not built from those constants.
	 */
	public static final String IN_FORMAT = "informat";
	public static final String OUT_FORMAT = "outformat";
	public static final String ENCODING = "encoding";
	public static final String VIEW_LINEAR_LAYOUT = "view-linear-layout";
	public static final String POSITION = "position";
	public static final String REAR = "rear";
	public static final String FRONT = "front";
	public static final String VIEW_AUDIO = "view-audio";
	public static final String CONDITION = "condition";
	public static final String CONFIG = "config";

	public static final String MAX_LINES = "maxlines";

	public static final String KEYBOARD = "keyboard";
	public static final String COLORS = "colors";
	/**
	 * Holds camelCase "tempUnits", unlike TEMP, which holds lowercase "temp".
	 */
	public static final String TEMP_UNITS = "tempUnits";

	public static final String MARGIN = "margin";

	public static final String LITERAL = "literal";
	/**
	 * Last of the constants. A new one can go anywhere in the class, because the order of these
	 * literal-initialised fields has no effect on their values.
	 */
	public static final String CREDITS = "credits";
}
