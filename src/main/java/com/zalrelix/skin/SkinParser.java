/*
 * Turns one skin XML document into entries of a Skin: component templates, frame templates with
 * their components, borders, menu items, constants, properties, images, cursors, font mappings and
 * string tables. The constructor sets the read flags and parses at once, and the Parser then calls
 * startElement, characters and endElement with tokens that index TAG_NAMES. startElement opens a
 * builder object and records the depth of its element. characters routes each text value by the
 * element that holds it, and endElement hands a finished object to the skin when the depth returns
 * to the recorded one. All callbacks share the depth counters, the skip marker and scratch fields
 * that are reset when an element that uses them opens.
 */
package com.zalrelix.skin;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.utility.FileTools;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * Reads a skin file into the Skin: skin.xml, or a frame file of the application or an extension.
 * Like the other readers built on com.zalrelix.sax it reads element text only, matched by the path
 * of open elements; an element name outside TAG_NAMES aborts the parse. The format is described in
 * SKIN-FORMAT.md beside this file.
 *
 * A file is read in one of these ways:
 * <ul>
 * <li>baseLoad: only the header (name, author, preview ...) is read.</li>
 * <li>registered: the file is the application's or an extension's, not the skin's own, so its
 * header is ignored.</li>
 * <li>not clonable: everything is read, but frames are only registered with their own settings;
 * their components are read when the frame is first used (Skin.loadFrameTemplate).</li>
 * <li>clonable: the file is read again for its frames only, which are now read whole and stored
 * clonable, replacing the registered ones under the same names.</li>
 * </ul>
 * A file read through an extension's resource loader cannot be read again by path, so it is read
 * whole at once and its frames are clonable.
 */
public class SkinParser extends SAXHandler implements SkinResourceLoader {

	/**
	 * Each constant is the position of its element name in TAG_NAMES, and the tokens passed to the
	 * callbacks are these numbers, so a new element needs its name appended there and a constant
	 * with the next number; reordering either side would send elements to the wrong handlers.
	 */
	private static final int TAG_SKIN = 0;
	private static final int TAG_HEADER = 1;
	private static final int TAG_NAME = 2;
	private static final int TAG_AUTHOR = 3;
	private static final int TAG_DESCRIPTION = 4;
	private static final int TAG_VERSION = 5;
	private static final int TAG_PREVIEW = 6;
	private static final int TAG_ICON = 7;
	private static final int TAG_RESOURCEPATH = 8;
	private static final int TAG_FOCUSCOLOR = 9;
	private static final int TAG_HYPERLINK = 10;
	private static final int TAG_NORMAL = 11;
	private static final int TAG_ROLLOVER = 12;
	private static final int TAG_PUSHED = 13;
	private static final int TAG_CONSTANT = 14;
	private static final int TAG_VALUE = 15;
	private static final int TAG_PROPERTY = 16;
	private static final int TAG_STRINGTABLE = 17;
	private static final int TAG_LANGUAGE = 18;
	private static final int TAG_ENTRY = 19;
	private static final int TAG_IMAGE = 20;
	private static final int TAG_FILE = 21;
	private static final int TAG_CURSOR = 22;
	private static final int TAG_X = 23;
	private static final int TAG_Y = 24;
	private static final int TAG_FONTMAP = 25;
	private static final int TAG_FROM = 26;
	private static final int TAG_TO = 27;
	private static final int TAG_COUNTRY = 28;
	private static final int TAG_OS = 29;
	private static final int TAG_BORDER = 30;
	private static final int TAG_EDGECLIP = 31;
	private static final int TAG_COMPONENT = 32;
	private static final int TAG_BUTTON = 33;
	private static final int TAG_CHECKBOX = 34;
	private static final int TAG_COMBOBOX = 35;
	private static final int TAG_CONTAINER = 36;
	private static final int TAG_LIST = 37;
	private static final int TAG_SCROLLBAR = 38;
	private static final int TAG_SCROLLPANE = 39;
	private static final int TAG_TAB = 40;
	private static final int TAG_SLIDER = 41;
	private static final int TAG_SPLITTER = 42;
	private static final int TAG_TABLE = 43;
	private static final int TAG_TEXTEDIT = 44;
	private static final int TAG_TOOLICON = 45;
	private static final int TAG_TREE = 46;
	private static final int TAG_LABEL = 47;
	private static final int TAG_PANEL = 48;
	private static final int TAG_FONT = 49;
	private static final int TAG_STYLE = 50;
	private static final int TAG_SIZE = 51;
	private static final int TAG_OPAQUE = 52;
	private static final int TAG_ANTIALIAS = 53;
	private static final int TAG_FOREGROUND = 54;
	private static final int TAG_BACKGROUND = 55;
	private static final int TAG_DISABLED = 56;
	private static final int TAG_MARGINS = 57;
	private static final int TAG_MINIMUM = 58;
	private static final int TAG_MAXIMUM = 59;
	private static final int TAG_FRAMES = 60;
	private static final int TAG_INDEX = 61;
	private static final int TAG_OFFSET = 62;
	private static final int TAG_STRETCH = 63;
	private static final int TAG_DEFAULT = 64;
	private static final int TAG_DEFAULTIMAGE = 65;
	private static final int TAG_DEFAULTFRAMES = 66;
	private static final int TAG_DEFAULTINDEX = 67;
	private static final int TAG_DROPMARGINS = 68;
	private static final int TAG_SELECTFOREGROUND = 69;
	private static final int TAG_SELECTBACKGROUND = 70;
	private static final int TAG_DISABLEDBACKGROUND = 71;
	private static final int TAG_UP = 72;
	private static final int TAG_DOWN = 73;
	private static final int TAG_LEFT = 74;
	private static final int TAG_RIGHT = 75;
	private static final int TAG_VTHUMB = 76;
	private static final int TAG_HTHUMB = 77;
	private static final int TAG_VIMAGE = 78;
	private static final int TAG_HIMAGE = 79;
	private static final int TAG_VFRAMES = 80;
	private static final int TAG_HFRAMES = 81;
	private static final int TAG_VDELAY = 82;
	private static final int TAG_HDELAY = 83;
	private static final int TAG_VEDGECLIP = 84;
	private static final int TAG_HEDGECLIP = 85;
	private static final int TAG_VERTICAL = 86;
	private static final int TAG_HORIZONTAL = 87;
	private static final int TAG_VWIDTH = 88;
	private static final int TAG_HHEIGHT = 89;
	private static final int TAG_VPOLICY = 90;
	private static final int TAG_HPOLICY = 91;
	private static final int TAG_TABOFFSET = 92;
	private static final int TAG_SHIFT = 93;
	private static final int TAG_TABBORDER = 94;
	private static final int TAG_TEXTOFFSET = 95;
	private static final int TAG_TITLEFOREGROUND = 96;
	private static final int TAG_TITLEBACKGROUND = 97;
	private static final int TAG_GRIDCOLOR = 98;
	private static final int TAG_SHOWVERTICAL = 99;
	private static final int TAG_SHOWHORIZONTAL = 100;
	private static final int TAG_SPACING = 101;
	private static final int TAG_TITLEFONT = 102;
	private static final int TAG_TITLEANTIALIAS = 103;
	private static final int TAG_TITLEBORDER = 104;
	private static final int TAG_EXPAND = 105;
	private static final int TAG_COLLAPSE = 106;
	private static final int TAG_FOLDEROPEN = 107;
	private static final int TAG_FOLDERCLOSED = 108;
	private static final int TAG_FRAME = 109;
	private static final int TAG_TITLE = 110;
	private static final int TAG_TITLETEXT = 111;
	private static final int TAG_FRAMEBACKGROUND = 112;
	private static final int TAG_BACKGROUNDIMAGE = 113;
	private static final int TAG_TILED = 114;
	private static final int TAG_WIDTH = 115;
	private static final int TAG_HEIGHT = 116;
	private static final int TAG_MINWIDTH = 117;
	private static final int TAG_MINHEIGHT = 118;
	private static final int TAG_MAXWIDTH = 119;
	private static final int TAG_MAXHEIGHT = 120;
	private static final int TAG_SIZEABLE = 121;
	private static final int TAG_SINGLETON = 122;
	private static final int TAG_DECORATED = 123;
	private static final int TAG_POPUP = 124;
	private static final int TAG_DYNAMICSIZING = 125;
	private static final int TAG_AUTOWIDTH = 126;
	private static final int TAG_AUTOHEIGHT = 127;
	private static final int TAG_CONTROLPANE = 128;
	private static final int TAG_CONTROLPATH = 129;
	private static final int TAG_CONTROLIMAGE = 130;
	private static final int TAG_ACCESSIBLE = 131;
	private static final int TAG_LINK = 132;
	private static final int TAG_REGION = 133;
	private static final int TAG_ISLAND = 134;
	/**
	 * MOVETO, LINETO, ARCTO and CIRCLETO must stay consecutive, because startElement computes the
	 * point kind as token - TAG_MOVETO, giving 0 for moveto up to 3 for circleto.
	 */
	private static final int TAG_MOVETO = 135;
	private static final int TAG_LINETO = 136;
	private static final int TAG_ARCTO = 137;
	private static final int TAG_CIRCLETO = 138;
	private static final int TAG_X2 = 139;
	private static final int TAG_Y2 = 140;
	private static final int TAG_ID = 141;
	private static final int TAG_TAG = 142;
	private static final int TAG_PARENT = 143;
	private static final int TAG_TEMPLATE = 144;
	private static final int TAG_TEXT = 145;
	private static final int TAG_TOOLTIP = 146;
	private static final int TAG_ENABLED = 147;
	private static final int TAG_VISIBLE = 148;
	private static final int TAG_FOCUSABLE = 149;
	private static final int TAG_ACTION = 150;
	private static final int TAG_TRIGGER = 151;
	private static final int TAG_RESPONSE = 152;
	private static final int TAG_THEMEWINDOWID = 153;
	private static final int TAG_MODE = 154;
	private static final int TAG_TOGGLE = 155;
	private static final int TAG_ICONFRAMES = 156;
	private static final int TAG_ICONINDEX = 157;
	private static final int TAG_RADIO = 158;
	private static final int TAG_JUSTIFICATION = 159;
	private static final int TAG_EDITABLE = 160;
	private static final int TAG_ITEM = 161;
	private static final int TAG_DELAY = 162;
	private static final int TAG_LOOP = 163;
	private static final int TAG_LOOPDELAY = 164;
	private static final int TAG_TILEX = 165;
	private static final int TAG_TILEY = 166;
	private static final int TAG_WRAP = 167;
	private static final int TAG_PLACEMENT = 168;
	private static final int TAG_PASSWORD = 169;
	private static final int TAG_TEXTFIELD = 170;
	private static final int TAG_TEXTPANE = 171;
	private static final int TAG_URL = 172;
	private static final int TAG_LENGTH = 173;
	private static final int TAG_MINLENGTH = 174;
	private static final int TAG_TEXTTEMPLATE = 175;
	private static final int TAG_MENUITEM = 176;
	private static final int TAG_ALTERNATE = 177;
	private static final int TAG_SELECTION = 178;
	private static final int TAG_KEY = 179;
	private static final int TAG_MODIFIER = 180;
	private static final int TAG_MNEMONIC = 181;
	private static final int TAG_TRANSITION = 182;

