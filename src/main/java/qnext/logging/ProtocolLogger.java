/*
 * Configures a single java.util.logging logger named "PF" whose console, socket and rotating-file
 * outputs, level and line format come from a protocol.logger.properties file. The static
 * initializer resolves the debug, log and properties directories from system properties once, at
 * class load. getInstance then loads the properties, applies their per-category on/off flags to
 * LogCategory, and builds the formatter before the logger and its handlers. Each
 * info/warn/error/fatal call returns early unless both the logger level and the category flag
 * allow it. A passing call becomes a CategoryLogRecord carrying the category label, which
 * PatternFormatter can place in the output line.
 */
package qnext.logging;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProtocolLogger {

	private static final String PROPERTIES_FILE = "protocol.logger.properties";
	private static final String DEFAULT_FORMAT = "[{2}] : {0}";
	/**
	 * Value used when PFLogLevel is absent; 3 matches LogLevel.ERR, whose java.util.logging level
	 * is WARNING.
	 */
	private static final int DEFAULT_LEVEL = 3;
	private static final boolean DEFAULT_NO_CONSOLE = false;
	private static final String DEFAULT_ADDRESS = null;
	private static final String DEFAULT_FILE = null;
	/**
	 * 1 MiB, which also sets the clamp range for PFLogFileLimit in createLogger: 1024 bytes up to
	 * 5 MiB.
	 */
	private static final int DEFAULT_FILE_LIMIT = 1 * 1024 * 1024;
	private static final int DEFAULT_FILE_COUNT = 1;
	private static final String PREFIX = "PF";

	/**
	 * Selectors for getPath; any other number falls back to the debug directory.
	 */
	public static final int DEFAULT_PATH = 0;
	public static final int LOG_PATH = 1;
	public static final int PROP_PATH = 2;

	private static String debugPath = null;
	private static final String logPath;
	private static final String propPath;

	private final TypedProperties properties;
	private final Formatter formatter;
	private final Logger logger;

	static {
		
		// Kept as the relative "debug" directory if resolving the home directory throws.
		String debug = "debug"; // such directory may not exist
		try {
			String home = System.getProperty("qnext.home");
			if (null == home) {
				String userHome = System.getProperty("user.home", ""); // default is empty what is equal to the current directory .
				home = new File(userHome, ".qnext").getPath();
			}
			debug = new File(home, "debug").getPath();
		} catch (Throwable th) {
			// do nothing
		} 
		debugPath = debug;
		
		String log;
		try	{
			// When the property is unset, new File(null) throws NullPointerException, which the
			// catch turns into the debugPath fallback, just like a path that does not exist.
			log = System.getProperty("qnext.dev.log");
			if (false == (new File(log)).exists()) {
				log = debugPath;
			}			
		} catch (Throwable th) {
			log = debugPath;
		}
		logPath = log;

		String prop;
		try {
			prop = System.getProperty("qnext.dev.prop");
		} catch (Throwable th) {
			prop = null;
		}
		if (null == prop) {
			// if not provided, search in the current directory
			prop = "dev/prop";
		}
		try {
			if (false == (new File(prop)).exists()) {
				prop = debugPath;
			}	
		} catch (Throwable th) {
			prop = debugPath;
		}
		propPath = prop;
	}

	private ProtocolLogger(TypedProperties properties) {
		this.properties = properties;
		// The formatter must exist before createLogger runs, because every handler created there
		// shares it.
		formatter = createFormatter();
		logger = createLogger();
	}

	private Formatter createFormatter() {
		final String pattern = readString("PFLogFormat", DEFAULT_FORMAT);
		return new PatternFormatter(pattern);
	}

	private Logger createLogger() {

		// getLogger returns the same named logger on every call, so each constructor call adds
		// more handlers to it; getInstance is the only caller shown.
		final Logger logger = Logger.getLogger(PREFIX);

		final boolean noConsole = readBoolean("PFLogNoConsole", DEFAULT_NO_CONSOLE);
		final String address = readString("PFLogAddress", DEFAULT_ADDRESS);
		final String fileName = readString("PFLogFile", DEFAULT_FILE);
		final int levelValue = readInt("PFLogLevel", DEFAULT_LEVEL);

		try {

			// An unmatched PFLogLevel falls back to ERR; for example, 7 gives ERR (WARNING), while
			// 1 gives INFO (Level.ALL) and lets everything through.
			LogLevel logLevel = LogLevel.ERR;
			for (LogLevel level : LogLevel.values()) {
				if (level.getValue() == levelValue) {
					logLevel = level;
					break;
				}
			}
			logger.setLevel(logLevel.getLevel());

			if (false == noConsole) {
				// The WARN threshold is Level.INFO, so WARN, ERR and FATAL records print to
				// System.err and INFO records (Level.ALL) print to System.out; the handler level
				// set next filters separately.
				final Handler handler = new ConsoleStreamHandler(LogLevel.WARN.getLevel());
				handler.setLevel(logLevel.getLevel());
				handler.setFormatter(formatter);
				logger.addHandler(handler);
			}

			if (null != address) {
				// For example, "localhost:5000" gives host "localhost" and port 5000; any other
				// shape is skipped without a report.
				String[] items = address.split(":");
				// only "host:port" is accepted
				if (2 == items.length) {
					try {
						int port = Integer.parseInt(items[1].trim());
						Handler handler = new SocketHandler(items[0].trim(), port);
						handler.setLevel(logLevel.getLevel());
						handler.setFormatter(formatter);
						logger.addHandler(handler);
					} catch (Exception exception) {
						// report the failure and go on
						error(LogCategory.THIS, "Cannot open logger to socket: " + address, exception);
					}
				}
			}

			if (null != fileName) {
				try {
					File file = new File(fileName);
					// The limit is clamped to 1024..5242880 bytes, so 100 becomes 1024 and
					// 10000000 becomes 5242880.
					int limit = Math.max(Math.min(readInt("PFLogFileLimit", DEFAULT_FILE_LIMIT),
							5 * DEFAULT_FILE_LIMIT), DEFAULT_FILE_LIMIT / 1024);
					// The count is clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
					int count = Math.max(Math.min(readInt("PFLogFileCount", DEFAULT_FILE_COUNT), 5 * DEFAULT_FILE_COUNT),
							DEFAULT_FILE_COUNT);
					Handler handler = new FileHandler(file.getPath(), limit, count);
					handler.setLevel(logLevel.getLevel());
					handler.setFormatter(formatter);
					logger.addHandler(handler);
				} catch (Exception exception) {
					// report the failure and go on
					error(LogCategory.THIS, "Cannot open logger to file: " + fileName, exception);
				}
			}

			// Without this, records would also reach the root logger's handlers and could print
			// twice on the console.
			logger.setUseParentHandlers(false);

		} catch (Throwable t) {
			// report any unexpected failure
			error(LogCategory.THIS, t);
		}

		return logger;
	}

	private String readString(String key, String defaultValue) {
		// With no properties object, every read returns the caller's default.
		return null != properties ? properties.getProperty(key, defaultValue) : defaultValue;
	}

	private boolean readBoolean(String key, boolean defaultValue) {
		return null != properties ? properties.getBoolean(key, defaultValue) : defaultValue;
	}

	private int readInt(String key, int defaultValue) {
		return null != properties ? properties.getInt(key, defaultValue) : defaultValue;
	}

	/**
	 * The added handler prints only records of exactly this level and category, and log still
	 * drops records first if the logger level or the category flag rejects them.
	 */
	public void addStreamHandler(LogCategory category, LogLevel level, PrintStream stream) {
		Handler handler = new FilteredStreamHandler(category, level.getLevel(), stream);
		handler.setFormatter(formatter);
		logger.addHandler(handler);
	}

	public void info(LogCategory category, String message) {
		log(LogLevel.INFO, category, message, null);
	}

	public void warn(LogCategory category, String message, boolean isStack) {
		log(LogLevel.WARN, category, message, isStack);
	}

	public void warn(LogCategory category, String message, Throwable throwable) {
		log(LogLevel.WARN, category, message, throwable);
	}

	public void warn(LogCategory category, Throwable throwable) {
		log(LogLevel.WARN, category, null, throwable);
	}

	public final void error(LogCategory category, String message, boolean isStack) {
		log(LogLevel.ERR, category, message, isStack);
	}

	public void error(LogCategory category, String message, Throwable throwable) {
		log(LogLevel.ERR, category, message, throwable);
	}

	public void error(LogCategory category, Throwable throwable) {
		log(LogLevel.ERR, category, null, throwable);
	}

	public final void fatal(LogCategory category, String message, boolean isStack) {
		log(LogLevel.FATAL, category, message, isStack);
	}

	public void fatal(LogCategory category, String message, Throwable throwable) {
		log(LogLevel.FATAL, category, message, throwable);
	}

	public void fatal(LogCategory category, Throwable throwable) {
		log(LogLevel.FATAL, category, null, throwable);
	}

	private void log(LogLevel logLevel, LogCategory category, String message, boolean isStack) {
		// The marker exception is created here, so its stack trace shows the call path to this
		// point; PatternFormatter later drops its header line.
		log(logLevel, category, message, isStack ? new MessageOnlyException() : null);
	}

	private void log(LogLevel logLevel, LogCategory category, String message, Throwable throwable) {
		// the logger is not yet assigned while it is being created
		if (null == logger || false == logger.isLoggable(logLevel.getLevel()) || false == category.isEnabled()) {
			return;
		}
		LogRecord record = createRecord(logLevel.getLevel(), category, message, throwable);
		logger.log(record);
	}

	private static LogRecord createRecord(Level logLevel, LogCategory category, String message, Throwable throwable) {
		LogRecord record = new CategoryLogRecord(logLevel, message, category);
		record.setThrown(throwable);
		// the category label becomes the first parameter of the record
		String label = category.getLabel();
		if (null != label) {
			record.setParameters(new Object[] { label });
		}
		return record;
	}

	public static String getPath(int type) {
		String path;
		switch (type) {
		case LOG_PATH:
			path = logPath;
			break;
		case PROP_PATH:
			path = propPath;
			break;
		case DEFAULT_PATH:
		default:
			path = debugPath;
			break;
		}
		return path;
	}
	
	public static File getFile(int type, String name) {
		return new File(getPath(type), name);
	}
	
	private static ProtocolLogger instance = null;
	private static TypedProperties sharedProperties = null;

	/**
	 * Lazy and synchronized. If PFLogFormat contains no {N}, PatternFormatter throws
	 * IllegalArgumentException out of the constructor, instance stays null and the next call tries
	 * again with the same already-loaded properties.
	 */
	public static synchronized ProtocolLogger getInstance() {
		if (null == instance) {
			instance = new ProtocolLogger(loadProperties());
		}
		return instance;
	}
	
	public static synchronized boolean isEnabled(LogCategory category) {
		// Loading first ensures the category flag already reflects the properties file before it
		// is read.
		loadProperties();
		return category.isEnabled();
	}
	
	private static TypedProperties loadProperties() {
		if (sharedProperties == null) {
			File root = new File(ProtocolLogger.propPath);
			File file = new File(root, PROPERTIES_FILE);
			if (true == file.exists()) {
				sharedProperties = new TypedProperties(file);
			} else {
				sharedProperties = new TypedProperties();
			}
			// Each category's flag is replaced by the boolean stored under its label, and a
			// missing key keeps the built-in default. The change is made on the enum constants, so
			// it is visible to the whole JVM.
			for (LogCategory logCategory : LogCategory.values()) {
				boolean inMemory = logCategory.isEnabled();
				boolean inFile = sharedProperties.getBoolean(logCategory.getLabel(), inMemory);
				if (inMemory != inFile) {
					logCategory.setEnabled(inFile);
				}
			}
		}
		return sharedProperties;
	}
	
	/**
	 * A handler bound to one category and one exact level, writing formatted records to a
	 * caller-supplied stream.
	 */
	private static class FilteredStreamHandler extends StreamHandler {

		private final LogCategory category;
		private final PrintStream stream;

		public FilteredStreamHandler(LogCategory category, Level level, PrintStream stream) {
			this.category = category;
			this.stream = stream;
			setLevel(level);
			setOutputStream(stream);
		}

		@Override
		public boolean isLoggable(LogRecord record) {
			int levelValue = getLevel().intValue();
			// Levels must match exactly: a handler added for WARN (Level.INFO) ignores ERR records
			// (Level.WARNING), and a handler at OFF matches nothing.
			if (record.getLevel().intValue() == levelValue && levelValue != Level.OFF.intValue()) {
				if (record instanceof CategoryLogRecord) {
					return category == ((CategoryLogRecord) record).getCategory();
				} else {
					return super.isLoggable(record);
				}
			} else {
				return false;
			}
		}

		@Override
		public synchronized void publish(LogRecord record) {
			if (!isLoggable(record)) {
				return;
			}
			try {
				// Writes straight to the stream instead of going through StreamHandler.publish; a
				// formatting failure is reported to the ErrorManager and the record is dropped.
				String message = getFormatter().format(record);
				stream.print(message);
			} catch (Exception exception) {
				reportError(null, exception, ErrorManager.FORMAT_FAILURE);
				return;
			}
		}
	}

	private static class ConsoleStreamHandler extends StreamHandler {

		/**
		 * The err/out split threshold, separate from the handler level that createLogger sets with
		 * setLevel.
		 */
		private final Level level;

		public ConsoleStreamHandler(Level level) {
			// Gives StreamHandler's flush and close a target, although publish picks System.err or
			// System.out itself.
			setOutputStream(System.err);
			this.level = level;
		}

		@Override
		public synchronized void publish(LogRecord record) {
			if (!isLoggable(record)) {
				return;
			}
			try {
				String message = this.getFormatter().format(record);
				PrintStream stream = (record.getLevel().intValue() >= level.intValue()) ? System.err : System.out;
				stream.print(message);
			} catch (Exception exception) {
				reportError(null, exception, ErrorManager.FORMAT_FAILURE);
				return;
			}
		}

	}

	private static class PatternFormatter extends Formatter {

		/**
		 * Matches "{N}" and also "{N," so typed slots such as "{1,time}" count toward the highest
		 * index.
		 */
		private static final String PARAM_PATTERN = "\\{(\\d+)(,|\\})";
		private static final String LINE_SEPARATOR = System.getProperty("line.separator");

		private static final int MESSAGE_INDEX = 0;
		private static final int DATE_INDEX = 1;
		private static final int LEVEL_INDEX = 2;
		private static final int PARAMS_INDEX = 3;

		private final String pattern;
		private final Object[] arguments;
		/**
		 * A single Date is reused for every record; format is synchronized because this date and
		 * the arguments array are shared across calls.
		 */
		private final Date date = new Date();

		public PatternFormatter(String formatPattern) throws IllegalArgumentException {

			this.pattern = formatPattern;

			Pattern REGEXP = Pattern.compile(PARAM_PATTERN);
			Matcher matcher = REGEXP.matcher(formatPattern);
			int maxIndex = -1;
			boolean useDateWhenGetDate = false;
			// find parameters in the format string identified by their indexes
			while (matcher.find()) {
				int index = Integer.parseInt(matcher.group(1));
				if (index > maxIndex) {
					maxIndex = index;
				}
				if ((index == DATE_INDEX)) {
					useDateWhenGetDate = true;
				}
			}

			// A pattern with no "{N}" slot is rejected, so the pattern must contain at least one
			// slot.
			if (maxIndex < 0) {
				throw new IllegalArgumentException("At least one parameter '{X}' should be present in formatPattern"
						+ formatPattern);
			} else {
				// Exactly "{0}" leaves arguments null, so the message is appended as-is without
				// going through MessageFormat.
				if (false != "{0}".equals(formatPattern)) {
					arguments = null;
				} else {
					// For the default "[{2}] : {0}", the highest index is 2, giving an array of
					// length 3 with no date slot; "{1} {0}" gives length 2 with the shared date in
					// slot 1.
					arguments = new Object[maxIndex + 1];
					if (false != useDateWhenGetDate) {
						arguments[DATE_INDEX] = date;
					}
				}
			}
		}

		@Override
		public final synchronized String format(LogRecord record) {
			StringBuilder builder = new StringBuilder(256);
			appendMessage(record, builder);
			builder.append(LINE_SEPARATOR);
			appendThrowable(record.getThrown(), builder);
			return builder.toString();
		}

		private void appendMessage(LogRecord record, StringBuilder builder) {
			String message = record.getMessage();
			if (null != arguments && arguments.length > 0) {
				// base parameter
				arguments[MESSAGE_INDEX] = null != message ? message : "";
				// date parameter (is not always present)
				if (arguments.length > DATE_INDEX && null != arguments[DATE_INDEX]) {
					// Updates the shared Date already held in arguments[1].
					date.setTime(record.getMillis());
				}
				// level parameter
				if (arguments.length > LEVEL_INDEX) {
					arguments[LEVEL_INDEX] = levelCode(record.getLevel());
				}
				// next parameters
				Object[] params = record.getParameters();
				// Copies start at slot 3; with an array of length 3 nothing is copied, while "{3}
				// [{2}] {0}" receives the category label in slot 3.
				if (null != params && arguments.length >= PARAMS_INDEX) {
					int from = LEVEL_INDEX + 1;
					int length = Math.min(params.length, arguments.length - from);
					System.arraycopy(params, 0, arguments, from, length);
				}
				// For example, error(ENCODER, "bad", false) with pattern "{3} [{2}] {0}" yields
				// "PFLogEncoder [3] bad".
				String formatted = MessageFormat.format(pattern, arguments);
				builder.append(formatted);
			} else {
				// format the message only
				if (null != message) {
					builder.append(message);
				}
			}
		}

		private static String levelCode(Level level) {
			// The codes match LogLevel values: ALL gives 1, INFO (800) gives 2, WARNING (900)
			// gives 3, and anything higher (SEVERE) gives 4.
			if (level.intValue() <= Level.ALL.intValue()) {
				return "1";
			} else if (level.intValue() <= Level.INFO.intValue()) {
				return "2";
			} else if (level.intValue() <= Level.WARNING.intValue()) {
				return "3";
			} else {
				return "4";
			}
		}

		private static void appendThrowable(Throwable throwable, StringBuilder builder) {
			if (throwable != null) {
				try {
					StringWriter writer = new StringWriter();
					PrintWriter pwriter = new PrintWriter(writer);
					throwable.printStackTrace(pwriter);
					pwriter.close();
					StringBuffer buffer = writer.getBuffer();
					int start = 0;
					// For the marker exception, the first line is only its class name, so the
					// output starts at the stack frames.
					if (throwable instanceof MessageOnlyException) {
						// skip the first line naming the marker exception
						int first = buffer.indexOf(LINE_SEPARATOR);
						start = (first < 0) ? 0 : (first + LINE_SEPARATOR.length());
					}
					builder.append(buffer, start, buffer.length());
				} catch (Exception exception) {
					// ignore
				}
			}
		}
	}

	private static class CategoryLogRecord extends LogRecord {

		/**
		 * Read by FilteredStreamHandler to accept only its own category.
		 */
		private final LogCategory category;

		public CategoryLogRecord(Level level, String msg, LogCategory category) {
			super(level, msg);
			this.category = category;
		}

		public LogCategory getCategory() {
			return category;
		}

	}
	
	public static enum LogCategory {
		
		/**
		 * Each label serves both as the properties key for the on/off flag and as the {3} format
		 * parameter; GLOBAL, TRACE_EXTRACTOR, XML_VALIDATOR and TESTER_CODEC start enabled.
		 */
		THIS("PFLogLogger"),
		GLOBAL("PFLog", true),
		ENCODER("PFLogEncoder"),
		DECODER("PFLogDecoder"),
		STATISTICS("PFLogStatistics"),
		TRACE_EXTRACTOR("PFLogTraceExtractor", true),
		XML_VALIDATOR("PFLogXmlValidator", true),
		TESTER_GENERATOR("PFLogTesterGenerator"),
		TESTER_COMPARATOR("PFLogTesterComparator"),
		TESTER_CODEC("PFLogTesterCodec", true),
		TESTER_SERVER("PFLogTesterServer"),
		TESTER_CLIENT("PFLogTesterClient"),
		CODEC_XML("PFLogCodecXml"),
		HANDLER_SAX("PFLogHandlerSax"),
		WRITER_SAX("PFLogWriterSax");
		
		private final String label;
		private boolean enabled;
		
		private LogCategory(String label) {
			this(label, false);
		}
		
		private LogCategory(String label, boolean enabled) {
			this.label = label;
			this.enabled = enabled;
		}
		
		public String getLabel() {
			return label;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		/**
		 * Package-private; in this file, only loadProperties calls it.
		 */
		void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
	}

	public static enum LogLevel {

		/**
		 * The value is the PFLogLevel number. Each constant maps to the java.util.logging level
		 * one step below its name, so the WARN threshold Level.INFO lets WARN, ERR and FATAL
		 * records pass.
		 */
		OFF(0, Level.OFF),
		INFO(1, Level.ALL),
		WARN(2, Level.INFO),
		ERR(3, Level.WARNING),
		FATAL(4, Level.SEVERE);

		private final int value;
		private final Level level;

		private LogLevel(int value, Level level) {
			this.value = value;
			this.level = level;
		}

		int getValue() {
			return value;
		}

		Level getLevel() {
			return level;
		}
	}
	
	/**
	 * Never thrown, only created to capture the caller's stack for logging.
	 */
	private static class MessageOnlyException extends Exception {
		// marker class
	}
}
