package evdalio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Loads key=value text resources, preferring a file for the device's language, and caches them in
 * a table.
 */
public class QPRessources {

	/**
	 * Prefix ressource icon
	 */
	public static final String RESOURCES_IMAGE_PREFIX = "/icons/";
	public static final String RESOURCES_EMOT_PREFIX = "/icons/emots/";
	public static final String RESOURCES_MESSAGE_PREFIX = "/";
	public static final String RESOURCES_SOUND_PREFIX = "/sounds/";
	public static final String RESOURCES_TERMS_PREFIX = "/terms/";

	/**
	 * separates key and value in a line
	 */
	public static final String LIMITER = "=";

	/**
	 * static size of the reading buffer in chars
	 */
	private static final int BUFFER_SIZE = 400;

	public int nbSmileys = 0;

	/**
	 * parameters hashtable
	 */
	private Hashtable hashtable;

	/**
	 * buffer used to read the ressource as stream
	 */
	private char[] lineBuffer;

	/**
	 * File name connected with path
	 */
	private String fileName = null;

	/**
	 * File path
	 */
	private String directory;

	/**
	 * Extenssion of files
	 */
	private String extenssion = "";

	/**
	 * File name without the path and without the extension
	 */
	private String name;

	/**
	 * Whether the ressource has been loaded
	 */
	private boolean load = false;

	/**
	 * Whether an error occurred while loading
	 */
	private boolean error = false;

	/**
	 * Create the Ressource object and set there directory, name and
	 * extenssion.
	 * 
	 * @param directory
	 *            File path
	 * @param name
	 *            File name
	 * @param extenssion
	 *            File extenssion
	 */
	public QPRessources(String directory, String name, String extenssion) {
		this.extenssion = extenssion;
		this.load = false;
		this.name = name;

		// The directory always ends with "/", so "icons" becomes "icons/".
		if (!U.isStringGood(directory))
			directory = "/";

		if (!directory.endsWith("/"))
			directory += "/";

		this.directory = directory;
	}

	/**
	 * Load the key/value pairs from the ressource file
	 * @return true if the ressource was loaded
	 */
	public boolean load() {
		// One failure is permanent: later calls never try the file again.
		if (error)
			return false;

		InputStreamReader in = null;
		try {
			InputStream inputStream = getInputStream();
			if (inputStream == null)
				return false;

			in = new InputStreamReader(inputStream);
			this.hashtable = new Hashtable();
			this.lineBuffer = new char[BUFFER_SIZE];
			String line;
			while ((line = readLine(in)) != null) {
				int sep = line.indexOf(LIMITER);
				// Lines without "=", or starting with it, are skipped; a duplicate key keeps its
				// last value.
				if (sep > 0) {
					String key = line.substring(0, sep);
					String value = line.substring(sep + 1);
					hashtable.put(key, value);
				}
			}
			in.close();
			this.lineBuffer = null;
			// The count covers every entry read, whatever the file holds.
			nbSmileys = this.hashtable.size();
			load = true;
			return true;
		} catch (Exception e) {
			error = true;
			unload();
			return false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}

	}

	/**
	 * Open the ressource stream, preferring a locale specific file
	 * @return InputStream
	 */
	private InputStream getInputStream() {
		if (error)
			return null;
		if (fileName == null) {
			InputStream in = null;
			String locale = System.getProperty("microedition.locale");
			if (locale != null) {
				// Only the language part is kept: "en-US" opens name_en.ext, then falls back to
				// name.ext.
				int dash = locale.indexOf('-');
				if (dash != -1)
					locale = locale.substring(0, dash);
				fileName = directory + name + "_" + locale + "." + extenssion;
				in = getClass().getResourceAsStream(fileName);
				if (in != null)
					return in;
			}
			fileName = directory + name + "." + extenssion;
			in = getClass().getResourceAsStream(fileName);
			if (in == null) {
				error = true;
				unload();
				return null;
			} else
				return in;
		}
		return getClass().getResourceAsStream(fileName);
	}

	/**
	 * get key and return its value
	 * @param key parameter name
	 * @return String value, or an empty string if not found
	 */
	public String get(String key) {
		// Loads lazily on first lookup; a missing key or failed load returns "" rather than null.
		if (!load && !load()) {
			U.log(this, "Resources not loaded yet");
			return "";
		}
		String value = (String) hashtable.get(key);
		if (value == null) {
			U.log(this, "Parameter " + key + " not found");
			return "";
		}
		return value;
	}

	/**
	 * Unload the ressource and empty the reading buffer
	 */
	public void unload() {
		hashtable = null;
		lineBuffer = null;
		// Once a file name was picked, the name parts are dropped; only the cached fileName can
		// reopen the file.
		if (fileName != null) {
			name = null;
			extenssion = null;
			directory = null;
		}
		load = false;
	}

	/**
	 * Read line from inputStream and return the stream as string
	 * @param in  InputStreamReader
	 * @return  String
	 * @throws IOException
	 */
	private String readLine(InputStreamReader in) throws IOException {
		int count = 0;
		StringBuffer line = new StringBuffer();
		int ch = -1;
		// Reads up to 400 chars; a 0 char ends the line like end of stream.
		while (count < lineBuffer.length
				&& (ch = in.read()) > 0 && ch != '\n') {
			lineBuffer[count++] = (char) ch;
		}

		int copyFrom;
		int oldCount;
		while (count > 0) {
			copyFrom = -1;
			int pos;
			for (pos = 0; pos < count; ) {
				if (lineBuffer[pos] == '\\') {
					if (pos < BUFFER_SIZE - 6) {
						if (lineBuffer[pos+1] == 'u') {
							try {
								line.append(
									new String (new char[] {
										(char) Integer.parseInt (
										new String (
											lineBuffer, pos+2, 4), 16)
									}
								));
								pos += 6;
								continue;
							} catch (NumberFormatException e) {}
						}
						line.append(new String (lineBuffer, pos, 1));
						pos++;
						continue;
					}
					copyFrom = pos;
					break;
				}
				line.append(new String (lineBuffer, pos, 1));
				pos++;
			}
			if (ch == '\n' || ch < 0)
				break;

			if (copyFrom != -1) {
				oldCount = count;
				count = 0;
				for (int idx = copyFrom;
					idx < BUFFER_SIZE && idx < oldCount;
					idx += 1) {
					lineBuffer[count++] = lineBuffer[idx];
				}
			} else {
				count = 0;
			}
			// Continuation chunks stop at '\n', as the first chunk does.
			while (count < lineBuffer.length
					&& (ch = in.read()) > 0 && ch != '\n') {
				lineBuffer[count++] = (char) ch;
			}
		}

		// Null only at end of stream with nothing read; a blank line gives "".
		if (ch == -1 && line.length() == 0)
			return null;
		else
			return line.toString().trim();
	}
}