	/**
	 * Given to the Parser, which reports an element as the index of its name here. The order must
	 * match the TAG_ constants exactly, so entry TAG_TRANSITION is "transition".
	 */
	private static final String[] TAG_NAMES = {
		"skin", "header", "name", "author", "description", "version", "preview", "icon",
		"resourcepath", "focuscolor", "hyperlink", "normal", "rollover", "pushed", "constant", "value",
		"property", "stringtable", "language", "entry", "image", "file", "cursor", "x",
		"y", "fontmap", "from", "to", "country", "os", "border", "edgeclip",
		"component", "button", "checkbox", "combobox", "container", "list", "scrollbar", "scrollpane",
		"tab", "slider", "splitter", "table", "textedit", "toolicon", "tree", "label",
		"panel", "font", "style", "size", "opaque", "antialias", "foreground", "background",
		"disabled", "margins", "minimum", "maximum", "frames", "index", "offset", "stretch",
		"default", "defaultimage", "defaultframes", "defaultindex", "dropmargins", "selectforeground", "selectbackground", "disabledbackground",
		"up", "down", "left", "right", "vthumb", "hthumb", "vimage", "himage",
		"vframes", "hframes", "vdelay", "hdelay", "vedgeclip", "hedgeclip", "vertical", "horizontal",
		"vwidth", "hheight", "vpolicy", "hpolicy", "taboffset", "shift", "tabborder", "textoffset",
		"titleforeground", "titlebackground", "gridcolor", "showvertical", "showhorizontal", "spacing", "titlefont", "titleantialias",
		"titleborder", "expand", "collapse", "folderopen", "folderclosed", "frame", "title", "titletext",
		"framebackground", "backgroundimage", "tiled", "width", "height", "minwidth", "minheight", "maxwidth",
		"maxheight", "sizeable", "singleton", "decorated", "popup", "dynamicsizing", "autowidth", "autoheight",
		"controlpane", "controlpath", "controlimage", "accessible", "link", "region", "island", "moveto",
		"lineto", "arcto", "circleto", "x2", "y2", "id", "tag", "parent",
		"template", "text", "tooltip", "enabled", "visible", "focusable", "action", "trigger",
		"response", "themewindowid", "mode", "toggle", "iconframes", "iconindex", "radio", "justification",
		"editable", "item", "delay", "loop", "loopdelay", "tilex", "tiley", "wrap",
		"placement", "password", "textfield", "textpane", "url", "length", "minlength", "texttemplate",
		"menuitem", "alternate", "selection", "key", "modifier", "mnemonic", "transition"
	};

	/**
	 * Receives every object and value read; the constructors fill it while parsing.
	 */
	private Skin skin;
	/** Jar (or folder) the file is read from; null when it is read through a resource loader. */
	private String jarFile;
	/** Loader of an extension's resources; null when the file is read from a jar. */
	private SkinResourceLoader loader = null;
	/**
	 * Used in error messages and passed on to each FrameTemplate.
	 */
	private String fileName;
	/** Folder of the file's resources; null means the skin's own resource path. */
	private String resourcePath;
	/**
	 * When set, every top-level element except the header is skipped.
	 */
	private boolean baseLoad;
	/**
	 * When set, the header element is skipped with all its children.
	 */
	private boolean registered;
	/**
	 * Passed to each FrameTemplate; in the jar constructor it also decides readContent and
	 * readComponents.
	 */
	private boolean clonable;
	/** Read the elements other than frames. */
	private boolean readContent;
	/** Read the components of frames. */
	private boolean readComponents;

	/** Depth of the open element, and of an element being skipped with its children (0: none). */
	private int depth = 0;
	/**
	 * Depth of the element being skipped; while it is non-zero, startElement and characters do
	 * nothing, and endElement clears it when the depth returns to this value.
	 */
	private int skipDepth = 0;

	// Objects being built, with the depth of their elements
	private ComponentTemplate template = null;
	/**
	 * Each builder keeps the depth of its own element, so endElement can tell its closing tag from
	 * a closing child with the same name, such as a border value inside a frame or an image inside
	 * a template.
	 */
	private int templateDepth = 0;
	private FrameTemplate frame = null;
	private int frameDepth = 0;
	private FrameComponent component = null;
	private int componentDepth = 0;
	private FrameBorder border = null;
	private int borderDepth = 0;
	/**
	 * Built nested: a region holds islands, an island holds points. Each is cleared when its
	 * element closes.
	 */
	private SkinRegion region = null;
	private SkinRegion.RegionIsland island = null;
	private SkinRegion.RegionCode point = null;

