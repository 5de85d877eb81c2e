package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Properties;

/**
 * Manages the reading and writing of the program properties it
 * stores in an external file. */
final class PFileManager {

	/**
	 * Null until loadProperties runs. Every other accessor dereferences it, so loading must come
	 * first.
	 */
	private static Properties props;

	
	/**
	 * Loads the program properties file into memory if it is not
	 * already. */
	static void loadProperties() {
		// Loads only once; later calls keep the in-memory values.
		if (props == null) {
			props = new Properties();
			FileInputStream in = null;
			File propsFile = null;
			try {
				propsFile = getPropertiesFile();
				// With no file, the properties stay empty and every getter returns its default.
				if (propsFile.exists()) {
					in = new FileInputStream(propsFile);
					props.load(in);
				}
			} catch (Exception e) {
				// Load errors are only printed. Getters then fall back to defaults for any keys
				// not read.
				System.out.println("HeliosPaint.properties file " + propsFile + ": " + e.getMessage());
			} finally {
				if (in != null) { try { in.close(); } catch (Exception e2) {}}}
		}
	}


	private static File getPropertiesFile() {

		//use the app temp dir if set...
		File tmpDir = HP.getTempDir();
		// The app temp dir, when set, takes precedence over the program directory.
		if (tmpDir != null) {
			return new File(tmpDir.getAbsolutePath() +
				System.getProperty("file.separator") + "HeliosPaint.properties");
		}

		//load from same dir as jar file...
		String location = getAppDirectory();
		String propsFileLoc = location + "HeliosPaint.properties";
		return new File(propsFileLoc);
	}

	/**
	 * Gets a location string for the program directory, which ends in
	 * the appropriate file separator. */
	static String getAppDirectory() {

		URL url = HP.class.getProtectionDomain().getCodeSource().getLocation();
		String name = url.getFile();

		//replace any URL escaped characters with their explicit equivalents...
		name = name.replaceAll("%20", " ");
		name = name.replaceAll("%3C","<");
		name = name.replaceAll("%3E",">");
		name = name.replaceAll("%23","#");
		name = name.replaceAll("%7B","{");
		name = name.replaceAll("%7D","}");
		name = name.replaceAll("%7C","|");
		name = name.replaceAll("%5C","\\\\");
		name = name.replaceAll("%5E","^");
		name = name.replaceAll("%7E","~");
		name = name.replaceAll("%5B","[");
		name = name.replaceAll("%5D","]");
		name = name.replaceAll("%60","`");
		name = name.replaceAll("%3B",";");
		name = name.replaceAll("%2F","/");
		name = name.replaceAll("%3F","?");
		name = name.replaceAll("%3A",":");
		name = name.replaceAll("%40","@");
		name = name.replaceAll("%3D","=");
		name = name.replaceAll("%26","&");
		name = name.replaceAll("%24","\\$");
		// Last, so that a name holding "%3C" itself, kept as "%253C", is not decoded twice.
		name = name.replaceAll("%25","%");

		File file = new File(name);
		// The parent of the code-source path is its directory. The separator is appended so
		// callers can add a file name directly.
		name = file.getParent();
		name += System.getProperty("file.separator");
		return name;
	}

	
	/**
	 * Moves the program properties file into an error file.  This
	 * will cause the default parameters and settings to be used
	 * next time the program is run, in a clean session.  The stack
	 * trace of the cause, if given, is appended to the error file. */
	static void moveToErrorFile(Throwable cause) {
		File propsFile = getPropertiesFile();
		if (propsFile.exists()) {
			// The millisecond suffix keeps earlier error files from being overwritten. The trace
			// is appended after the moved properties text.
			File errFile = new File(propsFile.getAbsolutePath() +
					".err" + System.currentTimeMillis());
			propsFile.renameTo(errFile);
			if (cause != null) {
				PrintWriter out = null;
				try {
					out = new PrintWriter(new FileWriter(errFile, true));
					out.println();
					out.println();
					out.println("EXCEPTION THAT REQUIRED THIS PROPERTIES FILE " +
							"TO BE MOVED TO AN ERROR FILE:");
					out.println("***********************************************" +
							"***************************");
					cause.printStackTrace(out);
				} catch (Exception e2) {
					e2.printStackTrace();
				} finally {
					if (out != null) {try { out.close(); } catch (Exception e) {}}}}
		}
	}

	static void saveProperties() {
		// Needs props loaded first, since locking on null throws. The whole map is written,
		// replacing the file.
		synchronized (props) {
			FileOutputStream out = null;
			File propsFile = null;
			try {
				propsFile = getPropertiesFile();
				out = new FileOutputStream(propsFile);
				props.store(out, null);
			} catch (Exception e) {
				String msg = "Error saving program properties to file "
					+ propsFile + ": " + e.getMessage();
				System.err.println(msg);
				if (HP.debugLog) ErrorLogger.logError(msg, e);
			} finally {
				if (out != null) { try { out.close(); } catch (Exception e) {}}
			}
		}
	}
	/**
	 * Rewrites the whole file on every call.
	 */
	static void putAndSave(String key, String val) {
		props.put(key, val);
		saveProperties();
	}


