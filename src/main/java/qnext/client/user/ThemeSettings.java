package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.skin.BackgroundImageSettings;

import java.io.IOException;
import java.io.OutputStreamWriter;

import qnext.client.server.QnextServer;

/**
 * Peer node theme settings.
 */
public class ThemeSettings {
	private String name = "";  // Name of the current theme
	private String backgroundFile = "";  // Background (general) image file
	private int backgroundMode = 0;  // Background (general) layout type

	/**
	 * Returns a string containing the theme name.
	 * @return Theme name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * Sets and cleans the theme name.
	 * @param name New theme name.
	 */
	public void setName(String name) {
		// Null becomes the empty string, so getName never returns null.
		this.name = name==null ? "" : name;
	}
	/**
	 * Returns a string containing the last static background image file.
	 * @return Static canvas background file.
	 */
	public String getBackgroundFile() {
		return backgroundFile;
	}
	/**
	 * Sets and cleans the theme background image file.
	 * @param backgroundFile New background image file.
	 */
	public void setBackgroundFile(String backgroundFile) {
		// Null becomes the empty string, so getBackgroundFile never returns null.
		this.backgroundFile = backgroundFile==null ? "" : backgroundFile;
	}
	/**
	 * Returns a number showing the type of layout we wish
	 * to apply to the static background.
	 * @return Static background mode.
	 */
	public int getBackgroundMode() {
		return backgroundMode;
	}
	/**
	 * Sets the background image mode.
	 * @param backgroundMode New background mode.
	 */
	public void setBackgroundMode(int backgroundMode) {
		this.backgroundMode = backgroundMode;
	}

	/**
	 * Applies the data in this object to the server and its active theme.
	 * @param server Server to apply the theme to.
	 */
	protected void storeInLibrary(QnextServer server) {
		// The theme name is set on the server first. Without an active theme the background
		// settings are built but not stored.
		server.setTheme( getName() );
		BackgroundImageSettings bis = new BackgroundImageSettings();
		bis.setBackgroundMode( getBackgroundMode() );
		bis.setBackgroundImage( getBackgroundFile() );
		if( server.getActiveTheme() != null )
			server.getActiveTheme().getStaticLibrary().put( "theme.static", bis );
	}
	/**
	 * Loads the relevant data from the server and its active theme.
	 * @param server Server to read the theme from.
	 */
	protected void loadFromLibrary(QnextServer server) {
		// The name is always taken from the server. Mode and file keep their current values when
		// there is no active theme or no stored static settings.
		setName( server.getThemeName() );
		if( server.getActiveTheme() != null ) {
			BackgroundImageSettings bis = server.getActiveTheme().getStaticLibrary().get( "theme.static" );
			if( bis != null ) {
				setBackgroundMode( bis.getBackgroundMode() );
				setBackgroundFile( bis.getBackgroundImageFile() );
			}
		}
	}
	/**
	 * Writes the current theme information over the supplied writer.
	 * @param server The peer server.
	 * @param osr Writer to send XML data through.
	 * @param tab Initial node tab.
	 * @throws IOException In case of write errors.
	 */
	public void writeXml(QnextServer server, OutputStreamWriter osr, int tab) throws IOException {
		// Tab goes up once for theme and once for static, then down twice, so it ends at the value
		// passed in.
		server.writeIndentedLine( osr, tab++, "<theme>" );
		server.writeIndentedLine( osr, tab, "<name>"+ThemeSettings.this.getName()+"</name>" );
		server.writeIndentedLine( osr, tab++, "<static>" );
		server.writeIndentedLine( osr, tab, "<file>"+Utility.xmlEncode(ThemeSettings.this.getBackgroundFile())+"</file>" );
		server.writeIndentedLine( osr, tab, "<mode>"+ThemeSettings.this.getBackgroundMode()+"</mode>" );
		tab--;
		server.writeIndentedLine( osr, tab, "</static>" );
		tab--;
		server.writeIndentedLine( osr, tab, "</theme>" );
	}

	// The names callers use for the members above.
	public void setStaticFile(String backgroundFile) { setBackgroundFile( backgroundFile ); }
	public void setStaticMode(int backgroundMode) { setBackgroundMode( backgroundMode ); }
}