	// Values of the element being read
	private String name;
	/**
	 * Scratch values shared by constant, property, image, cursor and font map elements;
	 * startElement resets them so one element never inherits another's values.
	 */
	private String value;
	private String file;
	private String fontTo;
	private String country;
	private String language;
	private String os;
	private int hotX;
	private int hotY;
	/**
	 * Non-null only between the opening and closing of a top-level string table.
	 */
	private Hashtable stringTable = null;
	private String fontName;
	private int fontStyle;
	private int fontSize;
	private String trigger;
	private String response;
	/**
	 * Value and label of the combo box item being read.
	 */
	private int itemValue;
	private String itemLabel;

	/**
	 * Reads fileName from the jar (or folder) jarFile.
	 *
	 * @param resourcePath folder of the file's images; null for the skin's resource path.
	 */
	public SkinParser(Skin skin, String jarFile, String fileName, String resourcePath, boolean baseLoad, boolean registered, boolean clonable) throws SAXException {
		// Assigned before parsing starts, because the parse below runs the callbacks that read
		// these fields.
		this.skin = skin;
		this.jarFile = jarFile;
		this.fileName = fileName;
		this.resourcePath = resourcePath;
		this.baseLoad = baseLoad;
		this.registered = registered;
		this.clonable = clonable;
		// A clonable pass reads the file again for its frames only, so other content would be
		// added twice; a pass that is not clonable registers frames without their components.
		this.readContent = !clonable;
		this.readComponents = clonable;
		try {
			// Parses the whole document here, so when the constructor returns the skin already
			// holds everything read. IOException is wrapped so callers catch only SAXException.
			new Parser(this, TAG_NAMES).parse(jarFile, fileName);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Reads resourcePath/fileName through the resource loader of an extension (a zone's class
	 * loader).
	 */
	public SkinParser(Skin skin, SkinResourceLoader loader, String fileName, String resourcePath, boolean baseLoad, boolean registered, boolean clonable) throws SAXException {
		this.skin = skin;
		this.jarFile = null;
		this.loader = loader;
		this.fileName = fileName;
		this.resourcePath = resourcePath;
		this.baseLoad = baseLoad;
		this.registered = registered;
		// A file from a resource loader is read once, so frames and content are read whole and the
		// flag passed in is ignored.
		this.clonable = true;
		this.readContent = true;
		this.readComponents = true;
		// The file is found like its own resources: resourcePath/fileName, or fileName as given
		// when resourcePath is null. Null bytes mean the loader has no such resource.
		byte[] data = loader.loadInstanceBytes(resolveResource(fileName));
		if (data == null) {
			throw new SAXException("Resource not found: " + resolveResource(fileName));
		}
		try {
			new Parser(this, TAG_NAMES).parse(data);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Returns the bytes of resourcePath/path in a jar or folder, or null. A null resource path
	 * takes the path as it is; leading slashes are dropped, since jar entries have none.
	 */
	public static byte[] loadBytes(String jarFile, String resourcePath, String path) {
		// Null jar or path gives null rather than failing.
		if ((jarFile == null) || (path == null)) {
			return null;
		}
		// With resourcePath "frames" and path "main.xml" the entry is "frames/main.xml"; a null or
		// empty resource path leaves the path unchanged.
		String entry = ((resourcePath == null) || (resourcePath.length() == 0)) ? path : resourcePath + "/" + path;
		// "/img/a.png" becomes "img/a.png"; every leading slash is removed, not just one.
		while (entry.startsWith("/")) {
			entry = entry.substring(1);
		}
		return FileTools.extractFile(jarFile, entry);
	}

	/**
	 * Full path of a resource of this file: under its resource path, or for skin.xml under the
	 * skin's.
	 */
	public String resolveResource(String name) {
		// With resourcePath "ext" and name "b.png" the result is "ext/b.png".
		if (resourcePath != null) {
			return resourcePath + "/" + name;
		}
		// Without a resource path, a jar file takes the skin's resource path, while a loader gets
		// the name unchanged.
		return (loader == null) ? skin.buildResourcePath(name) : name;
	}

	/**
	 * Returns a resource of this file (an image, say) relative to its resource path, or null.
	 */
	public byte[] loadInstanceBytes(String path) {
		// resolveResource already applies the resource path, so the jar branch passes null to
		// loadBytes to avoid adding it twice.
		if (loader != null) {
			return loader.loadInstanceBytes(resolveResource(path));
		}
		return loadBytes(jarFile, null, resolveResource(path));
	}

	/**
	 * An image by the name of a skin image, else by a file of this skin file's resources.
	 */
	private byte[] loadImage(String name) {
		// Names from element text may carry spaces or line breaks around them.
		name = name.trim();
		// A name registered with Skin.addImage wins over a file of the same name.
		byte[] data = Skin.findImageData(name);
		if (data == null) {
			data = loadInstanceBytes(name);
		}
		// A missing image is logged, not thrown; null goes on to the setter, so the skin still
		// loads without it.
		if (data == null) {
			System.err.println("Skin image not found: " + name + " (" + fileName + ")");
		}
		return data;
	}

	// Value parsing

	private static int toInt(String text) {
		// Throws NumberFormatException on bad text; characters turns that into a SAXException
		// naming the element and file.
		return Integer.parseInt(text.trim());
	}

	/**
	 * A comma-separated list of integers, such as an edge clip "4,2,4,6".
	 */
	private static int[] toInts(String text) {
		// StringTokenizer drops empty tokens, so "4,,2" gives [4, 2] and empty text gives an empty
		// array; spaces around numbers are trimmed by toInt.
		StringTokenizer tok = new StringTokenizer(text, ",");
		int[] result = new int[tok.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = toInt(tok.nextToken());
		}
		return result;
	}

	/**
	 * An indexed int setter of a template or frame component, such as setEdgeClip(index, value).
	 */
	private interface IndexedInt {
		/**
		 * Lets one helper fill any indexed setter through a method reference.
		 */
		void set(int index, int value);
	}

	/**
	 * Gives each integer of the list to the setter at its index.
	 */
	private static void setInts(String text, IndexedInt setter) {
		// "4,2" calls set(0, 4) then set(1, 2). The list length is not checked here; the setter
		// receives every index given.
		int[] values = toInts(text);
		for (int i = 0; i < values.length; i++) {
			setter.set(i, values[i]);
		}
	}

	/**
	 * "width,height".
	 */
	private static Dimension toDimension(String text) throws SAXException {
		// "32,16" gives width 32 and height 16; any other count of values is rejected.
		int[] v = toInts(text);
		if (v.length != 2) {
			throw new SAXException("Invalid size: " + text);
		}
		return new Dimension(v[0], v[1]);
	}

	/**
	 * "left,top,right,bottom" into the given insets.
	 */
	private static void setInsets(Insets insets, String text) throws SAXException {
		// Written into the given insets in place. "1,2,3,4" gives left 1, top 2, right 3, bottom
		// 4, which is not the order of the Insets constructor.
		int[] v = toInts(text);
		if (v.length != 4) {
			throw new SAXException("Invalid margins: " + text);
		}
		insets.left = v[0];
		insets.top = v[1];
		insets.right = v[2];
		insets.bottom = v[3];
	}

	/**
	 * "frames,delay" of a hover transition.
	 */
	private static Transition toTransition(String text) throws SAXException {
		// "5,40" gives 5 frames and a delay of 40; exactly two values are needed.
		int[] v = toInts(text);
		if (v.length != 2) {
			throw new SAXException("Invalid transition: " + text);
		}
		Transition transition = new Transition();
		transition.setFrames(v[0]);
		transition.setDelay(v[1]);
		return transition;
	}

	/**
	 * The token path still holds the current element as its last entry, so the second to last is
	 * its parent; the root has none and gives -1.
	 */
	private int parentToken() {
		int[] path = getTokenPath();
		return (path.length >= 2) ? path[path.length - 2] : -1;
	}

	/**
	 * Marks the current element; startElement and characters then ignore it and everything inside
	 * it until endElement reaches this depth again.
	 */
	private void skip() {
		skipDepth = depth;
	}

	/**
	 * Null for tokens that are not templates, such as label or panel, which lets startElement fall
	 * through to the value elements.
	 */
	private static ComponentTemplate createTemplate(int token) {
		switch (token) {
			case TAG_COMPONENT: return new ComponentTemplate();
			case TAG_BUTTON: return new ComponentButton();
			case TAG_CHECKBOX: return new ComponentCheckBox();
			case TAG_COMBOBOX: return new ComponentComboBox();
			case TAG_CONTAINER: return new ComponentContainer();
			case TAG_LIST: return new ComponentList();
			case TAG_SCROLLBAR: return new ComponentScrollBar();
			case TAG_SCROLLPANE: return new ComponentScrollPane();
			case TAG_TAB: return new ComponentTab();
			case TAG_SLIDER: return new ComponentSlider();
			case TAG_SPLITTER: return new ComponentSplitter();
			case TAG_TABLE: return new ComponentTable();
			case TAG_TEXTEDIT: return new ComponentTextEdit();
			case TAG_TOOLICON: return new ComponentToolIcon();
			case TAG_TREE: return new ComponentTree();
		}
		return null;
	}

	/**
	 * Here image means a frame image component; the same element at the top level is a named skin
	 * image, and inside a template it is a value.
	 */
	private static FrameComponent createComponent(int token) {
		switch (token) {
			case TAG_BUTTON: return new FrameButton();
			case TAG_CHECKBOX: return new FrameCheckBox();
			case TAG_COMBOBOX: return new FrameComboBox();
			case TAG_CONTAINER: return new FrameContainer();
			case TAG_IMAGE: return new FrameImage();
			case TAG_LABEL: return new FrameLabel();
			case TAG_LIST: return new FrameList();
			case TAG_PANEL: return new FramePanel();
			case TAG_SCROLLBAR: return new FrameScrollBar();
			case TAG_SLIDER: return new FrameSlider();
			case TAG_SPLITTER: return new FrameSplitter();
			case TAG_TAB: return new FrameTab();
			case TAG_TABLE: return new FrameTable();
			case TAG_TEXTEDIT: return new FrameTextEdit();
			case TAG_TREE: return new FrameTree();
		}
		return null;
	}

	@Override
	public void startElement(int token) throws SAXException {
		// Counted before the skip check so that the decrement in endElement stays balanced for
		// skipped elements too.
		++depth;
		if (skipDepth > 0) {
			return;
		}
		// The root element must be skin; anything else aborts the parse.
		if (depth == 1) {
			if (token != TAG_SKIN) {
				throw new SAXException("Skin file must start with <skin>: " + fileName);
			}
			return;
		}

		int parent = parentToken();
		if (parent == TAG_SKIN) {
			// The header is read in every mode except for registered files, including when
			// baseLoad is set.
			if (token == TAG_HEADER) {
				if (registered) {
					skip();
				}
				return;
			}
			// A base load keeps only the header, so any other top-level element is skipped with
			// its children.
			if (baseLoad) {
				skip();
				return;
			}
			// Frames open even when readContent is false; that is how a clonable pass reads frames
			// only. The frame keeps this parser as its resource loader.
			if (token == TAG_FRAME) {
				frame = new FrameTemplate(jarFile, this, fileName, resourcePath, clonable);
				frameDepth = depth;
				return;
			}
			// Reached only for a clonable jar pass: constants, images and templates were read on
			// the first pass.
			if (!readContent) {
				skip();
				return;
			}
			switch (token) {
				case TAG_STRINGTABLE:
					stringTable = new Hashtable();
					// Entries go to this language until a language child names another.
					language = "default";
					return;
				case TAG_BORDER:
					// A top-level border is a named border object; a border element inside a
					// frame, component or template is only a name read as text.
					border = new FrameBorder();
					borderDepth = depth;
					return;
				case TAG_MENUITEM:
					// A menu item uses the component slot, so its values go through
					// componentValue; endElement gives it to the skin instead of a frame.
					component = new FrameMenuItem();
					componentDepth = depth;
					return;
			}
			// A top-level element that is neither a template nor one of the cases above falls
			// through to the value switch below, as constants, images and cursors do.
			template = createTemplate(token);
			if (template != null) {
				templateDepth = depth;
				return;
			}
		} else if ((parent == TAG_FRAME) && (frame != null) && (depth == frameDepth + 1)) {
			FrameComponent created = createComponent(token);
			if (created != null) {
				// Components skipped whole, so their children never reach the value setters or
				// land on the frame.
				if (readComponents) {
					component = created;
					componentDepth = depth;
				} else {
					skip();
				}
				return;
			}
		}

		// Reset at the opening of each element that collects them, because a missing child must
		// not keep the value of an earlier element.
		switch (token) {
			case TAG_CONSTANT:
			case TAG_PROPERTY:
			case TAG_IMAGE:
			case TAG_CURSOR:
			case TAG_FONTMAP:
				name = null;
				value = null;
				file = null;
				fontTo = null;
				// Country, language and OS default to "*" when a font map leaves them out.
				country = "*";
				language = "*";
				os = "*";
				hotX = 0;
				hotY = 0;
				break;
			case TAG_FONT:
			case TAG_TITLEFONT:
				// The same defaults as SkinConstants.font: SansSerif, plain, size 11.
				fontName = "SansSerif";
				fontStyle = Font.PLAIN;
				fontSize = 11;
				break;
			case TAG_ACTION:
				trigger = null;
				response = null;
				break;
			case TAG_ITEM:
				itemValue = 0;
				itemLabel = "";
				break;
			case TAG_REGION:
				// Opened wherever it appears; endElement decides whether it belongs to a template
				// or a frame.
				region = new SkinRegion();
				break;
			case TAG_ISLAND:
				// An island outside a region is ignored.
				if (region != null) {
					island = region.createIsland();
				}
				break;
			case TAG_MOVETO:
			case TAG_LINETO:
			case TAG_ARCTO:
			case TAG_CIRCLETO:
				// A point is made only as a direct child of an island; its kind is the offset from
				// TAG_MOVETO.
				if ((island != null) && (parent == TAG_ISLAND)) {
					point = island.createPoint(token - TAG_MOVETO);
				}
				break;
		}
	}

	@Override
	public void endElement(int token) throws SAXException {
		try {
			// depth is decremented only in the finally block, so here it still equals the depth of
			// the closing element, which is what skipDepth holds.
			if (skipDepth > 0) {
				if (depth == skipDepth) {
					skipDepth = 0;
				}
				return;
			}
			int parent = parentToken();

			// Checked before the template and frame so that the innermost open object closes
			// first; a component can only exist inside a frame or as a top-level menu item, so
			// frame is set in the else branch.
			if ((component != null) && (depth == componentDepth)) {
				if (component instanceof FrameMenuItem) {
					skin.addMenuItem((FrameMenuItem)component);
				} else {
					frame.addComponent(component);
				}
				component = null;
				return;
			}
			if ((template != null) && (depth == templateDepth)) {
				skin.addComponentTemplate(template);
				template = null;
				return;
			}
			if ((frame != null) && (depth == frameDepth)) {
				skin.addFrameTemplate(frame);
				frame = null;
				return;
			}
			if ((border != null) && (depth == borderDepth)) {
				skin.addFrameBorder(border);
				border = null;
				return;
			}

			switch (token) {
				case TAG_CONSTANT:
					// Dropped unless both name and value were given.
					if ((name != null) && (value != null)) {
						skin.addConstant(name, value);
					}
					break;
				case TAG_PROPERTY:
					// A property directly inside a component belongs to that component, one at the
					// top level belongs to the skin, and anywhere else it is dropped.
					if ((component != null) && (depth == componentDepth + 1)) {
						component.putProperty(name, value);
					} else if (parent == TAG_SKIN) {
						skin.putProperty(name, value);
					}
					break;
				case TAG_IMAGE:
					if ((parent == TAG_SKIN) && (name != null) && (file != null)) {
						byte[] data = loadImage(file);
						if (data != null) {
							Skin.addImage(name, data);
						}
					}
					break;
				case TAG_CURSOR:
					// The cursor is added even when its image was not found; SkinCursor keeps no
					// image then and hands out the default cursor.
					if ((parent == TAG_SKIN) && (name != null) && (file != null)) {
						SkinCursor cursor = new SkinCursor();
						cursor.setName(name);
						cursor.setImage(loadImage(file));
						cursor.setHotSpot(hotX, hotY);
						skin.addCursor(cursor);
					}
					break;
				case TAG_FONTMAP:
					// Name comes from either a name or a from child; without a target font the
					// mapping is dropped.
					if ((name != null) && (fontTo != null)) {
						FontMapperEntry entry = new FontMapperEntry(name, fontTo);
						entry.setCountry(country);
						entry.setLanguage(language);
						entry.setOS(os);
						FontMapper.getInstance().addFontMapping(entry);
					}
					break;
				case TAG_STRINGTABLE:
					// Stored under the last language read, "default" when none was given.
					if ((stringTable != null) && (parent == TAG_SKIN)) {
						skin.putStringTable(language, stringTable);
						stringTable = null;
					}
					break;
				case TAG_FONT:
				case TAG_TITLEFONT:
					endFont(token);
					break;
				case TAG_ACTION:
					// An action outside a component is ignored.
					if (component != null) {
						component.addTriggers(trigger, response);
					}
					break;
				case TAG_ITEM:
					// Items are kept only for combo box components; under any other kind they are
					// dropped.
					if (component instanceof FrameComboBox) {
						((FrameComboBox)component).addFrameItem(new FrameItem(itemValue, itemLabel));
					}
					break;
				case TAG_REGION:
					if (region != null) {
						// An open template takes the region first, otherwise the open frame; with
						// neither the region is discarded.
						if (template != null) {
							template.getAttributes().setRegion(region);
						} else if (frame != null) {
							frame.setSkinRegion(region);
						}
					}
					// Cleared in every case so the next region starts fresh.
					region = null;
					break;
				case TAG_ISLAND:
					if ((region != null) && (island != null)) {
						region.addIsland(island);
					}
					island = null;
					break;
				case TAG_MOVETO:
				case TAG_LINETO:
				case TAG_ARCTO:
				case TAG_CIRCLETO:
					// Points outside an island, or closing without one, are dropped.
					if ((island != null) && (point != null)) {
						island.addPoint(point);
					}
					point = null;
					break;
			}
		} finally {
			// In finally so a setter that throws still leaves the depth matching the element
			// nesting.
			--depth;
		}
	}

	private void endFont(int token) {
		// Built from the values collected since the font element opened, through FontMapper so
		// font mappings apply.
		Font font = FontMapper.getInstance().createFont(fontName, fontStyle, fontSize);
		// A font directly in a component sets that component; directly in a template it sets the
		// template's attributes, with titlefont only for tables. Fonts elsewhere are built and
		// dropped.
		if ((component != null) && (depth == componentDepth + 1)) {
			component.setFont(font);
		} else if ((template != null) && (depth == templateDepth + 1)) {
			if (token == TAG_TITLEFONT) {
				if (template instanceof ComponentTable) {
					((ComponentTable)template).setTitleFont(font);
				}
			} else {
				template.getAttributes().setFont(font);
			}
		}
	}

	/**
	 * Element text, dispatched on the element that holds it.
	 */
	@Override
	public void characters(String text) throws SAXException {
		if (skipDepth > 0) {
			return;
		}
		int[] path = getTokenPath();
		// Text directly in the root element has no holder to go to.
		if (path.length < 2) {
			return;
		}
		int leaf = path[path.length - 1];
		int parent = path[path.length - 2];
		// Depth of the element holding the text, which is what the builder depths are compared
		// with.
		int parentDepth = depth - 1;

		try {
			// These holders collect into scratch values whatever object they sit in, so they are
			// checked before the builder depths.
			switch (parent) {
				case TAG_MOVETO:
				case TAG_LINETO:
				case TAG_ARCTO:
				case TAG_CIRCLETO:
					regionValue(leaf, text);
					return;
				case TAG_FONT:
				case TAG_TITLEFONT:
					if (leaf == TAG_NAME) {
						fontName = text.trim();
					} else if (leaf == TAG_STYLE) {
						fontStyle = toInt(text);
					} else if (leaf == TAG_SIZE) {
						fontSize = toInt(text);
					}
					return;
				case TAG_ACTION:
					if (leaf == TAG_TRIGGER) {
						trigger = text.trim();
					} else if (leaf == TAG_RESPONSE) {
						response = text.trim();
					}
					return;
				case TAG_ITEM:
					if (leaf == TAG_VALUE) {
						itemValue = toInt(text);
					} else if (leaf == TAG_LABEL) {
						itemLabel = text;
					}
					return;
				// As a holder with children, backgroundimage configures a component; as a text
				// leaf directly in a frame, frameValue reads it as the frame's image file.
				case TAG_BACKGROUNDIMAGE:
					if (component != null) {
						backgroundValue(component.getBackgroundImageSettings(), leaf, text);
					}
					return;
			}

			// The innermost builder is tried first: text directly in a component inside a frame
			// has the component's depth, not the frame's.
			if ((component != null) && (parentDepth == componentDepth)) {
				componentValue(leaf, text);
			} else if ((template != null) && (parentDepth == templateDepth)) {
				templateValue(leaf, text);
			} else if ((frame != null) && (parentDepth == frameDepth)) {
				frameValue(leaf, text);
			} else if ((border != null) && (parentDepth == borderDepth)) {
				if (leaf == TAG_NAME) {
					border.setName(text.trim());
				} else if (leaf == TAG_FILE) {
					border.setImage(loadImage(text));
				} else if (leaf == TAG_EDGECLIP) {
					// Each value goes to the border's edge clip at its index.
					setInts(text, border::setEdgeClip);
				}
			} else {
				skinValue(parent, leaf, text);
			}
		} catch (NumberFormatException e) {
			// Reports the element name and file in place of the bare number error.
			throw new SAXException("Invalid number in " + TAG_NAMES[leaf] + ": " + text + " (" + fileName + ")");
		}
	}

	/**
	 * Header, skin settings, constants, properties, images, cursors, font maps and string tables.
	 */
	private void skinValue(int parent, int leaf, String text) throws SAXException {
		// Handles text whose holder is the header, the root, hyperlink, a string table, or one of
		// the scratch elements; other holders are ignored.
		switch (parent) {
			case TAG_HEADER:
				switch (leaf) {
					case TAG_NAME: skin.setName(text.trim()); break;
					case TAG_AUTHOR: skin.setAuthor(text.trim()); break;
					case TAG_DESCRIPTION: skin.setDescription(text.trim()); break;
					case TAG_VERSION: skin.setVersion(text.trim()); break;
					case TAG_RESOURCEPATH: skin.setResourcePath(text.trim()); break;
					case TAG_PREVIEW: skin.setPreview(loadImage(text)); break;
					case TAG_ICON: skin.setIcon(loadImage(text)); break;
				}
				break;
			case TAG_SKIN:
				if (leaf == TAG_FOCUSCOLOR) {
					// Only a focuscolor directly under the root counts.
					skin.setFocusColor(parseEncodedColor(text));
				}
				break;
			case TAG_HYPERLINK:
				switch (leaf) {
					// Hyperlink colours are stored statically on Skin, not on this skin instance.
					case TAG_NORMAL: Skin.setHyperlinkColor(Skin.HYPER_NORMAL, parseEncodedColor(text)); break;
					case TAG_ROLLOVER: Skin.setHyperlinkColor(Skin.HYPER_ROLLOVER, parseEncodedColor(text)); break;
					case TAG_PUSHED: Skin.setHyperlinkColor(Skin.HYPER_PUSHED, parseEncodedColor(text)); break;
				}
				break;
			case TAG_STRINGTABLE:
				if (leaf == TAG_LANGUAGE) {
					language = text.trim();
				} else if ((leaf == TAG_ENTRY) && (stringTable != null)) {
					// Split at the first '=', as in the language files
					int separator = text.indexOf('=');
					// "ok = Yes" gives key "ok" and value " Yes": only the key is trimmed. Text
					// without '=', or starting with it, is dropped.
					if (separator > 0) {
						stringTable.put(text.substring(0, separator).trim(), text.substring(separator + 1));
					}
				}
				break;
			case TAG_CONSTANT:
			case TAG_PROPERTY:
			case TAG_IMAGE:
			case TAG_CURSOR:
			case TAG_FONTMAP:
				switch (leaf) {
					case TAG_NAME: name = text.trim(); break;
					// A font map names its source with from; both fill the same field.
					case TAG_FROM: name = text.trim(); break;
					case TAG_VALUE: value = text.trim(); break;
					case TAG_FILE: file = text.trim(); break;
					case TAG_TO: fontTo = text.trim(); break;
					case TAG_COUNTRY: country = text.trim(); break;
					case TAG_LANGUAGE: language = text.trim(); break;
					case TAG_OS: os = text.trim(); break;
					// Hot spot values are kept for any of these elements but only a cursor uses
					// them.
					case TAG_X: hotX = toInt(text); break;
					case TAG_Y: hotY = toInt(text); break;
				}
				break;
		}
	}

	private void regionValue(int leaf, String text) throws SAXException {
		// Coordinates of a point that was not made, because it was outside an island, are dropped.
		if (point == null) {
			return;
		}
		switch (leaf) {
			// Index 0 takes x and y, index 1 takes x2 and y2. Values are passed on as trimmed
			// text, not parsed here.
			case TAG_X: point.setX(0, text.trim()); break;
			case TAG_Y: point.setY(0, text.trim()); break;
			case TAG_X2: point.setX(1, text.trim()); break;
			case TAG_Y2: point.setY(1, text.trim()); break;
		}
	}

	/**
	 * Mode and justification values are parsed as integers; a bad number becomes a SAXException in
	 * characters.
	 */
	private void backgroundValue(BackgroundImageSettings settings, int leaf, String text) {
		switch (leaf) {
			case TAG_FILE: settings.setBackgroundImage(loadImage(text)); break;
			case TAG_MODE: settings.setBackgroundMode(toInt(text)); break;
			case TAG_VERTICAL: settings.setBackgroundVJustify(toInt(text)); break;
			case TAG_HORIZONTAL: settings.setBackgroundHJustify(toInt(text)); break;
		}
	}

	private void frameValue(int leaf, String text) throws SAXException {
		switch (leaf) {
			case TAG_NAME: frame.setName(text.trim()); break;
			case TAG_TITLE: frame.setTitle(text.trim()); break;
			// The title text is kept as written, spaces included, unlike the trimmed title.
			case TAG_TITLETEXT: frame.setTitleText(text); break;
			case TAG_BORDER: frame.setBorder(text.trim()); break;
			case TAG_BACKGROUND: frame.setBackground(parseEncodedColor(text)); break;
			case TAG_FRAMEBACKGROUND: frame.setFrameBackground(parseEncodedColor(text)); break;
			case TAG_BACKGROUNDIMAGE: frame.setBackgroundImage(loadImage(text)); break;
			case TAG_TILED: frame.setBackgroundImageTiled(parseBoolean(text)); break;
			case TAG_WIDTH: frame.setComponentWidth(toInt(text)); break;
			case TAG_HEIGHT: frame.setComponentHeight(toInt(text)); break;
			case TAG_MINWIDTH: frame.setMinWidth(toInt(text)); break;
			case TAG_MINHEIGHT: frame.setMinHeight(toInt(text)); break;
			case TAG_MAXWIDTH: frame.setMaxWidth(toInt(text)); break;
			case TAG_MAXHEIGHT: frame.setMaxHeight(toInt(text)); break;
			case TAG_MARGINS:
				int[] margins = toInts(text);
				// Up to four margins are taken in order and extras are ignored; "3,3" sets only
				// indexes 0 and 1. Template margins, by contrast, need exactly four.
				for (int i = 0; (i < margins.length) && (i < 4); i++) {
					frame.setMargin(i, margins[i]);
				}
				break;
			case TAG_SIZEABLE: frame.setSizeable(parseBoolean(text)); break;
			case TAG_SINGLETON: frame.setSingleton(parseBoolean(text)); break;
			case TAG_DECORATED: frame.setDecorated(parseBoolean(text)); break;
			case TAG_POPUP: frame.setPopup(parseBoolean(text)); break;
			case TAG_DYNAMICSIZING: frame.setDynamicSizing(parseBoolean(text)); break;
			// Auto sizes are passed on as text.
			case TAG_AUTOWIDTH: frame.setAutoSizeWidth(text.trim()); break;
			case TAG_AUTOHEIGHT: frame.setAutoSizeHeight(text.trim()); break;
			case TAG_CONTROLPANE: frame.setControlPane(parseBoolean(text)); break;
			case TAG_CONTROLPATH: frame.setControlPath(text.trim()); break;
			case TAG_CONTROLIMAGE: frame.setControlImage(loadImage(text)); break;
			case TAG_ACCESSIBLE: frame.setAccessible(toInt(text)); break;
			case TAG_LINK: frame.addLink(text.trim()); break;
		}
	}

	/**
	 * Settings shared by every frame component, then those of its kind.
	 */
	private void componentValue(int leaf, String text) throws SAXException {
		// The settings shared by all components return at once; any other element goes to the
		// first matching kind below.
		FrameComponent c = component;
		switch (leaf) {
			case TAG_ID: c.setID(text.trim()); return;
			case TAG_TAG: c.setTag(text.trim()); return;
			case TAG_PARENT: c.setParent(text.trim()); return;
			case TAG_TEMPLATE: c.setTemplate(text.trim()); return;
			// Bounds are stored as trimmed text for the component to work out later.
			case TAG_X: c.getBounds().setX(text.trim()); return;
			case TAG_Y: c.getBounds().setY(text.trim()); return;
			case TAG_WIDTH: c.getBounds().setWidth(text.trim()); return;
			case TAG_HEIGHT: c.getBounds().setHeight(text.trim()); return;
			// Text and tooltip keep their whitespace.
			case TAG_TEXT: c.setText(text); return;
			case TAG_TOOLTIP: c.setToolTip(text); return;
			case TAG_CURSOR: c.setCursor(text.trim()); return;
			case TAG_ENABLED: c.setEnabled(parseBoolean(text)); return;
			case TAG_VISIBLE: c.setVisible(parseBoolean(text)); return;
			case TAG_FOCUSABLE: c.setFocusable(parseBoolean(text)); return;
			case TAG_OPAQUE: c.setOpaque(parseBoolean(text)); return;
			case TAG_ANTIALIAS: c.setAntialias(parseBoolean(text)); return;
			case TAG_FOREGROUND: c.setForeground(parseEncodedColor(text)); return;
			case TAG_BACKGROUND: c.setBackground(parseEncodedColor(text)); return;
			case TAG_BORDER: c.setBorder(text.trim()); return;
			case TAG_THEMEWINDOWID: c.setThemeWindowID(text.trim()); return;
			case TAG_MINIMUM: c.setMinimumSize(toDimension(text)); return;
			case TAG_MAXIMUM: c.setMaximumSize(toDimension(text)); return;
		}

		if (c instanceof FrameButton) {
			FrameButton b = (FrameButton)c;
			switch (leaf) {
				case TAG_DEFAULT: b.setDefaultButton(parseBoolean(text)); break;
				case TAG_TOGGLE: b.setToggle(parseBoolean(text)); break;
				case TAG_MNEMONIC: b.getMnemonic().setKey(parseVKey(text.trim())); break;
				case TAG_TRANSITION: b.setTransition(toTransition(text)); break;
				case TAG_ICON: b.setIconImage(loadImage(text)); break;
				// At least one icon frame: "0" becomes 1.
				case TAG_ICONFRAMES: b.setIconImageCount(Math.max(1, toInt(text))); break;
				case TAG_ICONINDEX: setInts(text, b::setIconImageIndex); break;
			}
		} else if (c instanceof FrameCheckBox) {
			FrameCheckBox b = (FrameCheckBox)c;
			if (leaf == TAG_RADIO) {
				b.setRadioButton(parseBoolean(text));
			} else if (leaf == TAG_MNEMONIC) {
				b.getMnemonic().setKey(parseVKey(text.trim()));
			} else if (leaf == TAG_JUSTIFICATION) {
				b.setJustification(toInt(text));
			}
		} else if (c instanceof FrameComboBox) {
			if (leaf == TAG_EDITABLE) {
				((FrameComboBox)c).setEditable(parseBoolean(text));
			}
		} else if (c instanceof FrameImage) {
			FrameImage image = (FrameImage)c;
			switch (leaf) {
				case TAG_FILE: image.setImage(loadImage(text)); break;
				// At least one frame: "0" or a negative count becomes 1.
				case TAG_FRAMES: image.setFrames(Math.max(1, toInt(text))); break;
				case TAG_DELAY: image.setDelay(toInt(text)); break;
				case TAG_LOOP: image.setLoopCounter(toInt(text)); break;
				case TAG_LOOPDELAY: image.setLoopDelay(toInt(text)); break;
				case TAG_TILEX: image.setTileX(parseBoolean(text)); break;
				case TAG_TILEY: image.setTileY(parseBoolean(text)); break;
				// Each value goes to the image's edge clip at its index.
				case TAG_EDGECLIP: setInts(text, image::setEdgeClip); break;
			}
		} else if (c instanceof FrameLabel) {
			FrameLabel label = (FrameLabel)c;
			switch (leaf) {
				case TAG_SCROLLPANE: label.setScrollPane(text.trim()); break;
				case TAG_JUSTIFICATION: label.setJustification(toInt(text)); break;
				case TAG_WRAP: label.setWrap(parseBoolean(text)); break;
			}
		} else if (c instanceof FrameList) {
			if (leaf == TAG_SCROLLPANE) {
				((FrameList)c).setScrollPane(text.trim());
			}
		} else if (c instanceof FrameTable) {
			if (leaf == TAG_SCROLLPANE) {
				((FrameTable)c).setScrollPane(text.trim());
			}
		} else if (c instanceof FrameTree) {
			if (leaf == TAG_SCROLLPANE) {
				((FrameTree)c).setScrollPane(text.trim());
			}
		} else if (c instanceof FrameScrollBar) {
			if (leaf == TAG_VERTICAL) {
				((FrameScrollBar)c).setVertical(parseBoolean(text));
			}
		} else if (c instanceof FrameSlider) {
			if (leaf == TAG_VERTICAL) {
				((FrameSlider)c).setVertical(parseBoolean(text));
			}
		} else if (c instanceof FrameSplitter) {
			if (leaf == TAG_VERTICAL) {
				((FrameSplitter)c).setVertical(parseBoolean(text));
			} else if (leaf == TAG_DYNAMICSIZING) {
				((FrameSplitter)c).setDynamicSizing(parseBoolean(text));
			}
		} else if (c instanceof FrameTab) {
			if (leaf == TAG_PLACEMENT) {
				((FrameTab)c).setPlacement(toInt(text));
			}
		} else if (c instanceof FrameTextEdit) {
			FrameTextEdit edit = (FrameTextEdit)c;
			switch (leaf) {
				case TAG_PASSWORD: edit.setPassword(parseBoolean(text)); break;
				case TAG_TEXTFIELD: edit.setTextField(parseBoolean(text)); break;
				case TAG_TEXTPANE: edit.setTextPane(parseBoolean(text)); break;
				case TAG_SCROLLPANE: edit.setScrollPane(text.trim()); break;
				case TAG_WRAP: edit.setWrap(parseBoolean(text)); break;
				case TAG_EDITABLE: edit.setEditable(parseBoolean(text)); break;
				case TAG_URL: edit.setURL(text.trim()); break;
				case TAG_LENGTH: edit.setLength(toInt(text)); break;
				case TAG_MINLENGTH: edit.setMinimum(toInt(text)); break;
				case TAG_TEXTTEMPLATE: edit.setTextTemplate(text); break;
			}
		} else if (c instanceof FrameMenuItem) {
			FrameMenuItem item = (FrameMenuItem)c;
			switch (leaf) {
				case TAG_ICON: item.setIconImage(loadImage(text)); break;
				case TAG_ALTERNATE: item.setAlternateImage(loadImage(text)); break;
				case TAG_SELECTION: item.setSelectionImage(loadImage(text)); break;
				case TAG_CHECKBOX: item.setCheckBox(parseBoolean(text)); break;
				// The keystroke key and modifier go through parseVKey and parseVModifier.
				case TAG_KEY: item.setKeystrokeKey(parseVKey(text.trim())); break;
				case TAG_MODIFIER: item.setKeystrokeModifier(parseVModifier(text.trim())); break;
				case TAG_MNEMONIC: item.getMnemonic().setKey(parseVKey(text.trim())); break;
			}
		}
	}

	/**
	 * Attributes shared by every component template, then those of its kind.
	 */
	private void templateValue(int leaf, String text) throws SAXException {
		// The shared attributes return at once; the rest go to the first matching template kind
		// below.
		ComponentTemplate t = template;
		ComponentAttributes a = t.getAttributes();
		switch (leaf) {
			case TAG_NAME: t.setName(text.trim()); return;
			case TAG_OPAQUE: a.setOpaque(parseBoolean(text)); return;
			case TAG_ANTIALIAS: a.setAntialias(parseBoolean(text)); return;
			case TAG_FOREGROUND: a.setForeground(parseEncodedColor(text)); return;
			case TAG_BACKGROUND: a.setBackground(parseEncodedColor(text)); return;
			case TAG_DISABLED: a.setDisabledColor(parseEncodedColor(text)); return;
			case TAG_BORDER: a.setBorder(text.trim()); return;
			// Needs exactly four values, otherwise a SAXException ends the parse.
			case TAG_MARGINS: setInsets(a.getMargins(), text); return;
			case TAG_MINIMUM: a.setMinimumSize(toDimension(text)); return;
			case TAG_MAXIMUM: a.setMaximumSize(toDimension(text)); return;
		}

		if (t instanceof ComponentButton) {
			ComponentButton b = (ComponentButton)t;
			switch (leaf) {
				case TAG_IMAGE: b.setBaseImage(loadImage(text)); break;
				// The count is stored as written here, unlike the tool icon, which keeps at least
				// 1.
				case TAG_FRAMES: b.setBaseImageCount(toInt(text)); break;
				case TAG_STRETCH: b.setStretched(parseBoolean(text)); break;
				case TAG_DEFAULT: b.setDefaultEnabled(parseBoolean(text)); break;
				case TAG_DEFAULTIMAGE: b.setDefaultImage(loadImage(text)); break;
				case TAG_DEFAULTFRAMES: b.setDefaultImageCount(toInt(text)); break;
				// "0,1,2" sets image index 0 to 0, index 1 to 1, index 2 to 2.
				case TAG_INDEX: setInts(text, b::setImageIndex); break;
				case TAG_DEFAULTINDEX: setInts(text, b::setDefaultImageIndex); break;
				case TAG_EDGECLIP: setInts(text, b::setEdgeClip); break;
				case TAG_OFFSET: setInts(text, b::setOffset); break;
			}
		} else if (t instanceof ComponentCheckBox) {
			ComponentCheckBox b = (ComponentCheckBox)t;
			switch (leaf) {
				case TAG_IMAGE: b.setBaseImage(loadImage(text)); break;
				case TAG_FRAMES: b.setBaseImageCount(toInt(text)); break;
				case TAG_INDEX: setInts(text, b::setImageIndex); break;
			}
		} else if (t instanceof ComponentComboBox) {
			ComponentComboBox b = (ComponentComboBox)t;
			switch (leaf) {
				case TAG_IMAGE: b.setBaseImage(loadImage(text)); break;
				case TAG_FRAMES: b.setBaseImageCount(toInt(text)); break;
				// For a combo box, stretch applies to its button.
				case TAG_STRETCH: b.setButtonStretched(parseBoolean(text)); break;
				case TAG_DROPMARGINS: setInsets(b.getDropMargins(), text); break;
				case TAG_SELECTFOREGROUND: b.setSelectForeground(parseEncodedColor(text)); break;
				case TAG_SELECTBACKGROUND: b.setSelectBackground(parseEncodedColor(text)); break;
				case TAG_INDEX: setInts(text, b::setImageIndex); break;
				case TAG_EDGECLIP: setInts(text, b::setEdgeClip); break;
			}
		} else if (t instanceof ComponentContainer) {
			ComponentContainer b = (ComponentContainer)t;
			if (leaf == TAG_IMAGE) {
				b.setBaseImage(loadImage(text));
			} else if (leaf == TAG_EDGECLIP) {
				setInts(text, b::setEdgeClip);
			}
		} else if (t instanceof ComponentList) {
			if (leaf == TAG_SELECTFOREGROUND) {
				((ComponentList)t).setSelectForeground(parseEncodedColor(text));
			} else if (leaf == TAG_SELECTBACKGROUND) {
				((ComponentList)t).setSelectBackground(parseEncodedColor(text));
			}
		} else if (t instanceof ComponentScrollBar) {
			ComponentScrollBar b = (ComponentScrollBar)t;
			switch (leaf) {
				case TAG_UP: b.setUp(text.trim()); break;
				case TAG_DOWN: b.setDown(text.trim()); break;
				case TAG_LEFT: b.setLeft(text.trim()); break;
				case TAG_RIGHT: b.setRight(text.trim()); break;
				case TAG_VTHUMB: b.setVerticalThumb(text.trim()); break;
				case TAG_HTHUMB: b.setHorizontalThumb(text.trim()); break;
				case TAG_VIMAGE: b.setVerticalImage(loadImage(text)); break;
				case TAG_HIMAGE: b.setHorizontalImage(loadImage(text)); break;
				case TAG_VFRAMES: b.setVerticalFrames(toInt(text)); break;
				case TAG_HFRAMES: b.setHorizontalFrames(toInt(text)); break;
				case TAG_VDELAY: b.setVerticalDelay(toInt(text)); break;
				case TAG_HDELAY: b.setHorizontalDelay(toInt(text)); break;
				// Copied into the existing arrays, so the template keeps the same array objects.
				case TAG_VEDGECLIP: copyInts(toInts(text), b.getVerticalEdgeClip()); break;
				case TAG_HEDGECLIP: copyInts(toInts(text), b.getHorizontalEdgeClip()); break;
			}
		} else if (t instanceof ComponentScrollPane) {
			ComponentScrollPane b = (ComponentScrollPane)t;
			switch (leaf) {
				case TAG_VERTICAL: b.setVertical(text.trim()); break;
				case TAG_HORIZONTAL: b.setHorizontal(text.trim()); break;
				case TAG_VWIDTH: b.setVerticalWidth(toInt(text)); break;
				case TAG_HHEIGHT: b.setHorizontalHeight(toInt(text)); break;
				case TAG_VPOLICY: b.setVerticalPolicy(toInt(text)); break;
				case TAG_HPOLICY: b.setHorizontalPolicy(toInt(text)); break;
			}
		} else if (t instanceof ComponentTab) {
			ComponentTab b = (ComponentTab)t;
			switch (leaf) {
				case TAG_IMAGE: b.setBaseImage(loadImage(text)); break;
				case TAG_FRAMES: b.setBaseImageCount(toInt(text)); break;
				case TAG_SHIFT: b.setShift(toInt(text)); break;
				case TAG_TABBORDER: b.setBorder(text.trim()); break;
				case TAG_EDGECLIP: setInts(text, b::setEdgeClip); break;
				case TAG_OFFSET: setInts(text, b::setOffset); break;
				case TAG_TABOFFSET: setInts(text, b::setTabOffset); break;
			}
		} else if (t instanceof ComponentTable) {
			ComponentTable b = (ComponentTable)t;
			switch (leaf) {
				case TAG_SELECTFOREGROUND: b.setSelectForeground(parseEncodedColor(text)); break;
				case TAG_SELECTBACKGROUND: b.setSelectBackground(parseEncodedColor(text)); break;
				case TAG_TITLEFOREGROUND: b.setTitleForeground(parseEncodedColor(text)); break;
				case TAG_TITLEBACKGROUND: b.setTitleBackground(parseEncodedColor(text)); break;
				case TAG_GRIDCOLOR: b.setGridColor(parseEncodedColor(text)); break;
				case TAG_SHOWVERTICAL: b.setShowVertical(parseBoolean(text)); break;
				case TAG_SHOWHORIZONTAL: b.setShowHorizontal(parseBoolean(text)); break;
				case TAG_TITLEANTIALIAS: b.setTitleAntialias(parseBoolean(text)); break;
				case TAG_TITLEBORDER: b.setTitleBorder(text.trim()); break;
				case TAG_SPACING:
					// "2,1" gives horizontal spacing 2 and vertical spacing 1.
					Dimension spacing = toDimension(text);
					b.setIntercellSpacingX(spacing.width);
					b.setIntercellSpacingY(spacing.height);
					break;
			}
		} else if (t instanceof ComponentTextEdit) {
			ComponentTextEdit b = (ComponentTextEdit)t;
			switch (leaf) {
				case TAG_SELECTFOREGROUND: b.setSelectForeground(parseEncodedColor(text)); break;
				case TAG_SELECTBACKGROUND: b.setSelectBackground(parseEncodedColor(text)); break;
				case TAG_DISABLEDBACKGROUND: b.setDisabledBackground(parseEncodedColor(text)); break;
			}
		} else if (t instanceof ComponentToolIcon) {
			ComponentToolIcon b = (ComponentToolIcon)t;
			switch (leaf) {
				case TAG_IMAGE: b.setBaseImage(loadImage(text)); break;
				// At least one frame, as for frame images.
				case TAG_FRAMES: b.setBaseImageCount(Math.max(1, toInt(text))); break;
				case TAG_TRANSITION: b.setTransition(toTransition(text)); break;
				case TAG_INDEX: setInts(text, b::setImageIndex); break;
				case TAG_OFFSET: setInts(text, b::setOffset); break;
				case TAG_TEXTOFFSET: setInts(text, b::setTextOffset); break;
			}
		} else if (t instanceof ComponentTree) {
			ComponentTree b = (ComponentTree)t;
			switch (leaf) {
				case TAG_SELECTFOREGROUND: b.setSelectForeground(parseEncodedColor(text)); break;
				case TAG_SELECTBACKGROUND: b.setSelectBackground(parseEncodedColor(text)); break;
				case TAG_EXPAND: b.setExpand(loadImage(text)); break;
				case TAG_COLLAPSE: b.setCollapse(loadImage(text)); break;
				case TAG_FOLDEROPEN: b.setFolderOpen(loadImage(text)); break;
				case TAG_FOLDERCLOSED: b.setFolderClosed(loadImage(text)); break;
			}
		}
	}

	private static void copyInts(int[] from, int[] to) {
		// Copies up to the shorter length: five values into an array of four fill all four, two
		// values change only the first two.
		for (int i = 0; (i < from.length) && (i < to.length); i++) {
			to[i] = from[i];
		}
	}
}