	/**
	 * Stores a boolean property value and saves it in to
	 * the props file. */
	static void putBooleanAndSave(String key, boolean val) {
		putAndSave(key, String.valueOf(val));
	}


	/**
	 * Checks if the specified key is present in the properties,
	 * whether or not it would return a parsable value.  If you
	 * only want to check if a boolean equals true, use the
	 * normal pattern, eg:
	 * if (getBoolean("x", false)) { ... */
	static boolean hasKey(String key) {
		return props.containsKey(key);
	}


	/**
	 * Stores a String property value. */
	static void putString(String key, String val) {
		// The plain put methods only change memory; saveProperties must run to persist them.
		props.put(key, val);
	}
	/**
	 * Stores a boolean property value. */
	static void putBoolean(String key, boolean val) {
		props.put(key, String.valueOf(val));
	} 
	/**
	 * Stores an integer property value. */
	static void putInt(String key, int val) {
		props.put(key, String.valueOf(val));
	} 
	/**
	 * Stores a float property value. */
	static void putFloat(String key, float val) {
		props.put(key, UIUtils.formatNumber(val));
	}
	/**
	 * Stores a double property value. */
	static void putDouble(String key, double val) {
		props.put(key, UIUtils.formatNumber(val));
	}
	/**
	 * Stores a dimension property value. */
	static void putDimension(String key, Dimension val) {
		props.put(key, val.width + "," + val.height);
	}
	/**
	 * Stores a Point property value. */
	static void putPoint(String key, Point val) {
		props.put(key, val.x + "," + val.y);
	}
	/**
	 * Stores a colour property value. */
	static void putColor(String key, Color val) {
		// Stored as "r,g,b,a", e.g. opaque red is "255,0,0,255", in the order getColor reads.
		String str = val.getRed() + "," +
			val.getGreen() + "," +
			val.getBlue() + "," +
			val.getAlpha();
		props.put(key, str);
	}
	/**
	 * Stores a paint value including any texture.  Textures
	 * are stored as "TEX:" followed by the texture tag. */
	static void putPaint(String key, PrecalcedPnt paint) {
		if (paint.paint instanceof Color) {
			putColor(key,(Color)paint.paint);
		} else {
			// getPaint recognises the "TEX:" prefix and strips it to get the tag back.
			putString(key, "TEX:" + paint.textureTag);
		}
	}
	/**
	 * Stores a page format definition. */
	static void putPageFormat(String key, PageFormat val) {
		// A null format leaves any earlier value in place.
		if (val != null) {
			Paper paper = val.getPaper();
			StringBuilder str = new StringBuilder(50);
			// Stored as "orientation=width=height=x=y=w=h", the field order getPageFormat parses.
			str.append(val.getOrientation()).append('=');
			str.append(paper.getWidth()).append('=');
			str.append(paper.getHeight()).append('=');
			str.append(paper.getImageableX()).append('=');
			str.append(paper.getImageableY()).append('=');
			str.append(paper.getImageableWidth()).append('=');
			str.append(paper.getImageableHeight());
			props.put(key, str.toString());
		}
	}

	/**
	 * Gets a String property value. */
	static String getString(String key) {
		return props.getProperty(key);
	}
	/**
	 * Gets a String property value, returning the specified default
	 * value if there is no such property. */
	static String getStringOrDefault(String key, String defaultStr) {
		String ret = props.getProperty(key);
		if (ret == null) { ret = defaultStr; }
		return ret;
	}
	/**
	 * Gets an integer property value. */
	static int getInt(String key, int defaultValue) {
		int res = defaultValue;
		String val = props.getProperty(key);
		if (val != null) {
			try { res = Integer.parseInt(val); } catch (Exception e) {}}
		return res;
	}
	/**
	 * Gets an integer property value, constrained to lie between
	 * the specified minimum and maximum values. */
	static int getIntClamped(String key, int defaultValue,
		int minVal, int maxVal) {
		int value = getInt(key, defaultValue);
		// The default is clamped as well: "9" with limits 1..5 gives 5.
		if (value > maxVal) { value = maxVal; } else if (value < minVal) { value = minVal; }
		return value;
	}
	/**
	 * Gets a byte property value. */
	private static byte getByte(String key, byte defaultValue) {
		byte res = defaultValue;
		String val = props.getProperty(key);
		if (val != null) {
			try { res = Byte.parseByte(val); } catch (Exception e) { }}
		return res;
	}
	/**
	 * Gets a byte property value, constrained to lie between
	 * the specified minimum and maximum values. */
	static byte getByteClamped(String key, byte defaultValue,
		byte minVal, byte maxVal) {
		byte value = getByte(key, defaultValue);
		if (value > maxVal) {value = maxVal;}
		else if (value < minVal) {value = minVal;}
		return value;
	}
	/**
	 * Gets a boolean property value. */
	static boolean getBoolean(String key, boolean defaultValue) {
		boolean res = defaultValue;
		String val = props.getProperty(key);
		if (val != null) {
			try {
				// Any text other than "true", in any case, reads as false rather than the default.
				res = Boolean.valueOf(val);
			} catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Gets a float property value. */
	private static float getFloat(String key, float defaultValue) {
		float res = defaultValue;
		String val = props.getProperty(key);
		if (val != null) {
			try {
				// Parses with the default locale's symbols and accepts a number followed by other
				// text.
				res = new DecimalFormat("0.########").parse(val).floatValue();
			} catch (Exception e) { }}
		return res;
	}
	/**
	 * Gets a float property value, constrained to lie between
	 * the specified minimum and maximum values. */
	static float getFloatClamped(String key, float defaultValue,
		float minVal, float maxVal) {
		float value = getFloat(key, defaultValue);
		if (value > maxVal) {value = maxVal;}
		else if (value < minVal) {value = minVal;}
		return value;
	}

	/**
	 * Gets a double property value. */
	static double getDouble(String key, double defaultValue) {
		double res = defaultValue;
		String val = props.getProperty(key);
		if (val != null) {
			try {
				res = new DecimalFormat("0.########").parse(val).doubleValue();
			} catch (Exception e) { }
		}
		return res;
	}
	/**
	 * Gets a double property value, constrained to lie between
	 * the specified minimum and maximum values. */
	static double getDoubleClamped(String key, double defaultValue,
		double minVal, double maxVal) {
		double value = getDouble(key, defaultValue);
		if (value > maxVal) {value = maxVal;}
		else if (value < minVal) {value = minVal;}
		return value;
	}

	/**
	 * Gets a Color property value. */
	static Color getColor(String key, Color defaultColor) {
		Color res = defaultColor;
		String val = props.getProperty(key);
		// A blank value gives the default. So do fewer than four fields, or a component outside
		// 0..255, which makes Color throw.
		if ((val != null) && (val.trim().length() > 0)) {
			try  {
				String[] ints = val.split(",");
				int r = Integer.parseInt(ints[0]);
				int g = Integer.parseInt(ints[1]);
				int b = Integer.parseInt(ints[2]);
				int a = Integer.parseInt(ints[3]);
				res = new Color(r, g, b, a);
			} catch (Exception e) {
			}
		}
		return res;
	}
	/**
	 * Gets a Paint property value.
	 * @param 	useDefaultTexture	if the texture specified in the
	 * 								property cannot be loaded, whether
	 * 								to fall back to the default texture
	 * 								for the index
	 * @param 	textureIndex		index of the texture to load. */
	static PrecalcedPnt getPaint(String key, Color defaultColor,
			boolean useDefaultTexture, int textureIndex, HP hp) {
		PrecalcedPnt res = new PrecalcedPnt();
		String val = props.getProperty(key);
		if ((val != null) && (val.startsWith("TEX:"))) {
			String tag = val.substring("TEX:".length());
			TexturePaint tp = PFactory.loadTexture(tag, textureIndex, hp);
			// If the texture can't be loaded and no default is wanted, the paint is set to null
			// while the tag is still kept.
			if ((tp == null) && (useDefaultTexture)) {
				tp = PFactory.getDefaultTexture(textureIndex);	
			}
			res.setPaint(tp);
			res.setTextureTag(tag);
		} else {
			res.setPaint(getColor(key, defaultColor));
		}
		return res;
	}
	/**
	 * Gets a Point property value. */
	static Point getPoint(String key, String defaultValue) {
		// Any parse failure returns null, not the default point.
		if (defaultValue == null) {defaultValue = "0,0";}
		try  {
			String val = getStringOrDefault(key, defaultValue);
			String[] ints = val.split(",");
			int x = Integer.parseInt(ints[0]);
			int y = Integer.parseInt(ints[1]);
			return new Point(x,y);
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Gets a Dimension property value. */
	static Dimension getDimension(String key,
		Dimension defaultValue) {
		Dimension res = defaultValue;
		try  {
			String val = getString(key);
			if (val != null) {
				String[] ints = val.split(",");
				int x = Integer.parseInt(ints[0]);
				int y = Integer.parseInt(ints[1]);
				return new Dimension(x,y);
			}
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Gets a PageFormat definition. */
	static PageFormat getPageFormat(String key) {
		PageFormat res = null;
		String val = props.getProperty(key);
		if ((val != null)) {
			try {
				String[] ints = val.split("=");
				PageFormat pf = new PageFormat();
				// Assigned before parsing, so a malformed value returns a PageFormat holding
				// whatever fields were set before the failure.
				res = pf;
				int or= Integer.parseInt(ints[0]);
				pf.setOrientation(or);
				Paper p = new Paper();
				p.setSize(Double.parseDouble(ints[1]), Double.parseDouble(ints[2]));
				p.setImageableArea(Double.parseDouble(ints[3]), Double.parseDouble(ints[4]),
					Double.parseDouble(ints[5]), Double.parseDouble(ints[6]));
				pf.setPaper(p);
			} catch (Exception e) {
			}
		}
		return res;
	}
}
